/*
 * Downloads a comma-separated list of files from the server into a directory the user picks,
 * showing progress for the current file and for the whole batch. init reads the page parameters,
 * sums the declared sizes and builds the Swing panel on the event thread. start launches a worker
 * thread that runs run(), which asks for a directory and then loops over the files. The volatile
 * downloadThread field serves as the cancel token: stop, destroy and the Cancel button null it,
 * and the worker's loops end as soon as it no longer holds the worker's own thread. Overwrite
 * prompts and progress updates go to the event thread through invokeAndWait, while the page title
 * and window closing go through JSObject.
 */
package com.raldanor.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class FileDownloadApplet extends AbstractFileApplet implements Runnable {

    private static final long serialVersionUID = -241610297713266065L;

    private JLabel currentFileLabel;
    private JLabel selectedDirectoryLabel;
    private JProgressBar currentProgressBar;
    private JProgressBar totalProgressBar;

    /**
     * Sum of every declared size. It is the denominator of the overall progress ratio and is
     * compared with the downloaded byte count to decide whether the batch completed.
     */
    private long totalSize;
    
    private String spoolerURI;
    private String plugin;
    private String fileList;
    private String fileSizes;
    private String windowTitle;
    
    /**
     * Volatile so that a change made by the event thread or the applet lifecycle is seen by the
     * worker loops without locking; null means no download is current.
     */
    private volatile Thread downloadThread;
    /**
     * Lets createConnection log the resolved URL only for the first file of a batch.
     */
    private boolean urlEmitted;
    /**
     * The remember-all answers from the overwrite dialog are written on the event thread and read
     * on the worker, and setDownloadCompleted resets both at the end of every batch.
     */
    private boolean isYesAll;
    private boolean isNoAll;

    @Override
    public void destroy() {
        // Clearing the token makes a running worker leave its loops at the next check before the
        // base class tears down.
        downloadThread = null;
        super.destroy();
    }

    @Override
    public void init() {
        super.init();
        
        // The required lookups throw IllegalArgumentException before any UI exists, and
        // calculateTotalSize depends on fileSizes having been read first.
        findSpoolerURI();
        findPlugin();
        findFileList();
        findFileSizes();
        
        calculateTotalSize();

        startUI();
    }

    private void startUI() {
        try {
            // Blocks init until the panel is built, so the labels and bars already exist when the
            // worker thread later touches them.
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    createAndShowGUI();
                }

            });
        } catch (Exception e) {
            ClientUtils.warning("During GUI init", e);
        }
    }

    private void calculateTotalSize() {
        // Each entry must parse as a long; for example "100,250" gives a totalSize of 350.
        for (String size : fileSizes.split(",")) {
            totalSize += Long.parseLong(size);
        }
        ClientUtils.log("totalSize (" + totalSize + ") bytes");
    }

    private void findFileSizes() {
        fileSizes = getParameter("fileSizes");
        ClientUtils.log("fileSizes (" + fileSizes + ")");
        if(ClientUtils.isVoid(fileSizes)) {
            throw new IllegalArgumentException("The fileSizes parameter can not be void");
        }
    }

    private void findFileList() {
        fileList = getParameter("fileList");
        ClientUtils.log("fileList (" + fileList + ")");
        if(ClientUtils.isVoid(fileList)) {
            throw new IllegalArgumentException("The fileList parameter can not be void");
        }
    }

    private void findPlugin() {
        plugin = getParameter("plugin");
        
        if(ClientUtils.isVoid(plugin)) {
            // Of the parameters read in init, plugin is the only optional one and falls back to
            // "ef".
            plugin = "ef";
        }
        
        ClientUtils.log("plugin (" + plugin + ")");
    }

    private void findSpoolerURI() {
        spoolerURI = getParameter("spoolerURI");
        ClientUtils.log("spoolerURI (" + spoolerURI + ")");
        if(ClientUtils.isVoid(spoolerURI)) {
            throw new IllegalArgumentException("The spoolerURI parameter can not be void");
        }
    }

    private void createAndShowGUI() {
        setBackground(Color.LIGHT_GRAY);
        getContentPane().add(createPanel(), BorderLayout.CENTER);
    }

    @Override
    public void run() {
        // Runs on the worker thread; cancelling the chooser ends the session by closing the page's
        // window.
        JFileChooser fileChooser = createFileChooser();

        if (fileChooser.showSaveDialog(FileDownloadApplet.this) == JFileChooser.APPROVE_OPTION) {
            doDownload(fileChooser);
        } else {
            closeHtmlWindow();
        }
    }

    private JFileChooser createFileChooser() {
        JFileChooser chooser = new JFileChooser(ClientUtils.getLastVisitedDirectory());
        // Only directories can be chosen, so the selection is the target folder rather than a file
        // name.
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        return chooser;
    }

    @Override
    public void start() {
        super.start();
        // Each start creates a new thread and stores it as current, so any older worker sees a
        // mismatch at its next check and stops.
        downloadThread = new Thread(this, "MFD-Thread");
        downloadThread.start();
    }

    @Override
    public void stop() {
        // Only clears the token; the worker finishes its current read and then exits on its own.
        stopDownload();
        super.stop();
    }

    @Override
    String getBaseURL() {
        return "download";
    }
    
    private JPanel createPanel() {

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        // A single constraints object is mutated in turn by each add helper, so each helper relies
        // on what the previous one left set, and the call order below fixes both the layout and
        // those inherited settings.
        JPanel p = new JPanel(gridbag);

        addDownloadLabel(gridbag, gbc, p);
        addCurrentFileLabel(gridbag, gbc, p);
        addCurrentFileProgressBar(gridbag, gbc, p);
        addInSelectedDirectoryLabel(gridbag, gbc, p);
        addSelectedDirectoryLabel(gridbag, gbc, p);
        addTotalDownloadProgressBar(gridbag, gbc, p);
        addCancelButton(gridbag, gbc, p);

        return p;
    }

    private void addDownloadLabel(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        // REMAINDER stays set for every later component, which puts each one on a row of its own.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel l = new JLabel("Downloading:");
        gridbag.setConstraints(l, gbc);
        p.add(l);
    }

    private void addCurrentFileLabel(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.gridheight = 1;
        gbc.weighty = 1.0;
        currentFileLabel = new JLabel("");
        currentFileLabel.setForeground(Color.blue);
        gridbag.setConstraints(currentFileLabel, gbc);
        p.add(currentFileLabel);
    }

    private void addCurrentFileProgressBar(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.gridheight = 2;
        gbc.insets = new Insets(5, 0, 0, 0);
        currentProgressBar = new DetailedProgressBar();
        currentProgressBar.setStringPainted(true);
        gridbag.setConstraints(currentProgressBar, gbc);
        p.add(currentProgressBar);
    }

    private void addInSelectedDirectoryLabel(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridheight = 1;
        gbc.weighty = 0.0;
        JLabel l = new JLabel("in selected directory:");
        gridbag.setConstraints(l, gbc);
        p.add(l);
    }

    private void addSelectedDirectoryLabel(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.gridheight = 1;
        gbc.weighty = 1.0;
        selectedDirectoryLabel = new JLabel("");
        selectedDirectoryLabel.setForeground(Color.BLUE);
        gridbag.setConstraints(selectedDirectoryLabel, gbc);
        p.add(selectedDirectoryLabel);
    }

    private void addTotalDownloadProgressBar(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.gridheight = 2;
        gbc.insets = new Insets(5, 0, 0, 0);
        totalProgressBar = new DetailedProgressBar();
        totalProgressBar.setStringPainted(true);
        gridbag.setConstraints(totalProgressBar, gbc);
        p.add(totalProgressBar);
    }

    private void addCancelButton(GridBagLayout gridbag, GridBagConstraints gbc, JPanel p) {
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.gridheight = 1;
        gbc.weighty = 0.0;
        JButton cancelButton = new JButton(new AbstractAction("Cancel Download", new ImageIcon(
                getClass().getResource("cancel.gif"))) {

            @Override
            public void actionPerformed(ActionEvent e) {
                stopDownload();
            }

        });
        gbc.fill = GridBagConstraints.HORIZONTAL;
        // For example, a 300-pixel-wide applet gives 100-pixel side insets, so the button fills
        // the middle third.
        int space = getSize().width / 3;
        gbc.insets = new Insets(10, space, 5, space);
        gbc.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(cancelButton, gbc);
        p.add(cancelButton);
    }

    private void doDownload(JFileChooser chooser) {
        long time = System.nanoTime();
        // Lowers the worker's priority and captures its identity for comparison with
        // downloadThread in every loop.
        Thread currentThread = getCurrentThread();
        long downloadLength = 0;
        windowTitle = getWindowTitle();
        File dirFile = getDirFile(chooser);

        selectedDirectoryLabel.setText(dirFile.getAbsolutePath());
        chooser.setCurrentDirectory(dirFile);
        // Remembers the chosen folder so the next chooser opens there.
        ClientUtils.saveLastVisitedDirectory(chooser);
        setLabelFonts();

        String[] files = fileList.split(",");
        String[] sizes = fileSizes.split(",");
        
        // Stops at the shorter of the two lists or as soon as the token no longer matches this
        // thread.
        for (int i = 0; (i < files.length) && (i < sizes.length) && (currentThread == downloadThread); ++i) {
            
            String file = files[i];
            
            try {
                // Names arrive URL-encoded; the single-argument decode uses the platform default
                // charset if UTF-8 is reported unsupported.
                file = URLDecoder.decode(file, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                file = URLDecoder.decode(file);
            }
            
            String size = sizes[i];
            
            // The connection is created before anything touches the disk; a null result aborts the
            // rest of the batch.
            URLConnection connection = createConnection(file, size);
            if (connection == null) {
                ClientUtils.error("Couldn't get connection to server");
                break;
            }
            
            file = file.replace('/', File.separatorChar);
            currentFileLabel.setText(file);
            
            File fileToDisk = new File(dirFile, file);
            // Only the last path component is kept, so every file lands directly in the chosen
            // folder; "docs/a.txt" becomes dirFile/a.txt.
            fileToDisk = new File(dirFile, fileToDisk.getName());
            
            if (writeFileToDisk(fileToDisk)) {
                try {
                    // downloadLength is passed as the offset so the overall bar counts earlier
                    // files plus this one's bytes.
                    downloadLength += downloadFile(currentThread, downloadLength, Long.parseLong(size),
                            connection, fileToDisk);
                } catch (IOException ioe) {
                    ClientUtils.error("unable to download file", ioe);
                    break;
                }
            } else {
                // A skipped file still counts its on-disk length, so the overall bar advances past
                // it.
                downloadLength += fileToDisk.length();
                totalProgressBar.setValue(getTotalProgressValue(downloadLength));
            }

            currentProgressBar.setValue(0);

        }
        
        // This runs even after a break, so the remember-all flags are cleared and the window is
        // closed unless a newer download thread has taken over.
        setDownloadCompleted(downloadLength);
        
        closeDownload(time);
        
        // A null token here means either closeDownload finished this thread normally or a cancel
        // cleared it; if a newer worker has taken over, the field is non-null and the window stays
        // open.
        if (downloadThread == null) {
            closeHtmlWindow();
        }
    }

    private int getTotalProgressValue(long downloadLength) {
        // Multiplying before dividing keeps precision in long arithmetic; with a maximum of 100,
        // 175 bytes of 350 gives 50.
        return (int) ((downloadLength * totalProgressBar.getMaximum()) / totalSize);
    }

    private boolean writeFileToDisk(final File fileToDisk) {
        // holder so the answer from the dialog on the event thread can be read back here
        final ArrayList<Boolean> writeFile = new ArrayList<Boolean>();
        // Defaults to writing, which covers a file that does not yet exist and a dialog call that
        // throws.
        writeFile.add(true);

        if (fileToDisk.exists()) {
            if(isYesAll) {
                ClientUtils.log(fileToDisk + " exists and 'YES ALL' is selected");
                return true;
            }
            if(isNoAll) {
                ClientUtils.log(fileToDisk + " exists and 'NO ALL' is selected");
                return false;
            }

            try {
                EventQueue.invokeAndWait(new Runnable() {

                    @Override
                    public void run() {
                        Object options[] = {"Yes", "No", "Yes All", "No All"};
                        int selectedValue = JOptionPane.showOptionDialog(FileDownloadApplet.this,
                                "Do you want to override " + fileToDisk.getName() + "?",
                                "Download Question", JOptionPane.DEFAULT_OPTION,
                                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
                       
                        ClientUtils.log("selectedValue (" + selectedValue + ")");
                        // Options 0 (Yes) and 2 (Yes All) write; 1, 3 and a closed dialog, which
                        // returns -1, do not.
                        writeFile.set(0, (selectedValue == 0) || (selectedValue == 2));
                        isYesAll = (selectedValue == 2);
                        isNoAll = (selectedValue == 3);

                        ClientUtils.log(fileToDisk + ": isOK: " + writeFile.get(0)
                                + ", 'YES ALL': " + isYesAll + ", 'NO ALL': " + isNoAll);
                    }

                });
            } catch (Exception e) {
                ClientUtils.warning("during JOptionPane.showOptionDialog", e);
            }
        }

        return writeFile.get(0);
    }

    private void closeDownload(long time) {
        // A field that no longer holds this thread means the download was cancelled or replaced.
        // Otherwise the field is cleared so this thread is no longer current.
        if (downloadThread != Thread.currentThread()) {
            ClientUtils.log("download has been cancelled...");
        } else {
            downloadThread = null;
            // The nanosecond difference is truncated to whole seconds, and the declared totalSize
            // is logged rather than the bytes actually read.
            long seconds = ((System.nanoTime() - time) / 1000000000);
            ClientUtils.log("downloaded " + totalSize + " bytes in " + seconds + " seconds");
        }
    }

    private void setDownloadCompleted(long downloadLength) {
        // Requires an exact match, so a cancelled batch, or skipped files whose on-disk length
        // differs from the declared size, gets no completion text.
        if (downloadLength == totalSize) {
            totalProgressBar.setString(totalProgressBar.getString() + " -- Download Completed");
        }
        
        isNoAll = false;
        isYesAll = false;
    }

    /**
     * Opening the output stream truncates any existing file. The read loop checks the token before
     * each read, so a cancel leaves a partly written file, and the returned count can be less than
     * fileLength. The nested finally blocks close both streams even when a read or write throws.
     */
    private long downloadFile(Thread currentThread, long currentLength, long fileLength,
            URLConnection connection, File fileToDisk) throws IOException {
        
        long currentFileBytes = 0;
        FileOutputStream fos = new FileOutputStream(fileToDisk);
        try {
            InputStream is = connection.getInputStream();
            try {
                byte[] buf = new byte[getBufferSize()];
                int amt = -1;
                while (currentThread == downloadThread && (amt = is.read(buf)) != -1) {
                    fos.write(buf, 0, amt);
                    currentFileBytes += amt;
                    updateProgressBars(currentLength + currentFileBytes, currentFileBytes, fileLength);
                    // The page title is rewritten after every chunk with the overall percentage
                    // text in front of the original title.
                    setWindowTitle(totalProgressBar.getString() + " completed -- " + windowTitle);
                }
            } finally {
                is.close();
            }
        } finally {
            fos.close();
        }
        
        return currentFileBytes;
    }

    /**
     * The worker waits on each chunk until the event thread has set both bars; any failure is only
     * logged, so the download goes on.
     */
    private void updateProgressBars(final long downloadLength, final long currentFileBytes, final long fileLength) {
        try {
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    currentProgressBar.setValue(getCurrentProgressValue(currentFileBytes, fileLength));
                    totalProgressBar.setValue(getTotalProgressValue(downloadLength));
                }

            });
        } catch (Exception e) {
            ClientUtils.warning("during progress update", e);
        }
    }
    
    private int getCurrentProgressValue(long currentFileBytes, long fileLength) {
        // Scales this file's bytes to the bar's range using the declared size as the denominator;
        // for example, 50 of 200 bytes with a maximum of 100 gives 25.
        return (int) ((currentFileBytes * currentProgressBar.getMaximum()) / fileLength);
    }

    private void setLabelFonts() {
        setCurrentFileLabelFont();
        setSelectedDirectoryFont();
    }

    private void setSelectedDirectoryFont() {
        Font font = selectedDirectoryLabel.getFont();
        font = new Font(font.getName(), Font.BOLD | Font.ITALIC, font.getSize());
        selectedDirectoryLabel.setFont(font);
    }

    private void setCurrentFileLabelFont() {
        Font font = currentFileLabel.getFont();
        font = new Font(font.getName(), Font.BOLD, font.getSize());
        currentFileLabel.setFont(font);
    }

    private File getDirFile(JFileChooser chooser) {
        File dirFile = chooser.getSelectedFile();
        ClientUtils.log("selected file (" + dirFile + ")");
        // A selection that is not an existing directory is rebuilt from the chooser's current
        // directory plus the selected name.
        if (!dirFile.isDirectory()) {
            dirFile = new File(chooser.getCurrentDirectory(), chooser.getSelectedFile().getName());
            ClientUtils.log("selected file not a dir, now is (" + dirFile + ")");
        }
        ClientUtils.log("selected directory (" + dirFile + ")");
        return dirFile;
    }

    private Thread getCurrentThread() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        return Thread.currentThread();
    }

    private URLConnection createConnection(String file, String size) {
        try {
            // The relative download URL is resolved against the applet's code base.
            URL downloadURL  = new URL(getCodeBase(), createRelativeDownloadURL (file, size));
            if(!urlEmitted) {
                urlEmitted = true;
                ClientUtils.log("downloadURL (" + downloadURL + ")");
            }
            URLConnection connection = downloadURL.openConnection();
            // Input only and no request body, so the connection is used as a plain read.
            connection.setDoInput(true);
            connection.setDoOutput(false);
            return connection;
        } catch (MalformedURLException mue) {
            ClientUtils.error("Could not contact server at (" + getURL() + ")", mue);
        } catch (IOException ioe) {
            ClientUtils.error("Could not open connection to server at (" + getURL() + ")", ioe);
        }
        // Both failures are logged, and the null return makes doDownload stop the batch.
        return null;
    }

    private String createRelativeDownloadURL (String file, String size) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder(getURL());
        // Starts the query with "?" unless the base URL already has one, in which case "&"
        // continues it; for example "x?a=1" becomes "x?a=1&_spooler=...".
        boolean addQuestionMark = (getURL().indexOf("?") < 0);
        if (addQuestionMark) {
            sb.append("?");
        } else {
            sb.append("&");
        }

        sb.append("_spooler=" + URLEncoder.encode(spoolerURI, "UTF-8") + "&_file="
                + URLEncoder.encode(file, "UTF-8") + "&_plugin=" + URLEncoder.encode(plugin, "UTF-8")
                + "&_size=" + size);

        return sb.toString();
    }

    private void stopDownload() {
        // Cancelling only clears the shared token; the worker notices at its next loop or read
        // check.
        downloadThread = null;
    }

    private void closeHtmlWindow() {
        try {
            JSObject window = JSObject.getWindow(this);
            if (window != null) {
                // Closes the browser window through JavaScript; any exception is logged instead of
                // being propagated.
                window.eval("self.close();");
                ClientUtils.log("done closing");
            } else {
                ClientUtils.log("no window for Applet?!?!");
            }
        } catch (Exception jse) {
            ClientUtils.error("Unexpected JSE", jse);
        }

    }
    
    private String getWindowTitle() {
        try {
            JSObject document = getHtmlDocument();

            if (document == null) {
                // An empty title means progress text is still written to the title, just with
                // nothing after the separator.
                return "";
            }

            // The document's title member is cast straight to String.
            return (String) document.getMember("title");
        } catch (JSException jse) {
            ClientUtils.error("Unexpected JSE", jse);
            return "";
        }
    }

    private JSObject getHtmlDocument() throws JSException {
        JSObject window = JSObject.getWindow(this);
        if (window != null) {
            // Returns null when no browser window is available, and callers treat that as nothing
            // to read or set.
            return (JSObject) window.getMember("document");
        } else {
            return null;
        }
    }
    
    private void setWindowTitle(String title) {
        try {
            JSObject document = getHtmlDocument();
            if (document != null) {
                document.setMember("title", title);
            }
        } catch (JSException jse) {
            ClientUtils.error("Unexpected JSE", jse);
        }
    }

}
