/*
 * Serves as the base applet for the client. init reads the "buffer.size" and "url" applet
 * parameters into fields that subclasses read through getBufferSize and getURL, then installs the
 * GTK look and feel when it is installed and the system one otherwise. The back-end url is the
 * code base path plus either the "url" parameter or a path from the subclass's getBaseURL, which
 * init calls, so a subclass must be able to answer it by then. stop and destroy fire property
 * changes so listeners learn of the lifecycle, and each lifecycle method logs through ClientUtils.
 */
package com.raldanor.client;

import javax.swing.JApplet;
import javax.swing.UIManager;

abstract class AbstractFileApplet extends JApplet {

    /**
     * Both names are fired with old value false and new value true, which always differ, so each
     * stop or destroy reaches listeners registered under that name.
     */
    public static final String MFU_DESTROYED = "MFU_DESTROYED";
    public static final String MFU_STOPPED = "MFU_STOPPED";
    private static final String GTK_LOOKANDFEEL = "com.sun.java.swing.plaf.gtk.GTKLookAndFeel";
    private static final int DEFAULT_BUFFER_SIZE = 16 * ClientUtils.KILO_BYTE;
    /**
     * Upper bound, in kilobytes, for "buffer.size", and also the value taken when that parameter
     * is absent.
     */
    private static final int MAX_SIZE = 64;

    private String url;
    private int bufferSize = DEFAULT_BUFFER_SIZE;

    @Override
    public void destroy() {
        firePropertyChange(MFU_DESTROYED, false, true);

        ClientUtils.log("destroyed");

        super.destroy();
    }

    @Override
    public void init() {
        setBufferSize();
        setURL();
        ClientUtils.log("loaded params");
        try {

            String currentLookAndFeel = UIManager.getSystemLookAndFeelClassName();

            for (UIManager.LookAndFeelInfo lookAndFeel : UIManager.getInstalledLookAndFeels()) {
                if (GTK_LOOKANDFEEL.equals(lookAndFeel.getClassName())) {
                    currentLookAndFeel = GTK_LOOKANDFEEL;
                    break;
                }
            }

            UIManager.setLookAndFeel(currentLookAndFeel);

            if (ClientUtils.isLoggable()) {
                ClientUtils.log(String.format("Installed look and feel '%s'", currentLookAndFeel));
            }

        } catch (Exception e) {
            ClientUtils.warning("Problem installing system look and feel", e);
        }
    }

    private void setURL() {
        url = getParameter("url");
        if (url == null) {
            // Without a "url" parameter the subclass supplies the path under "/raldanor/".
            url = "/raldanor/" + getBaseURL();
        }

        String file = getCodeBase().getFile();
        // Everything from "/client" on is cut from the code base path, e.g. "/ctx/client/app/"
        // gives "/ctx", so the url becomes "/ctx/raldanor/...". A match at index 0 is not cut.
        int index = file.indexOf("/client");
        if (index > 0) {
            file = file.substring(0, index);
        }
        url = file + url;

        if (ClientUtils.isLoggable()) {
            ClientUtils.log(String.format("back-end server url '%s'", url));
        }

    }

    @Override
    public void start() {
        ClientUtils.log("started");

        super.start();
    }

    @Override
    public void stop() {
        firePropertyChange(MFU_STOPPED, false, true);

        ClientUtils.log("stopped");

        super.stop();
    }

    abstract String getBaseURL();

    String getURL() {
        return url;
    }

    /**
     * A missing parameter becomes 64, so bufferSize is 64 * 1024 = 65536; "8" gives 8192, while
     * "abc", "0" or "100" leave the 16 KB default of 16384.
     */
    private void setBufferSize() {
        String tmp = getParameter("buffer.size");
        if (tmp == null) {
            tmp = Integer.toString(MAX_SIZE);
        }

        int size = 0;

        try {
            size = Integer.parseInt(tmp);
        } catch (NumberFormatException nfe) {
            ClientUtils.warning(String.format("Parameter buffer.size '%s' must be an integer", tmp), nfe);
        }

        if (size > 0 && size <= MAX_SIZE) {
            bufferSize = size * ClientUtils.KILO_BYTE;
        }
    }

    int getBufferSize() {
        return bufferSize;
    }

    /**
     * The parameter's value is used as a name: its environment variable is returned if non-blank,
     * else the system property of that name, else the name itself; a missing or blank parameter
     * gives null.
     */
    protected String getParameterFromEnvironment(String name) {

        String result = null;

        String param = getParameter(name);
        if (!ClientUtils.isVoid(param)) {
            result = System.getenv(param);
            if (ClientUtils.isVoid(result)) {
                result = System.getProperty(param, param);
            }
        }

        return result;

    }

}
