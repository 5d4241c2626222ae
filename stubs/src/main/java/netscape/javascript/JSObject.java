/*
 * Stand-in for the browser Java plug-in's LiveConnect (host API of the applets; JDK 17's jdk.jsobject has no
 * getWindow(Applet), so builds and runs use --limit-modules java.se). A page object keeps its members in a map and
 * tells the page every call it receives (member writes, calls, eval), e.g. "document.title=...",
 * "efApplets.setAppletField(field, value)", "onUploaded(true)", "self.close();".
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class JSObject {

    private static final Map<Applet, JSObject> WINDOWS = Collections.synchronizedMap(new WeakHashMap<>());

    private final String name;
    private final Consumer<String> page;
    private final Map<String, Object> members = new ConcurrentHashMap<>();

    private JSObject(String name, Consumer<String> page) {
        this.name = name;
        this.page = page;
    }

    /** The page window of a portal page: document (with its title) and the page's efApplets object. */
    public static JSObject newWindow(String title, Consumer<String> page) {
        JSObject window = new JSObject("", page);
        JSObject document = new JSObject("document.", page);
        document.members.put("title", title);
        window.members.put("document", document);
        window.members.put("efApplets", new JSObject("efApplets.", page));
        return window;
    }

    /** Called by the host when it puts the applet in the page. */
    public static void setWindow(Applet applet, JSObject window) {
        WINDOWS.put(applet, window);
    }

    public static JSObject getWindow(Applet applet) throws JSException {
        return WINDOWS.get(applet);
    }

    public Object getMember(String member) throws JSException {
        return members.get(member);
    }

    public void setMember(String member, Object value) throws JSException {
        members.put(member, value);
        page.accept(name + member + "=" + value);
    }

    public Object call(String method, Object[] args) throws JSException {
        page.accept(name + method + "(" + Arrays.stream(args).map(String::valueOf).collect(Collectors.joining(", ")) + ")");
        return null;
    }

    public Object eval(String script) throws JSException {
        page.accept(name + script);
        return null;
    }
}
