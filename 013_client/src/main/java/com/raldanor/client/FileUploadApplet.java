/*
 * Reads the applet's settings from its parameters at init and builds a multi-file or single-file
 * upload panel on the event dispatch thread. On start it launches a low-priority worker thread
 * that blocks on a semaphore. The JavaScript calls upload and recover, and the life-cycle call
 * stop, each set the shared runMode and then release one permit. The worker wakes and either runs
 * the panel's upload or recovery, or leaves its loop on STOP. Package-level getters give the panel
 * classes the parsed settings.
 */
package com.raldanor.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

/**
 * Upload applet main class
 * 
 */
public class FileUploadApplet extends AbstractFileApplet implements Runnable {

    static final String PARAM_EF_OPTION_ID = "EF_OPTION_ID";

    static final String PARAM_EF_SERVICE_URI = "EF_SERVICE_URI";

    static final String PARAM_EF_SDF_URL = "EF_SDF_URL";

    static final String PARAM_WINDOW_ID = "windowId";

    private static final String FILTER_DESCRIPTION = "filter_%d_desc";

    private static final String FILTER_VALUE = "filter_%d_value";

    private static final String FILTER_SELECTED = "filter_%d_selected";

    static final String SELECTION_MODE_FILE = "file";

    private static final String DEF_SEP = "\n";

    private static enum RUNMODE {
        STOP, UPLOAD, RECOVER
    }

    /** Selection panel plus upload */
    private FileUploadPanel fileUploadPanel;

    private Semaphore runModeSemaphore;

    private RUNMODE runMode = RUNMODE.UPLOAD;

    private String listSeparator;

    private String spoolerURI;

    private String jsCallback;

    private String optionId;

    private String serviceURI;

    private String sdfURL;

    /* value of the "target" applet parameter */
    private String selectionMode;

    private String baseDirectory;

    private boolean isMultipleSelectionEnabled = true;

    private boolean removeAllFilters = false;
    
    private int maxSelectableFiles;

    private final Set<FilterInfo> filters = new LinkedHashSet<FilterInfo>();

    private String windowId;

    /**
     * Initialize the applet.
     */
    @Override
    public void init() {
        super.init();

        // Zero permits means the worker blocks in run until upload, recover or stop releases one,
        // and each release allows exactly one pass through the loop.
        runModeSemaphore = new Semaphore(0);

        // Parameters must be read before the GUI is built, because createUploadPanel picks the
        // panel type from isMultipleSelectionEnabled.
        setParameters();

        /* obtain the user separator and reset it if needed */
        setSeparator();

        try {
            // invokeAndWait holds init until the panel exists on the event dispatch thread, so
            // fileUploadPanel is set before init returns.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    createAndShowGUI();
                }
            });
        } catch (InterruptedException ie) {
            ClientUtils.error("Interrupted during GUI init", ie);
        } catch (InvocationTargetException ite) {
            ClientUtils.error("Caught during GUI init", ite);
        }
    }

    /**
     * Parses the "maxfiles" value; missing, negative or invalid values mean no limit.
     */
    private int parseMaxSelectableFiles(String maxSelectableFilesStr) {
        // Worked cases: "5" gives 5, "-3" gives Integer.MAX_VALUE, "abc" throws and leaves
        // Integer.MAX_VALUE, and null or blank skips parsing. The trim applies only to the
        // emptiness check, so " 5 " is parsed untrimmed, throws NumberFormatException, and falls
        // back to Integer.MAX_VALUE.
        int result = Integer.MAX_VALUE;
        if (maxSelectableFilesStr!=null && maxSelectableFilesStr.trim().length()>0){
            try{
                result = Integer.parseInt(maxSelectableFilesStr);
                if (result<0)
                    result = Integer.MAX_VALUE;
            } catch (NumberFormatException nfe) {
                ClientUtils.log(String.format("Invalid value for 'maxfiles' attribute (%s), using infinite",  maxSelectableFilesStr));
            }
        }
        return result;
    }

    private void setParameters() {
        this.windowId = getParameter(PARAM_WINDOW_ID);
        this.optionId = getParameter(PARAM_EF_OPTION_ID);
        this.serviceURI = getParameter(PARAM_EF_SERVICE_URI);
        this.sdfURL = getParameter(PARAM_EF_SDF_URL);
        this.selectionMode = getParameter("target");
        // Boolean.parseBoolean is true only for "true" in any case, so a missing "multi" parameter
        // yields false and overrides the field's default of true.
        this.isMultipleSelectionEnabled = Boolean.parseBoolean(getParameter("multi"));
        this.maxSelectableFiles = parseMaxSelectableFiles(getParameter("maxfiles"));
        this.removeAllFilters = Boolean.parseBoolean(getParameter("remove_all_filters"));
        this.baseDirectory = getParameterFromEnvironment("base");

        if (ClientUtils.isLoggable()) {
            ClientUtils.log(String.format("windowId '%s'", this.windowId));
            ClientUtils.log(String.format("EF_OPTION_ID '%s'", this.optionId));
            ClientUtils.log(String.format("EF_SERVICE_URI '%s'", this.serviceURI));
            ClientUtils.log(String.format("EF_SDF_URL '%s'", this.sdfURL));
            ClientUtils.log(String.format("selectionMode '%s'", this.selectionMode));
            ClientUtils.log(String.format("isMultipleSelectionEnabled? %b", this.isMultipleSelectionEnabled));
            ClientUtils.log(String.format("maxSelectableFiles '%d'", this.maxSelectableFiles));
            ClientUtils.log(String.format("removeAllFilters? %b", this.removeAllFilters));
            ClientUtils.log(String.format("baseDirectory '%s'", this.baseDirectory));
        }

        findFilters();
    }

    /**
     * Searches for the applet parameters filter
     */
    private void findFilters() {
        // Filters are numbered from 1 with no gaps. If filter_1 has both a description and a value
        // but filter_2 lacks its value, only one filter is added and any filter_3 is never read. A
        // missing filter_N_selected parses as false, and the LinkedHashSet keeps the filters in
        // parameter order.
        int index = 1;
        while (true) {
            String filterDes = getParameter(String.format(FILTER_DESCRIPTION, index));
            String filterVal = getParameter(String.format(FILTER_VALUE, index));
            if (ClientUtils.isVoid(filterDes) || ClientUtils.isVoid(filterVal)) {
                return;
            }
            String filterSelected = getParameter(String.format(FILTER_SELECTED, index));
            filters.add(new FilterInfo(filterDes, filterVal, Boolean.parseBoolean(filterSelected)));
            index++;
        }
    }

    private void setSeparator() {
        // A blank or missing "separator" parameter falls back to a newline inside decodeSeparator.
        listSeparator = decodeSeparator(getParameter("separator"));
    }

    /**
     * Create the GUI and show it. For thread safety, this method should be
     * invoked from the event dispatch thread.
     */
    private void createAndShowGUI() {
        setBackground(Color.LIGHT_GRAY);

        fileUploadPanel = createUploadPanel();

        getContentPane().add(fileUploadPanel, BorderLayout.CENTER);
    }

    private FileUploadPanel createUploadPanel() {
        // Called from createAndShowGUI, so the panel type is fixed once, during init.
        return isMultipleSelectionEnabled() ? new MultiUploadPanel(this) : new SingleUploadPanel(this);
    }

    // -------------------- Applet life cycle ---------------
    @Override
    public void start() {
        super.start();
        // Resetting runMode from a possible earlier STOP keeps a restarted worker from leaving its
        // loop at once; each start creates a new thread.
        runMode = RUNMODE.UPLOAD;
        createThread();
    }

    @Override
    public void stop() {
        // STOP is stored before the permit is released, so the worker's acquire returns, neither
        // branch runs, and the loop condition ends the thread.
        awakeRunMode(RUNMODE.STOP);
        super.stop();
    }

    // -------------------- Main entry point ---------------

    public void run() {
        // runMode is checked again after every pass, so whichever mode the last awakeRunMode call
        // set decides the next action.
        while (runMode != RUNMODE.STOP) {
            try {
                runModeSemaphore.acquire();
                if (runMode == RUNMODE.UPLOAD) {
                    // spoolerURI and jsCallback were stored by upload before it released the
                    // permit.
                    fileUploadPanel.upload(spoolerURI, jsCallback);
                } else if (runMode == RUNMODE.RECOVER) {
                    fileUploadPanel.recoverFromUnsuccess();
                }
            } catch (InterruptedException ie) {
                // An interrupt is only logged; the loop goes on and waits again unless runMode is
                // STOP.
                ClientUtils.error("Waiting on Semaphore", ie);
            }
        }
    }

    /** Public API, called by JavaScript. */
    public String selectedFiles() {
        if (fileUploadPanel != null) {
            return fileUploadPanel.selectedFiles();
        }

        // Returns an empty string when called before createAndShowGUI has built the panel.
        return "";
    }

    /**
     * Replies the number of currently selected files.
     */
    public int getSelectedFilesCount() {
        // Relies on fileUploadPanel having been built during init.
        return fileUploadPanel.getFiles().length;
    }

    /**
     * Replies the maximum number of selectable files.
     */
    public int getMaxSelectableFiles() {
        return this.maxSelectableFiles;
    }

    /** Public API, called by JavaScript. */
    public void upload(String spoolerURI, String jsCallback) {
        // These are stored in fields because the upload itself runs later on the worker thread,
        // which reads them after acquiring the permit.
        this.spoolerURI = spoolerURI;
        this.jsCallback = jsCallback;

        if (ClientUtils.isLoggable()) {
            ClientUtils.log(String.format("uploading into spooler '%s' (null means automatically created by server)",
                    spoolerURI));
            ClientUtils.log(String.format("javascript callback function is: '%s'", jsCallback));
        }

        awakeRunMode(RUNMODE.UPLOAD);
    }

    private void awakeRunMode(RUNMODE runmode) {
        // The mode is written before the permit is released, so the worker reads the new mode as
        // soon as acquire returns.
        this.runMode = runmode;
        runModeSemaphore.release();
    }

    public void recover() {
        ClientUtils.log("recovering from errors");
        // Wakes the worker to call recoverFromUnsuccess on the panel.
        awakeRunMode(RUNMODE.RECOVER);
    }

    // /////////////////////////
    // Thread initialization
    // /////////////////////////

    private void createThread() {
        Thread thread = new Thread(this, "MFU-Thread");
        // Minimum priority lets the upload work yield to the GUI and browser threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    // ///////////////////////////////
    // ----- Getter for Upload gui---
    // ///////////////////////////////

    @Override
    String getBaseURL() {
        return "upload";
    }

    boolean removeAllFilters() {
        return this.removeAllFilters;
    }

    Set<FilterInfo> getFilters() {
        return this.filters;
    }

    String getServiceURI() {
        return this.serviceURI;
    }

    String getSdfURL() {
        return this.sdfURL;
    }

    String getWindowId() {
        return this.windowId;
    }

    String getOptionId() {
        return this.optionId;
    }

    String getListSeparator() {
        return listSeparator;
    }

    boolean isMultipleSelectionEnabled() {
        return this.isMultipleSelectionEnabled;
    }

    String getSelectionMode() {
        return selectionMode;
    }

    /**
     * Only two-character strings of the form backslash plus letter are decoded. For example "\\t"
     * becomes a tab, while ",", ";;;" and "ab" are returned unchanged. A backslash followed by a
     * letter other than n, t, r or f, such as "\\x", falls back to a newline.
     */
    private String decodeSeparator(String string) {
        if (ClientUtils.isVoid(string)) {
            return DEF_SEP;
        }

        char chars[] = new char[string.length()];
        string.getChars(0, string.length(), chars, 0);
        // Length 0 cannot reach here after the isVoid check, so a length other than 2 always means
        // a literal separator.
        if (chars.length == 1 || chars.length > 2) {
            return string;
        }

        char first = chars[0];
        if (first != '\\') {
            return string;
        }

        char second = chars[1];
        if (second == 'n') {
            return "\n";
        } else if (second == 't') {
            return "\t";
        } else if (second == 'r') {
            return "\r";
        } else if (second == 'f') {
            return "\f";
        }

        return DEF_SEP;
    }

    String getBaseDirectory() {
        return this.baseDirectory;
    }

}
