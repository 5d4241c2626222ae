package com.raldanor.client;

import com.raldanor.parser.common.LoggingUtils;
import com.raldanor.parser.upload.Param;
import com.raldanor.parser.upload.ProgressListener;
import com.raldanor.parser.upload.Uploader;
import com.raldanor.parser.upload.UploaderFactory;
import com.raldanor.parser.upload.UploaderProblem;
import com.raldanor.parser.workers.WorkerUtils;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Abstract base class for file upload panels
 * 
 */
abstract class FileUploadPanel extends JPanel {
    /**
     * The base for the various steps of the conversion between Bytes and higher
     * multiples.
     */
    private static final long                    MEGA             = 1024 * 1024;
    private static final long                    GIGA             = MEGA * 1024;

    /**
     * The various bytes multiples.
     */
    private static final String                  B                = "Bytes";
    private static final String                  KB               = "KB";
    private static final String                  GB               = "GB";
    private static final String                  MB               = "MB";

    private static final String                  PROGRESS_DETAILS = "of %d %s";

    /**
     * The applet enclosing this panel.
     */
    private final FileUploadApplet               fileUploadApplet;

    /**
     * The progress bar. Used to show the progress in uploading files.
     */
    private DetailedProgressBar                  progressBar;

    /**
     * The buttons used to interact with the applet. Not all file upload panels
     * need all of the buttons, though.
     */
    protected JButton                            browseButton;
    protected JButton                            stopButton;

    private Uploader                             uploader;

    /**
     * The javascript window.
     */
    private JSObject                             window;

    /**
     * Abstract base class constructor.
     * 
     * @param fileUploadApplet
     *            The applet owning this panel.
     */
    FileUploadPanel( final FileUploadApplet fileUploadApplet ) {
        super();

        /*
         * Initialize the fields.
         */
        this.fileUploadApplet = fileUploadApplet;

        /*
         * Add an handler for the PropertyChangeEvent fired right before the
         * applet destroy, used to dispose the application worker.
         */
        this.fileUploadApplet.addPropertyChangeListener(
            "MFU_DESTROYED",
            new PropertyChangeListener() {

                @Override
                public void propertyChange( final PropertyChangeEvent evt ) {
                    if (( Boolean ) evt.getNewValue() == true) {
                        WorkerUtils.dispose();
                    }
                }
            });

        /*
         * Default look and feel.
         */
        setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
    }

    /**
     * Returns the enclosing applet.
     * 
     * @return The applet.
     */
    final FileUploadApplet applet() {
        return fileUploadApplet;
    }

    /**
     * Sets the progress bar.
     * 
     * @param progressBar
     *            The progress bar.
     */
    final void setProgressBar( final DetailedProgressBar progressBar ) {
        this.progressBar = progressBar;
    }

    /**
     * Returns the current progress bar.
     * 
     * @return The current progress bar.
     */
    final DetailedProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Upload the selected files.
     * 
     * <p>
     * Also manages correct handling of progress bar, button enabling and
     * uploading interruptions, in case of failures, exceptions or the click on
     * the stop button.
     * </p>
     * <p>
     * Sets the proper fields in the page after a successful upload and finally
     * calls the given JavaScript callback with the outcome.
     * </p>
     * 
     * @param spoolerURI
     *            the destination spooler URI, or null.
     * @param jsCallback
     *            The JavaScript callback to call.
     */
    void upload( final String spoolerURI, final String jsCallback ) {
        /*
         * Records the outcome of the upload.
         */
        final BitSet uploadStatus = new BitSet( 1 );
        // Bit 0 of uploadStatus is the success flag. A BitSet is used because the anonymous
        // listener below can only capture final locals, yet must still record the outcome. Every
        // path below clears or sets this bit before the finally block reads it.
        try {
            LoggingUtils.setLogger(ClientUtils.getLogger());
            ClientUtils.log("upload started");
            // The uploader is kept in a field so the stop button and recoverFromUnsuccess can
            // cancel it from the event thread while this thread waits in join.
            uploader = UploaderFactory.create(getEndpoint(),
                getParams( spoolerURI ));
            /*
             * Create the progress listener and set it in the uploader.
             */
            uploader.setProgressListener(new ProgressListener() {

                @Override
                public void progressCompleted( final CompletionState state ) {
                    /*
                     * Record the outcome and, if the upload was successful,
                     * disable the buttons and fill the progress bar.
                     */
                    final boolean done = state == CompletionState.DONE;
                    // The flag is set from the completion state, but a later cancellation check
                    // still overrides it.
                    uploadStatus.set( 0, done );
                    if (done) {
                        disableButtons();
                        getProgressBar().setValue( 100 );
                        getProgressBar().clearDetails();
                        getProgressBar().setString(
                            "File(s) uploaded. Waiting for server response." );
                    }
                }

                @Override
                public void progressChanged( final int newValue ) {
                    getProgressBar().setValue( newValue );
                }

                @Override
                public void sizeChanged( long newSize ) {
                    /*
                     * Display details of the size of the upload.
                     */
                    getProgressBar().setDetails( sizeDetails( newSize ));
                }

            });

            /*
             * Start upload.
             */
            EventQueue.invokeLater( new Runnable() {
                @Override
                public void run() {
                    enableButtonsBeforeUploading();
                    uploader.send( getFiles() );
                }
            });
            /*
             * Wait for the end.
             */
            uploader.join();
            /*
             * Log the upload termination status.
             */
            if (uploader.isCancelled()) {
                // A cancelled upload counts as a failure even if progressCompleted reported DONE
                // first.
                uploadStatus.clear( 0 );
                ClientUtils.log("upload stopped");
            } else {
                /*
                 * Write results back to the form.
                 */
                ClientUtils.log("Upload terminated");
                final String spoolerUri = uploader.getSpoolerUri();
                // The names of the page fields come from the applet parameters spoolerField and
                // optionField. Write failures are only logged inside writeInfo, so success is
                // still set below.
                writeInfo(fileUploadApplet.getParameter( "spoolerField" ),
                    spoolerUri);
                writeInfo(fileUploadApplet.getParameter( "optionField" ),
                    getFileList( fileUploadApplet.getListSeparator() ));
                uploadStatus.set( 0 );
            }
        } catch (final UploaderProblem problem) {
            uploadStatus.clear( 0 );
            ClientUtils.error("Error uploading files", problem);
            JOptionPane.showMessageDialog(fileUploadApplet,
                problem.getMessage(), problem.getTitle(),
                JOptionPane.WARNING_MESSAGE);
        } finally {
            // The flag is read once here, so the reset and the JS callback see the same outcome.
            // This includes the false outcome after an UploaderProblem.
            final boolean isSuccess = uploadStatus.get( 0 );
            if (!isSuccess) {
                // Widgets are reset on the event thread only after a failure. After success the
                // buttons stay disabled, as set in progressCompleted.
                EventQueue.invokeLater( new Runnable() {
                    @Override
                    public void run() {
                        /*
                         * Disable stopButton. Enable browseButton or disable if
                         * user uploaded the maximum number of allowed files.
                         * Reset progress bar value.
                         */
                        resetWidgets();
                    }
                });
            }

            try {
                ClientUtils.log(String.format(
                    "Calling JS callback function (%s)", jsCallback));
                // A dotted callback must have exactly one dot with text on both sides. For
                // example, "efApplets.done" calls done on window.efApplets. "a.b.c", ".x" and "x."
                // all end in a JSException. For "x.", split drops the trailing empty part and
                // leaves one element.
                if (jsCallback.contains( "." )) {
                    final String[] callback = jsCallback.split( Pattern
                            .quote( "." ));
                    if (( callback.length != 2 ) || callback[0].isEmpty()
                        || callback[1].isEmpty()) {
                        throw new JSException(
                            String
                                    .format(
                                        "Error parsing JS callback function (%s)",
                                        jsCallback ));
                    }
                    final JSObject efAppletsObj = ( JSObject ) getWindow()
                            .getMember( callback[0] );
                    // The callback receives a single Boolean argument: the success flag.
                    efAppletsObj.call( callback[1], new Boolean[] { isSuccess });
                } else {
                    getWindow().call( jsCallback,
                        new Boolean[] { isSuccess });
                }
                if(ClientUtils.isLoggable()) {
                    ClientUtils.log(String.format(
                        "Callback to (%s) with flag success (%b)", //
                        jsCallback, isSuccess));
                }
            } catch (final JSException jse) {
                // JavaScript failures are only logged, so upload() always returns normally from
                // here.
                ClientUtils.error("Error during JS callback", jse);
            }
        }
    }

    /**
     * Write the information back to the page through javascript.
     * 
     * @param field
     *            The Multiple File Upload field.
     * @param info
     *            The information to write.
     */
    private void writeInfo( final String field, final String info ) {
        try {
            // Page fields are written through efApplets.setAppletField(field, info) on the page
            // window.
            final JSObject efAppletsObj = ( JSObject ) getWindow().getMember(
                "efApplets" );
            efAppletsObj.call( "setAppletField", new String[] { field, info });
            if(ClientUtils.isLoggable()) {
                ClientUtils.log(String.format("field '%s' set to '%s'", field, info));
            }
        } catch (final JSException ex) {
            ClientUtils.error("caught exception using LiveConnect", ex);
        }
    }

    /**
     * Returns the java script window.
     * 
     * @return The java script window, if any is present.
     * @throws JSException
     *             If cannot find the java script window, or if the window is
     *             null.
     */
    private JSObject getWindow() throws JSException {
        // The window is looked up lazily and cached. While the lookup yields null, every call
        // throws again and nothing is cached.
        if (window == null) {
            window = JSObject.getWindow( fileUploadApplet );
            if (window == null) {
                throw new JSException( "Applet Window is null" );
            }
        }
        return window;
    }

    /**
     * Creates the parameters for the upload request.
     * 
     * @param spoolerURI
     *            The spooler used to contain the uploaded files
     * 
     * @return The uploader parameters.
     */
    private Param[] getParams( final String spoolerURI ) {
        final List<Param> params = new ArrayList<Param>();
        // Option id, service and SDF path are always sent. A spooler is reused only when one is
        // given, and a window id is sent only when the applet has a non-void one.
        params.add( Param.newOptionId( applet().getOptionId() ));
        params.add( Param.newTargetService( applet().getServiceURI() ));
        params.add( Param.newTargetSdfPath( applet().getSdfURL() ));
        if (spoolerURI != null) {
            params.add( Param.newReuseSpooler( spoolerURI ));
        }
        if (!ClientUtils.isVoid( applet().getWindowId() )) {
            params.add( Param.newWindowId( applet().getWindowId() ));
        }
        return params.toArray( new Param[params.size()] );
    }

    /**
     * Returns the uploader endpoint.
     * 
     * @return The uploader endpoint.
     */
    private String getEndpoint() {
        final String url = applet().getCodeBase().toExternalForm();
        // The endpoint is everything before the first "/client" in the code base. The code base
        // must contain "/client", or indexOf returns -1 and substring throws.
        return url.substring( 0, url.indexOf( "/client" ));
    }

    /**
     * Resets buttons following an interruption of the upload operation (either
     * by uploading all the files or stopping the upload). Disables the stop
     * button and enables the browse one only if more files can be added.
     */
    private void resetButtons() {
        /*
         * Disable stopButton. Enable browseButton or disable if user uploaded
         * the maximum number of allowed files.
         */
        stopButton.setEnabled( false );
        // Browse stays enabled only while the selected count is below the maximum. For example,
        // with a maximum of 5 and 5 files selected, it is disabled.
        browseButton.setEnabled( getFiles().length < applet()
                .getMaxSelectableFiles() );
    }

    /**
     * Disables buttons during upload.
     */
    private void disableButtons() {
        browseButton.setEnabled( false );
        stopButton.setEnabled( false );
    }

    /**
     * Cancels any running upload and resets the widgets.
     */
    final void recoverFromUnsuccess() {
        // Cancel and reset run on the event thread, so they are ordered with the other Swing
        // updates.
        EventQueue.invokeLater( new Runnable() {
            @Override
            public void run() {
                if (uploader != null) {
                    uploader.cancel( true );
                }
                resetWidgets();
            }
        });
    }

    /**
     * Enables buttons before uploading files.
     */
    protected void enableButtonsBeforeUploading() {
        browseButton.setEnabled( false );
        stopButton.setEnabled( true );
    }

    /**
     * List of files currently selected for the upload.
     * 
     * @return The list of files currently selected for the upload.
     */
    protected abstract File[] getFiles();

    /**
     * Returns the uploaded files written one after another, separated by the
     * applet list separator.
     * 
     * @return The uploaded files written one after another, separated by the
     *         applet list separator.
     */
    final String selectedFiles() {
        return getFileList( fileUploadApplet.getListSeparator() );
    }

    /**
     * This relies on the uploader created by upload(). It lists the uploaded files mapped by the
     * uploader, not the local selection.
     */
    private String getFileList( final String separator ) {
        final StringBuilder sb = new StringBuilder();
        String toAppend = "";
        for (final File f : uploader.getUploadedFiles()) {
            // The separator is placed only between entries. Three files with ";" give "a;b;c", and
            // no files give "".
            sb.append( toAppend ).append( uploader.map( f ));
            toAppend = separator;
        }
        return sb.toString();
    }

    /**
     * Reset the correct widgets following a change in the user selected files.
     */
    protected void resetWidgets() {
        resetButtons();
        getProgressBar().setString( null );
        getProgressBar().setValue( 0 );
    }

    /**
     * Sets the action listener for the browse button.
     */
    protected final void setBrowseButtonListener() {
        // The listener is attached only if the subclass has created this button, so call this
        // after building the buttons.
        if (browseButton != null) {
            browseButton.addActionListener( new BrowseButtonListener() );
        }
    }

    /**
     * Sets the action listener for the stop button.
     */
    protected final void setStopButtonListener() {
        if (stopButton != null) {
            stopButton.addActionListener( new StopButtonListener() );
        }
    }

    /**
     * Returns whether the multiple selection is enabled for this applet.
     * 
     * @return whether the multiple selection is enabled for this applet.
     */
    protected boolean isMultipleSelectionEnabled() {
        return applet().isMultipleSelectionEnabled();
    }

    /**
     * Returns the selection mode, as set in the applet tag.
     * 
     * @return The selection mode, as set in the applet tag.
     */
    protected String getSelectionMode() {
        return applet().getSelectionMode();
    }

    /**
     * Resets the progress bar details.
     */
    final void resetProgressBar() {
        /*
         * Set the actual value (none) and the progress bar details.
         */
        getProgressBar().setValue( 0 );
        setProgressBarDetails();
    }

    /**
     * Set details of the progress bar, if the selected files is not empty.
     */
    final void setProgressBarDetails() {
        final File[] files = getFiles();
        // An empty selection clears the details instead of showing "of 0 Bytes".
        if (files.length == 0) {
            getProgressBar().setDetails( null );
        } else {
            long length = 0;
            for (final File file : files) {
                // The total is the sum of File.length(), which is 0 for a missing file.
                length += file.length();
            }
            getProgressBar().setDetails( sizeDetails( length ));
        }
    }

    protected static String sizeDetails( long length ) {
        return sizeDetails( length, PROGRESS_DETAILS );
    }

    /**
     * The format must take a long followed by a unit string. The size is truncated by integer
     * division: 1536 gives "of 1 KB", 1048575 gives "of 1023 KB", and 3 * GIGA gives "of 3 GB".
     * Lengths below 1024, including negative ones, are shown in Bytes.
     */
    protected static String sizeDetails( long length, String format ) {
        String dimension = "";
        long size = length;
        if (length < 1024) {
            dimension = B;
        } else if (length < MEGA) {
            dimension = KB;
            size /= 1024;
        } else if (length < GIGA) {
            dimension = MB;
            size /= MEGA;
        } else {
            dimension = GB;
            size /= GIGA;
        }
        return String.format( format, size, dimension );
    }

    /**
     * Returns information about the just removed non-readable files.
     * 
     * @return information about the just removed non-readable files.
     */
    protected abstract Set<String> nonReadableFiles();

    /**
     * Clears the notification of non-readable files.
     */
    protected abstract void clearNonReadableFiles();

    /**
     * Adds the given file set to the ones already configured for upload.
     * 
     * @param files
     *            The files to add.
     */
    protected abstract void addFiles( File[] files, FileFilter fileFilter );

    /**
     * Utility listener providing common behavior.
     */
    protected class ListenerUtility {
        /**
         * If the non-readable file set is not empty, sends a message
         * and empties the non-readable file set.
         * 
         * @return Whether a message was sent.
         */
        protected boolean handleNonReadableFiles() {
            /*
             * Check for non-readable files.
             */
            final Set<String> set = nonReadableFiles();
            // The dialog lists each unreadable name, and the set is cleared afterwards, so every
            // name is reported once.
            if (!set.isEmpty()) {
                JOptionPane.showMessageDialog(fileUploadApplet, set.toArray(),
                    "Non-Readable File(s)", JOptionPane.INFORMATION_MESSAGE);
                clearNonReadableFiles();
                return true;
            }
            return false;
        }
    }

    /**
     * Browse button listener.
     */
    protected class BrowseButtonListener extends ListenerUtility implements
            ActionListener {
        /**
         * Creates the browse button listener.
         */
        protected BrowseButtonListener() {
            super();
        }

        /**
         * Action performed on browse button.
         * 
         * <p>
         * Sensitive to selection mode and multiple selection set.
         * </p>
         * 
         * <p>
         * Also performs checks on readable files.
         * </p>
         */
        @Override
        public void actionPerformed( final ActionEvent evt ) {
            /*
             * Browse button pressed: show a JFileChooser instance.
             */
            final JFileChooser chooser = new JFileChooser(
                getStartingDirectory() );
            chooser.setFileSelectionMode( decodeSelectionMode(
                getSelectionMode() ));
            chooser.setMultiSelectionEnabled( isMultipleSelectionEnabled() );
            chooser.addPropertyChangeListener(
                JFileChooser.SELECTED_FILES_CHANGED_PROPERTY,
                new PropertyChangeListener() {
                    @Override
                    public void propertyChange( final PropertyChangeEvent event ) {
                        // Both old and new selections must be present before the File[] casts and
                        // counts below.
                        if (event.getNewValue() != null
                            && event.getOldValue() != null) {
                            final int maxSelectableFiles = fileUploadApplet
                                    .getMaxSelectableFiles();
                            // The remaining capacity is the maximum minus the files already
                            // chosen. For example, with a maximum of 5 and 3 already chosen,
                            // selecting 3 or more triggers the notice. The selection itself is not
                            // blocked here.
                            final int selectableFiles = maxSelectableFiles
                                    - getFiles().length;
                            final int selectedFilesCount = ( ( File[] ) event
                                    .getNewValue() ).length;
                            final int selectedFilesOldCount = ( ( File[] ) event
                                    .getOldValue() ).length;
                            // The unchanged-count check avoids repeating the dialog when the
                            // selection changes without changing size.
                            if (( selectedFilesCount != selectedFilesOldCount )
                                && ( selectedFilesCount > selectableFiles )) {
                                JOptionPane.showMessageDialog(//
                                    fileUploadApplet, //
                                    "Please note that you can upload "
                                        + maxSelectableFiles
                                        + " file"
                                        + (( maxSelectableFiles > 1 ) ? "s"
                                                : "")
                                        + " at a time, so you can still select "
                                        + selectableFiles + " file"
                                        + (( selectableFiles > 1 ) ? "s."
                                                : "."), // message
                                    "File chooser message", // title
                                    JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                    }
                });
            /*
             * Setting the file filters.
             */
            setupFilters( chooser );
            /*
             * The JFileChooser instance is shown: delegates the execution to
             * auxiliary methods
             */
            if (JFileChooser.APPROVE_OPTION == chooser
                    .showOpenDialog( fileUploadApplet )) {
                // Files are added only when the dialog is approved. Cancel leaves the selection
                // untouched.
                setup( chooser );
            }
        }

        /**
         * Returns the initial directory for the file chooser.
         * 
         * <p>
         * If available returns the configured base directory. Otherwise
         * returns the last visited directory.
         * </p>
         * 
         * @return The initial directory for the file chooser.
         */
        private String getStartingDirectory() {
            final String directory = fileUploadApplet.getBaseDirectory();
            // A non-void configured base directory wins over the last visited directory.
            return !ClientUtils.isVoid( directory ) ? directory : ClientUtils
                    .getLastVisitedDirectory();
        }

        /**
         * Setup for the JFileChooser to accept the set of provided filters.
         * 
         * <p>
         * If no filter was provided, the accept-all filter is used and
         * selected.
         * </p>
         * 
         * @param chooser
         *            The JFileChooser ready for the user selection.
         */

        private void setupFilters( final JFileChooser chooser ) {
            /*
             * If requested, remove the default filters.
             */
            if (fileUploadApplet.removeAllFilters()) {
                // Both the accept-all filter and any existing filters are dropped before the
                // configured ones are added.
                chooser.setAcceptAllFileFilterUsed( false );
                chooser.resetChoosableFileFilters();
            }

            /*
             * Selected file filter (or null if no filter must be selected)
             */
            FileFilter selectedFileFilter = null;

            /*
             * For each filter to add.
             */
            for (final FilterInfo filterInfo : fileUploadApplet.getFilters()) {
                final GlobFilter filter = new GlobFilter( filterInfo );
                chooser.addChoosableFileFilter( filter );
                // The first filter is chosen by default, and any filter marked selected replaces
                // it. With A, B(selected) and C(selected), C ends up chosen.
                if (( filterInfo.isSelected() || //
                ( selectedFileFilter == null ) )) {
                    selectedFileFilter = filter;
                }
            }
            // With no configured filters, accept-all is turned back on and selected, even if
            // removal was requested above.
            if (fileUploadApplet.getFilters().isEmpty()) {
                chooser.setAcceptAllFileFilterUsed( true );
                selectedFileFilter = chooser.getAcceptAllFileFilter();
            }

            /*
             * Now set the filter to the one the user selected.
             */
            chooser.setFileFilter( selectedFileFilter );
        }

        /**
         * Decode the selection mode parameter provided in the applet tag.
         * 
         * @param selectionMode
         *            The string value associated with the selection mode.
         * @return The integer value associated with the selection mode.
         */
        private int decodeSelectionMode( final String selectionMode ) {
            // A void or unrecognized mode keeps files and directories. The matching is
            // case-sensitive, so "File" also falls back to the default.
            int mode = JFileChooser.FILES_AND_DIRECTORIES;

            if (!ClientUtils.isVoid( selectionMode )) {
                if ("file".equals( selectionMode )) {
                    mode = JFileChooser.FILES_ONLY;
                } else if ("directory".equals( selectionMode )) {
                    mode = JFileChooser.DIRECTORIES_ONLY;
                }
            }
            return mode;
        }

        /**
         * Called on successful selection of files.
         * 
         * <p>
         * This method is in charge of adding currently user selected files
         * among the ones selected, of notifying the user of non-readable files,
         * of disabling the browse button if the maximum number of selectable
         * files was reached, of calculating the new size to show in the
         * progress bar and of setting the file chooser current directory as the
         * last visited directory.
         * </p>
         * 
         * @param chooser
         *            The file chooser used for the file selection.
         */
        private void setup( final JFileChooser chooser ) {
            /*
             * Get an array of the selected files.
             */
            final File[] files = getSelectedFiles( chooser );
            // The active chooser filter is passed on together with the files.
            addFiles( files, chooser.getFileFilter() );
            // The return value is not needed here; any notice has already been shown.
            handleNonReadableFiles();
            /*
             * Disable the browseButton if the user has uploaded the maximum
             * number of files allowed in a single shot.
             */
            if (getFiles().length == applet().getMaxSelectableFiles()) {
                browseButton.setEnabled( false );
            }
            setProgressBarDetails();
            /*
             * Save as the last visited directory.
             */
            ClientUtils.saveLastVisitedDirectory( chooser );
        }

        /**
         * Returns an array containing all the files selected.
         * 
         * <p>
         * The array is composed by one single element if the multiple selection
         * is not enabled.
         * </p>
         * 
         * @param chooser
         *            The chooser used to select files.
         * @return An array containing all the files selected.
         */
        private File[] getSelectedFiles( final JFileChooser chooser ) {
            // Without multiple selection, the single chosen file is wrapped in a one-element
            // array, so callers handle one shape.
            return chooser.isMultiSelectionEnabled() ? chooser
                    .getSelectedFiles() : new File[] { chooser
                    .getSelectedFile() };
        }

    }

    /**
     * Stop is disabled before cancelling, so a second click cannot cancel twice. Browse is
     * re-enabled later, when upload() sees the cancellation and resets the widgets.
     */
    class StopButtonListener implements ActionListener {
        @Override
        public void actionPerformed( final ActionEvent evt ) {
            stopButton.setEnabled( false );
            if (uploader != null) {
                uploader.cancel( true );
            }
            resetProgressBar();
        }
    }

}
