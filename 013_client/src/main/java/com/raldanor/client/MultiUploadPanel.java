/*
 * Builds the multi-file upload panel: a row of Browse, Remove, Remove All and Stop buttons, a
 * sortable table of chosen files, and a progress bar, stacked in one GridBagLayout. Files passed
 * to addFiles first pass a count limit and then go into FileTableModel. The model expands
 * directories recursively, drops duplicates, records unreadable names and re-sorts after each
 * batch. The base class reads the results back through getFiles and nonReadableFiles. The remove
 * actions, the table's selection listener, addFiles and the upload hooks keep the button states in
 * step.
 */
package com.raldanor.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

class MultiUploadPanel extends FileUploadPanel {

    private JTable table;
    private FileTableModel fileTableModel;
    private JButton removeSelectedButton;
    private JButton removeAllButton;

    MultiUploadPanel(final FileUploadApplet applet) {
        super(applet);
        init();
    }

    /**
     * build MUP
     */
    private void init() {
        final GridBagLayout gbag = new GridBagLayout();
        setLayout(gbag);

        // One GridBagConstraints is shared by the three add steps, and each step changes it in
        // turn. GridBagLayout.setConstraints copies it, so each component keeps the values set
        // just before its own call. Values that are not reset carry over to the next step: the
        // REMAINDER gridwidth set for the buttons also puts the table on its own row. The call
        // order below is therefore also the row order.
        addPanels(gbag, new GridBagConstraints());
    }

    /**
     * add buttons, table and progress bar to MUP
     *
     * @param gbag gridbag layout
     * @param gc   gridbag constraints
     */
    private void addPanels(final GridBagLayout gbag, final GridBagConstraints gc) {
        addTopButtons(gbag, gc);
        addMiddleTable(gbag, gc);
        addBottomProgressBar(gbag, gc);
    }

    /**
     * add buttons to MUP
     *
     * @param gbag gridbag layout
     * @param gc   gridbag constraints
     */
    private void addTopButtons(final GridBagLayout gbag, final GridBagConstraints gc) {
        final JPanel p = new JPanel(new GridLayout(1, 4, 10, 5));

        browseButton = new JButton("Browse", new ImageIcon(getClass().getResource("add.gif")));
        // Browse can only be used when the applet allows a non-zero number of files; both remove
        // actions repeat this test after changing the list.
        browseButton.setEnabled(applet().getMaxSelectableFiles() != 0);
        setBrowseButtonListener();
        p.add(browseButton);

        removeSelectedButton = new JButton(new AbstractAction("Remove", new ImageIcon(getClass().getResource("remove.gif"))) {
            public void actionPerformed(final ActionEvent e) {
                // The selected rows are removed by index. With no row sorter installed, the
                // table's row order is the model's list order.
                fileTableModel.remove(table.getSelectedRows());
                // fireTableDataChanged clears the table selection, so the selection listener
                // already turns Remove off. This branch also turns off Remove All once no rows are
                // left.
                if (fileTableModel.isEmpty()) {
                    removeSelectedButton.setEnabled(false);
                    removeAllButton.setEnabled(false);
                }

                browseButton.setEnabled(applet().getMaxSelectableFiles() != 0);
                setProgressBarDetails();
            }
        });
        removeSelectedButton.setEnabled(false);
        p.add(removeSelectedButton);

        removeAllButton = new JButton(new AbstractAction("Remove All", new ImageIcon(getClass().getResource("remove.gif"))) {
            public void actionPerformed(final ActionEvent e) {
                fileTableModel.clear();
                removeSelectedButton.setEnabled(false);
                removeAllButton.setEnabled(false);

                browseButton.setEnabled(applet().getMaxSelectableFiles() != 0);
                setProgressBarDetails();
            }
        });
        removeAllButton.setEnabled(false);
        p.add(removeAllButton);

        stopButton = new JButton("Stop", new ImageIcon(getClass().getResource("cancel.gif")));
        stopButton.setEnabled(false);
        setStopButtonListener();
        p.add(stopButton);

        add(p);

        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0d;
        gc.gridwidth = GridBagConstraints.REMAINDER;
        gbag.setConstraints(p, gc);
    }

    /**
     * add table to MUP
     *
     * @param gbag gridbag layout
     * @param gc   gridbag constraints
     */
    private void addMiddleTable(final GridBagLayout gbag, final GridBagConstraints gc) {
        fileTableModel = new FileTableModel();
        table = new JTable(fileTableModel);
        // Remove follows the selection. Remove All is turned off here only when nothing is
        // selected and the table is empty, so a filled table with no selection keeps it enabled.
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent event) {
                if (table.getSelectedRowCount() == 0) {
                    if (fileTableModel.isEmpty()) {
                        removeAllButton.setEnabled(false);
                    }
                    removeSelectedButton.setEnabled(false);
                } else {
                    removeSelectedButton.setEnabled(true);
                    removeAllButton.setEnabled(true);
                }

            }
        });
        table.getTableHeader().setFont(new Font("Dialog", Font.BOLD, 12));
        table.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(final MouseEvent e) {
                // Only odd click counts of the left button sort. A double click delivers counts 1
                // and 2, so it sorts once instead of flipping the direction twice.
                if (e.getClickCount() % 2 != 0 && SwingUtilities.isLeftMouseButton(e)) {
                    int columnIndex = table.getTableHeader().columnAtPoint(e.getPoint());
                    if (columnIndex != -1) {
                        // columnAtPoint gives a view index, and converting it keeps the sort on
                        // the intended column after columns have been dragged into another order.
                        columnIndex = table.convertColumnIndexToModel(columnIndex);
                        fileTableModel.sort(columnIndex);
                    }
                }
            }
        });

        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        final DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setHorizontalAlignment(SwingConstants.RIGHT);

        table.getColumnModel().getColumn(FileTableModel.SIZE_COLUMN).setCellRenderer(renderer);
        table.getColumnModel().getColumn(FileTableModel.LAST_COLUMN).setCellRenderer(renderer);

        final JScrollPane scrollPane = new JScrollPane(table);
        add(scrollPane);

        // BOTH fill with weights of 1 gives the scroll pane all spare space, so the buttons and
        // progress bar keep their preferred heights.
        gc.insets = new Insets(0, 0, 0, 0);
        gc.fill = GridBagConstraints.BOTH;
        gc.weighty = 1.0d;
        gc.weightx = 1.0d;
        gbag.setConstraints(scrollPane, gc);
    }

    /**
     * add {@link DetailedProgressBar} to MUP
     *
     * @param gbag gridbag layout
     * @param gc   gridbag constraints
     */
    private void addBottomProgressBar(final GridBagLayout gbag, final GridBagConstraints gc) {
        setProgressBar(new DetailedProgressBar());
        getProgressBar().setStringPainted(true);

        add(getProgressBar());

        gc.fill = GridBagConstraints.HORIZONTAL;
        // Zero weights keep extra space away from the bar, and gridwidth 1 replaces the REMAINDER
        // carried over from the earlier steps.
        gc.weighty = 0.0d;
        gc.weightx = 0.0d;
        gc.gridwidth = 1;
        gbag.setConstraints(getProgressBar(), gc);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void enableButtonsBeforeUploading() {
        super.enableButtonsBeforeUploading();
        removeSelectedButton.setEnabled(false);
        removeAllButton.setEnabled(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void resetWidgets() {
        super.resetWidgets();
        // Only Remove All is re-enabled; Remove waits for a new selection through the selection
        // listener.
        removeAllButton.setEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected File[] getFiles() {
        return fileTableModel.getFiles();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Set<String> nonReadableFiles() {
        return fileTableModel.nonReadables();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void clearNonReadableFiles() {
        fileTableModel.clearNonReadables();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addFiles(final File[] files, final FileFilter filter) {
        // The limit counts entries of the given array, so a chosen directory counts as one entry
        // however many files it expands into. Example: with a maximum of 10, 8 rows and 3 new
        // entries the total is 11, so nothing is added and the dialog says 2 files can still be
        // selected.
        final int filesCount = files.length + fileTableModel.getRowCount();
        if (filesCount <= applet().getMaxSelectableFiles()) {
            fileTableModel.add(files, filter);
            // Filtered, duplicate or unreadable entries may add no rows, so Remove All follows the
            // actual table contents.
            removeAllButton.setEnabled(!fileTableModel.isEmpty());
        } else {
            final int maxSelectableFiles = applet().getMaxSelectableFiles();
            final int selectableFiles = maxSelectableFiles - fileTableModel.getRowCount();
            JOptionPane.showMessageDialog(applet(),
                    "You can upload " + maxSelectableFiles + " file" + (maxSelectableFiles > 1 ? "s" : "") +
                            " at a time, so you can still select " + selectableFiles + " file" + (selectableFiles > 1 ? "s" : "") + " to upload." +
                            "\n\nAction was canceled.",
                    "Limit for maximum uploadable files reached",
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * class {@link FileTableModel} models the {@link JTable} file table
     */
    private static class FileTableModel extends AbstractTableModel {
        private static final int NAME_COLUMN = 0;
        private static final int SIZE_COLUMN = 1;
        private static final int LAST_COLUMN = 2;

        private static final String[] COLUMN_NAMES = new String[]{"Name", "Size", "Last Modified"};
        private static final String SIZE_FORMAT = "%d %s";

        private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm MMM-dd-yyyy", Locale.US);
        private static final Date DATE = new Date();

        /**
         * Holds one bit per column, and a set bit means that column sorts in reverse. The set is
         * static, so every model shares the same directions, while columnIndex belongs to each
         * instance.
         */
        private static final BitSet COLUMN_ORDER = new BitSet(3);
        private int columnIndex = 0;

        /**
         * Reads columnIndex and COLUMN_ORDER at each comparison, so one comparator serves every
         * column and direction. Being transient, it is left out when the table model is
         * serialized.
         */
        private final transient Comparator<File> FILE_COMPARATOR =
                new Comparator<File>() {
                    public int compare(final File f1, final File f2) {
                        final boolean reverse = COLUMN_ORDER.get(columnIndex);
                        int comparison = 0;
                        switch (columnIndex) {
                            case NAME_COLUMN:
                                comparison = f1.getName().compareTo(f2.getName());
                                break;
                            case SIZE_COLUMN:
                                comparison = (Long.valueOf(f1.length()).compareTo(f2.length()));
                                break;
                            case LAST_COLUMN:
                                comparison = (Long.valueOf(f1.lastModified()).compareTo(f2.lastModified()));
                                break;
                            default: break;
                        }
                        // Negating the result flips the order when the bit is set. An unknown
                        // column compares everything as equal, so the stable Collections.sort
                        // leaves the order as it is.
                        return reverse ? -comparison : comparison;
                    }
                };

        private final List<File> fileList = new ArrayList<File>();
        private final Set<String> nonReadableFiles = new HashSet<String>();

        /**
         * Each call flips the chosen column's bit and then sorts. All bits start clear, so the
         * first click on Name sorts it descending (Z before A) and the next click sorts it
         * ascending.
         */
        private void sort(final int columnIndex) {
            this.columnIndex = columnIndex;
            COLUMN_ORDER.set(columnIndex, !COLUMN_ORDER.get(columnIndex));
            doSort();
        }

        private void remove(final int[] selectedRows) {
            if (selectedRows != null) {
                // Removes from the last index down, so earlier removals don't shift positions
                // still to be removed: for rows [1, 3], row 3 goes first and then row 1. This
                // relies on the ascending order in which JTable.getSelectedRows returns indices.
                for (int i = selectedRows.length - 1; i >= 0; --i) {
                    fileList.remove(selectedRows[i]);
                }
            }
            fireTableDataChanged();
        }

        private void clear() {
            final int size = fileList.size();
            fileList.clear();
            fireTableRowsDeleted(0, size - 1);
        }

        private boolean isEmpty() {
            return fileList.isEmpty();
        }

        private void add(final File[] files, final FileFilter filter) {
            for (final File file : files) {
                add(file, filter);
            }
            // Sorts once per batch with the current column and direction, without flipping them.
            doSort();
        }

        private void doSort() {
            Collections.sort(fileList, FILE_COMPARATOR);
            fireTableDataChanged();
        }

        private void add(final File file, final FileFilter filter) {
            if (ClientUtils.isLoggable()) {
                ClientUtils.log(String.format("adding '%s'", file));
            }
            // An unreadable entry, whether file or directory, is not added. Only its bare name is
            // kept for the base class to report.
            if (canHandle(file)) {
                if (file.isFile()) {
                    // A null filter accepts everything. The filter is tested on files only, never
                    // on directories.
                    if (filter == null || filter.accept(file)) {
                        addToTable(file);
                    }
                } else {
                    // The chosen directory becomes the base for every file found below it, so
                    // those files are named relative to its parent.
                    addDirectoryToTable(file, file, filter);
                }
            } else {
                ClientUtils.warning(String.format("couldn't read '%s', does it exist? %b", file, file.exists()));
                nonReadableFiles.add(file.getName());
            }
        }

        private void addDirectoryToTable(final File currentDir, final File baseDir, final FileFilter filter) {
            // listFiles returns null when a directory can't be listed. Such a subdirectory is
            // skipped without being recorded as unreadable.
            final File[] files = currentDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.isFile()) {
                        if (filter == null || filter.accept(file)) {
                            addToTable(new FileWrapper(baseDir, file));
                        }
                    } else {
                        addDirectoryToTable(file, baseDir, filter);
                    }
                }
            }
        }

        private void addToTable(final File file) {
            // A linear contains check drops duplicates, such as the same directory chosen twice.
            // FileWrapper's equals makes two wrappers of one file compare equal.
            if (!fileList.contains(file)) {
                fileList.add(file);
            }
        }

        private boolean canHandle(final File file) {
            return file.canRead();
        }

        private Set<String> nonReadables() {
            // Returns the live set, not a copy, so clearNonReadables also empties what the caller
            // holds.
            return nonReadableFiles;
        }

        private void clearNonReadables() {
            nonReadableFiles.clear();
        }

        private File[] getFiles() {
            return fileList.toArray(new File[fileList.size()]);
        }

        public int getColumnCount() {
            return COLUMN_NAMES.length;
        }

        public String getColumnName(final int column) {
            return COLUMN_NAMES[column];
        }

        public int getRowCount() {
            return fileList.size();
        }

        /**
         * Sizes use SIZE_FORMAT, a number followed by a unit string. The timestamp is set into the
         * shared DATE before formatting, so a missing file, whose lastModified is 0, shows the
         * epoch.
         */
        public Object getValueAt(final int rowIndex, final int columnIndex) {
            final File file = fileList.get(rowIndex);
            switch (columnIndex) {
                case NAME_COLUMN:
                    return file.getName();
                case SIZE_COLUMN:
                    return sizeDetails(file.length(), SIZE_FORMAT);
                case LAST_COLUMN:
                    DATE.setTime(file.lastModified());
                    return DATE_FORMAT.format(DATE);
                default:
                    return null;
            }
        }

        @Override
        public Class<?> getColumnClass(final int columnIndex) {
            switch (columnIndex) {
                case NAME_COLUMN:
                    return String.class;
                case SIZE_COLUMN:
                    return String.class;
                case LAST_COLUMN:
                    return String.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        public void setValueAt(final Object value, final int row, final int col) {
            // The value must be a File, otherwise the cast throws ClassCastException. The whole
            // row's file is replaced whatever col is, but only that one cell is reported as
            // updated.
            fileList.set(row, ((File) value));
            fireTableCellUpdated(row, col);
        }
    }

    /**
     * class {@link FileWrapper} is a fake {@link File} used by MUP.
     * {@link FileWrapper} is needed to implement directory browsing.
     */
    private static class FileWrapper extends File {
        private final String path;
        private final File wrappedFile;

        private FileWrapper(final File baseDir, final File file) {
            // The superclass receives the real absolute path. path holds the display path, and
            // wrappedFile the original file used for equality and getAbsolutePath.
            super(file.getAbsolutePath());
            this.wrappedFile = file;
            this.path = calculatePath(baseDir, file);
        }

        /**
         * Cuts off the base directory's parent and the separator after it. Example: for base
         * /home/u/docs and file /home/u/docs/a/b.txt, the parent /home/u has length 7 and padding
         * 1, so the cut starts at 8 and gives docs/a/b.txt. A parent that already ends in a
         * separator, such as /, needs no padding, and with no parent the first character is
         * dropped.
         */
        private String calculatePath(final File baseDir, final File file) {
            final String fileAbsPath = file.getAbsolutePath();
            final File parent = baseDir.getParentFile();
            int startIndex = 1;
            if (parent != null) {
                final int padding = parent.getAbsolutePath().endsWith(File.separator) ? 0 : 1;
                startIndex = parent.getAbsolutePath().length() + padding;
            }
            return fileAbsPath.substring(startIndex);
        }

        /**
         * Only another wrapper of an equal file is equal here; a plain File never is.
         */
        public boolean equals(final Object obj) {
            return obj instanceof FileWrapper && this.wrappedFile.equals(((FileWrapper) obj).wrappedFile);
        }

        public int hashCode() {
            return this.wrappedFile.hashCode();
        }

        /**
         * Returns the relative path, so the Name column and name sorting both use it.
         */
        public String getName() {
            return getPath();
        }

        public String getPath() {
            return path;
        }

        public String getAbsolutePath() {
            return this.wrappedFile.getAbsolutePath();
        }

    }

}
