/*
 * Stand-in for the browser's Java plug-in (the applets' host, gone from browsers): a frame that creates the applet,
 * gives it an AppletStub and AppletContext with the page's <param> values and code base, and the page window
 * (netscape.javascript.JSObject stand-in) whose calls are printed and kept; init() and start(), then stop() and
 * destroy() when the frame is closed or the page runs self.close(). Lines on stdin are the page's script calling the
 * applet's public methods: "method arg ..." (String args, "null" for null), e.g. "upload null onUploaded".
 * Usage: AppletHost <applet class> <code base URL> [name=value ...]   (width/height params size the frame)
 */
package com.raldanor.stubs.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import netscape.javascript.JSObject;

public final class AppletHost implements AppletStub, AppletContext {

    private final Applet applet;
    private final URL codeBase;
    private final Map<String, String> params;
    private final List<String> pageCalls = new CopyOnWriteArrayList<>();
    private final Map<String, InputStream> streams = new HashMap<>();
    private final JFrame frame;
    private volatile boolean active;

    public AppletHost(Applet applet, URL codeBase, Map<String, String> params) {
        this.applet = applet;
        this.codeBase = codeBase;
        this.params = params;
        frame = new JFrame(applet.getClass().getSimpleName());
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
    }

    /** Shows the applet in its frame and runs init() and start() on the calling thread, as the plug-in does. */
    public AppletHost open() {
        applet.setStub(this);
        JSObject.setWindow(applet, JSObject.newWindow(frame.getTitle(), this::pageCall));
        frame.add(applet);
        frame.setSize(Integer.parseInt(params.getOrDefault("width", "600")) + 20,
                Integer.parseInt(params.getOrDefault("height", "300")) + 40);
        frame.setVisible(true);
        applet.init();
        applet.validate();
        active = true;
        applet.start();
        return this;
    }

    public synchronized void close() {
        if (frame.isDisplayable()) {
            active = false;
            applet.stop();
            applet.destroy();
            frame.dispose();
        }
    }

    /** What the applet did to the page, in order, e.g. "efApplets.setAppletField(f, v)". */
    public List<String> pageCalls() {
        return pageCalls;
    }

    public boolean isClosed() {
        return !frame.isDisplayable();
    }

    private void pageCall(String call) {
        pageCalls.add(call);
        System.out.println("page: " + call);
        if (call.equals("self.close();")) {
            close();
        }
    }

    @Override public boolean isActive() { return active; }
    @Override public URL getDocumentBase() { return codeBase; }
    @Override public URL getCodeBase() { return codeBase; }
    @Override public String getParameter(String name) { return params.get(name); }
    @Override public AppletContext getAppletContext() { return this; }
    @Override public void appletResize(int width, int height) { applet.setSize(width, height); }

    @Override public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
    @Override public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    @Override public Applet getApplet(String name) { return name.equals(params.get("name")) ? applet : null; }
    @Override public Enumeration<Applet> getApplets() { return Collections.enumeration(List.of(applet)); }
    @Override public void showDocument(URL url) { showDocument(url, "_self"); }
    @Override public void showDocument(URL url, String target) { pageCall("showDocument(" + url + ", " + target + ")"); }
    @Override public void showStatus(String status) { System.out.println("status: " + status); }
    @Override public void setStream(String key, InputStream stream) { streams.put(key, stream); }
    @Override public InputStream getStream(String key) { return streams.get(key); }
    @Override public Iterator<String> getStreamKeys() { return streams.keySet().iterator(); }

    public static void main(String[] args) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        String name = args[0].contains(".") ? args[0] : "com.raldanor.client." + args[0];
        Applet applet = (Applet) Class.forName(name).getDeclaredConstructor().newInstance();
        new AppletHost(applet, new URL(args[1]), params).open();
        BufferedReader page = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = page.readLine()) != null;) {
            String[] call = line.trim().split("\\s+");
            Object[] values = Arrays.stream(call, 1, call.length).map(a -> a.equals("null") ? null : a).toArray();
            for (Method method : applet.getClass().getMethods()) {
                if (method.getName().equals(call[0]) && method.getParameterCount() == values.length) {
                    try {
                        System.out.println("applet: " + call[0] + " -> " + method.invoke(applet, values));
                    } catch (InvocationTargetException e) {
                        // a browser reports the exception to the page and goes on
                        System.out.println("applet: " + call[0] + " threw " + e.getCause());
                    }
                }
            }
        }
    }
}
