/*
 * Stand-in for the browser Java plug-in's LiveConnect (host API of the applets): a failed page call.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public JSException(String message) {
        super(message);
    }
}
