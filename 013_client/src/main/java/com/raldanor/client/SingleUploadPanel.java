/*
 * Builds the single-file upload panel: a path text field with a Browse button above a progress bar
 * with a Stop button. The selection is whatever path the field holds, so getFiles,
 * nonReadableFiles and addFiles all work through the field text rather than a stored list. The
 * field's listener rechecks readability on Enter or loss of focus, and it ignores events that come
 * within half a second of the last one.
 */
package com.raldanor.client;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

class SingleUploadPanel extends FileUploadPanel {
    private final static Font FONT_DIALOG_PLAIN_12 = new Font("Dialog", Font.PLAIN, 12);
    private final static File[] EMPTY_FILE = new File[0];

    private final static int SFU_HEIGHT = 60;

    private JTextField filePathTextField;

    SingleUploadPanel(final FileUploadApplet applet) {
        super(applet);
        init();
    }

    private void init() {
        // Keeps the applet's width and sets its height to SFU_HEIGHT to fit the two rows built
        // below.
        applet().setSize(applet().getSize().width, SFU_HEIGHT);
        setBackground(Color.white);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        addComponents();
    }

    private void addComponents() {
        final Box topBox = Box.createHorizontalBox();

        filePathTextField = new JTextField();

        final FilepathTextfieldListener listener = new FilepathTextfieldListener();
        filePathTextField.addActionListener(listener);
        filePathTextField.addFocusListener(listener);

        filePathTextField.setFont(FONT_DIALOG_PLAIN_12);
        topBox.add(filePathTextField);

        browseButton = new JButton(new ImageIcon(getClass().getResource("add.gif")));
        browseButton.setEnabled(applet().getMaxSelectableFiles() != 0);
        setBrowseButtonListener();
        topBox.add(browseButton);

        add(topBox);

        final Box bottomBox = Box.createHorizontalBox();

        setProgressBar(new DetailedProgressBar());
        getProgressBar().setStringPainted(true);
        // Before layout the text field is still 0 by 0, so this copy does not fix the bar's final
        // size.
        getProgressBar().setSize(filePathTextField.getSize());
        bottomBox.add(getProgressBar());

        stopButton = new JButton(new ImageIcon(getClass().getResource("cancel.gif")));
        stopButton.setEnabled(false);

        setStopButtonListener();
        bottomBox.add(stopButton);

        add(bottomBox);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isMultipleSelectionEnabled() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getSelectionMode() {
        return "file";
    }

    private File getFile() {
        String filePath = filePathTextField.getText();
        // Spaces around the path are trimmed, and a blank field means no file.
        filePath = filePath != null ? filePath.trim() : "";
        if (filePath.length() > 0) {
            return new File(filePath);
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected File[] getFiles() {
        final File file = getFile();
        if (file != null) {
            return new File[]{file};
        }
        return EMPTY_FILE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<String> nonReadableFiles() {
        final Set<String> notReadableFiles = new HashSet<String>();

        final File selectedFile = getFile();
        // Builds a fresh set on each call, holding the absolute path only when a non-blank path
        // names a file that can't be read, such as one that doesn't exist.
        if (selectedFile != null && !selectedFile.canRead()) {
            notReadableFiles.add(selectedFile.getAbsolutePath());
        }
        return notReadableFiles;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearNonReadableFiles() {
        // The field is the only selection, so clearing the unreadable files empties it.
        filePathTextField.setText("");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addFiles(final File[] files, final FileFilter filter) {
        // Expects at least one entry and uses only the first. A rejection by the filter leaves the
        // current text as it is.
        if (filter == null || filter.accept(files[0])) {
            filePathTextField.setText(files[0].getAbsolutePath());
        }
    }

    class FilepathTextfieldListener extends ListenerUtility implements ActionListener, FocusListener {
        /**
         * Holds the time of the last handled event in milliseconds. Its start value of 0 lets the
         * first event through.
         */
        private long time;

        FilepathTextfieldListener() {
        }

        public void actionPerformed(final ActionEvent event) {
            updateWidgets(event);
        }

        public void focusGained(final FocusEvent e) {
        }

        public void focusLost(final FocusEvent e) {
            updateWidgets(e);
        }

        private void updateWidgets(final AWTEvent event) {
            final long t = System.currentTimeMillis();

            if (execAction(t)) {
                // The text is captured before the readability check and written back afterwards.
                // After Enter, the rejected path therefore stays in the field, fully selected and
                // ready to be corrected.
                final String filepath = filePathTextField.getText();
                final boolean notRead = handleNonReadableFiles();
                setProgressBarDetails();
                //focus only if it was a carriage return, to avoid focus removal from typing
                if (notRead && event instanceof ActionEvent) {
                    filePathTextField.setText(filepath);
                    filePathTextField.requestFocus();
                    filePathTextField.setCaretPosition(filepath.length());
                    filePathTextField.setSelectionStart(0);
                    filePathTextField.setSelectionEnd(filepath.length());
                }
            }

        }

        private synchronized boolean execAction(final long currentTime) {
            // Drops events that come less than 500 ms after the last handled one: after one
            // handled at 1000, an event at 1300 is dropped and one at 1600 runs. synchronized
            // guards the read and update of time.
            if (currentTime - time < 500) {
                return false;
            }
            time = currentTime;
            return true;
        }
    }

}
