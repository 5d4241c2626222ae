package com.raldanor.client;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileFilter;

/**
 * Chooser filter for one applet filter: the value holds one or more globs separated by ';' (e.g. "*.txt;*.csv"),
 * matched against the file's own name. Folders always pass, so the user can still browse.
 */
class GlobFilter extends FileFilter {

    private final FilterInfo filterInfo;
    private final List<PathMatcher> matchers = new ArrayList<PathMatcher>();

    GlobFilter(final FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
        for (final String glob : filterInfo.getValue().split(";")) {
            if (!ClientUtils.isVoid(glob)) {
                matchers.add(FileSystems.getDefault().getPathMatcher("glob:" + glob.trim()));
            }
        }
    }

    @Override
    public boolean accept(final File file) {
        if (file.isDirectory()) {
            return true;
        }
        // the absolute path, as the table's wrapped files name themselves by their relative path
        final java.nio.file.Path name = Paths.get(file.getAbsolutePath()).getFileName();
        for (final PathMatcher matcher : matchers) {
            if (matcher.matches(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return filterInfo.getDescription();
    }
}
