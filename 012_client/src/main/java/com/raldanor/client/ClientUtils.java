/*
 * Provides the client's logging and small preference helpers. log, warning and error all go
 * through doLog, which finds the calling class, method and line from the stack and hands a
 * LineNumberLogRecord to one lazily built logger whose only handler is DebugHandler. DebugHandler
 * formats records with ClientFormatter and writes them to a debug file in the user's home only
 * while that file exists; a daemon timer checks the file each second and switches between the file
 * and a stream that discards output. The last directory chosen in a JFileChooser is kept in the
 * user preferences root.
 */
package com.raldanor.client;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;

final class ClientUtils {

    static final int KILO_BYTE = 1024;
    static final String DEFAULT_ENCODING = "UTF-8";

    private static final String LAST_VISITED_DIRECTORY = "LAST_VISITED_DIRECTORY";

    private static final String COM_RALDANOR_CLIENT = "com.raldanor.client.";

    private static Logger logger;

    /**
     * Creates the shared logger under a lock so concurrent first calls build one instance; parent
     * handlers are switched off so records go only to DebugHandler.
     */
    static synchronized Logger getLogger() {
        if (logger == null) {

            // ensures that the root logger is initialized as well
            Logger.getLogger("foo");

            // create our logger
            logger = Logger.getAnonymousLogger();

            logger.setLevel(Level.ALL);

            // turn off the default handler(s)
            logger.setUseParentHandlers(false);
            logger.setFilter(null);

            // add our handler
            logger.addHandler(new DebugHandler());
        }
        return logger;
    }

    private ClientUtils() {

    }

    static boolean isLoggable() {
        // getLogger sets the level to ALL, so FINE passes at that level; callers check this before
        // building formatted messages.
        return getLogger().isLoggable(Level.FINE);
    }

    static void log(String msg) {
        log(msg, null);
    }

    static void log(String msg, Throwable t) {
        doLog(Level.FINE, msg, t);
    }

    private static void doLog(Level level, String msg, Throwable t) {
        if (getLogger().isLoggable(level)) {

            String sourceClass = "";
            String sourceMethod = "";
            int sourceLineNumber = -1;

            // The first frame that is neither in ClientUtils nor in Thread, and not a method named
            // log or dumpThreads, is taken as the caller; a call from AbstractFileApplet.init
            // yields class "AbstractFileApplet" and method "init". A caller's own method named log
            // is skipped too, and if no frame matches the record keeps empty names and line -1.
            for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
                if (!element.getClassName().equals(ClientUtils.class.getName()) && !element.getMethodName().equals("log")
                        && !element.getClassName().equals(Thread.class.getName())
                        && !element.getMethodName().equals("dumpThreads")) {
                    // The package prefix is cut by length. Callers must live in
                    // com.raldanor.client, or the class name comes out wrong or the call throws.
                    sourceClass = element.getClassName().substring(COM_RALDANOR_CLIENT.length());
                    sourceMethod = element.getMethodName();
                    sourceLineNumber = element.getLineNumber();
                    break;
                }
            }

            LogRecord record = new LineNumberLogRecord(level, msg, sourceLineNumber);

            record.setSourceClassName(sourceClass);
            record.setSourceMethodName(sourceMethod);
            record.setThrown(t);

            getLogger().log(record);
        }
    }

    static void error(String msg) {
        error(msg, null);
    }

    static void error(String msg, Throwable t) {
        doLog(Level.SEVERE, msg, t);
    }

    static void warning(String msg) {
        warning(msg, null);
    }

    static void warning(String msg, Throwable t) {
        doLog(Level.WARNING, msg, t);
    }

    /**
     * flush pushes the change to the backing store at once; store failures are logged as warnings
     * rather than thrown.
     */
    private static void saveString(String key, String value) {
        try {
            Preferences preferences = Preferences.userRoot();

            preferences.put(key, value);
            preferences.flush();
        } catch (BackingStoreException bse) {
            warning("saving prefs", bse);
        } catch (IllegalStateException ise) {
            // this seems to be a problem with Java and Mac OSX
            if (notMacBug(ise)) {
                warning("saving prefs", ise);
            }
        }
    }

    /**
     * Returns false only on Mac OS X for the "Timer already cancelled" message, so that case is
     * not logged; every other exception, and any on other systems, is reported.
     */
    private static boolean notMacBug(IllegalStateException ise) {
        String osName = System.getProperty("os.name");
        if (osName.contains("Mac OS X")) {
            return !ise.getMessage().contains("Timer already cancelled");
        } else {
            return true;
        }
    }

    private static String getString(String key) {
        return Preferences.userRoot().get(key, null);
    }

    static String getLastVisitedDirectory() {
        return getString(LAST_VISITED_DIRECTORY);
    }

    static void saveLastVisitedDirectory(JFileChooser chooser) {
        saveString(LAST_VISITED_DIRECTORY, chooser.getCurrentDirectory().getAbsolutePath());
    }

    /**
     * True for null, for "" and for whitespace only, e.g. "  ".
     */
    static boolean isVoid(String string) {
        return (string == null) || string.trim().length() == 0;
    }

    /**
     * Carries the caller's line number, -1 when unknown, for ClientFormatter to print.
     */
    private static class LineNumberLogRecord extends LogRecord {

        private final int lineNumber;

        private LineNumberLogRecord(Level level, String msg, int lineNumber) {
            super(level, msg);
            this.lineNumber = lineNumber;
        }

        int getLineNumber() {
            return lineNumber;
        }

    }

    private static class DebugHandler extends StreamHandler {

        /**
         * A daemon thread, so the watcher does not keep the JVM alive.
         */
        final Timer timer = new Timer("EF-LOG-WATCHER", true);
        /**
         * Logging is switched on by creating this file in the user's home and off by deleting it.
         */
        final File log = new File(System.getProperty("user.home"), "ef.applets.debug.txt");

        private NoCloseFileOutputStream fileOutputStream;

        private DebugHandler() {
            setStream();

            setLevel(Level.ALL);
            setFilter(null);
            setFormatter(new ClientFormatter());

            startLogWatcher();
        }

        /**
         * Always reports UTF-8, whatever setEncoding was given.
         */
        @Override
        public String getEncoding() {
            return "utf-8";
        }

        private void startLogWatcher() {
            DebugLogWatcher watcher = new DebugLogWatcher(log) {
                @Override
                protected void logChanged() {
                    setStream();
                }
            };

            timer.schedule(watcher, 0, 1000);
        }

        /**
         * StreamHandler.setOutputStream flushes and closes the previous stream;
         * NoCloseFileOutputStream ignores that close, so the same file stream can be set again
         * without being shut. When the file is gone, output is discarded and the real stream is
         * closed, so a recreated file is opened again, and truncated, on the next change.
         */
        private synchronized void setStream() {
            boolean exists = log.exists();
            try {
                setOutputStream(exists ? getFileOutputStream() : NullOutputStream.INSTANCE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                setOutputStream(NullOutputStream.INSTANCE);
            }
            if (!exists) {
                closeFileOutputStream();
            }
        }

        private NoCloseFileOutputStream getFileOutputStream() throws FileNotFoundException {
            if (fileOutputStream == null) {
                // Opening a FileOutputStream truncates the file, so the file is emptied each time
                // it is opened.
                fileOutputStream = new NoCloseFileOutputStream(log);
            }
            return fileOutputStream;
        }

        @Override
        public synchronized void publish(LogRecord record) {
            super.publish(record);
            // Flushing after each record keeps the file current for anyone reading it while the
            // applet runs.
            flush();
        }

        @Override
        public synchronized void close() {
            super.close();

            // Cancelling the timer stops further setStream calls before the real file stream is
            // closed.
            timer.cancel();

            closeFileOutputStream();
        }

        private void closeFileOutputStream() {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.doClose();
                } catch (IOException e) {
                    // swallow-up
                }
            }
            // Reset even when closing failed, so the next getFileOutputStream opens a fresh
            // stream.
            fileOutputStream = null;
        }

    }

    /**
     * close does nothing, so the handler can swap streams freely; only doClose releases the file.
     */
    private static class NoCloseFileOutputStream extends FileOutputStream {

        private NoCloseFileOutputStream(File file) throws FileNotFoundException {
            super(file);
        }

        @Override
        public void close() throws IOException {
            // ignore close
        }

        private void doClose() throws IOException {
            super.close();
        }

    }

    /**
     * A shared sink that drops every byte while the debug file is absent.
     */
    private static class NullOutputStream extends OutputStream {

        private static final OutputStream INSTANCE = new NullOutputStream();

        @Override
        public void write(int b) throws IOException {
            // do nothing
        }

    }

    private static abstract class DebugLogWatcher extends TimerTask {

        private final File file;
        private long timeStamp;
        private boolean fileExists;

        private DebugLogWatcher(File file) {
            this.file = file;

            timeStamp = file.lastModified();
            fileExists = file.exists();
        }

        @Override
        public final void run() {
            long timeStamp = file.lastModified();
            boolean fileExists = file.exists();

            // Fires only when both the modification time and the existence differ from the last
            // seen values, as when the file is created or deleted; an edit to an existing file
            // changes only the time and neither fires nor updates the stored values.
            if ((this.timeStamp != timeStamp) && (this.fileExists != fileExists)) {
                this.timeStamp = timeStamp;
                this.fileExists = fileExists;

                logChanged();
            }
        }

        protected abstract void logChanged();

    }

    private static class ClientFormatter extends Formatter {

        private static final String LINE_NUMBER = "(line: %d)";

        private static final String TIME_FORMAT = "yyy/MMM/dd HH:mm.ss";
        private static final DateFormat DATE_FORMAT = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        private static final Date DATE = new Date();

        @Override
        public synchronized String format(LogRecord record) {

            DATE.setTime(record.getMillis());

            StringBuilder builder = new StringBuilder(DATE_FORMAT.format(DATE));

            // Produces lines like "<time> FINE AbstractFileApplet.init(line: N): loaded params",
            // followed by the stack trace when one is attached.
            builder.append(" ").append(record.getLevel().getLocalizedName()).append(" ")
                    .append(record.getSourceClassName()).append(".").append(record.getSourceMethodName())
                    .append(getLineNumber(record)).append(": ")
                    .append(formatMessage(record)).append("\n");

            if (record.getThrown() != null) {
                builder.append(asString(record.getThrown()));

            }

            return builder.toString();
        }

        private String getLineNumber(LogRecord record) {

            if (record instanceof LineNumberLogRecord) {

                return String.format(LINE_NUMBER, ((LineNumberLogRecord) record).getLineNumber());
            }

            return "";
        }

        private String asString(Throwable thrown) {
            StringWriter stringWriter = new StringWriter();

            thrown.printStackTrace(new PrintWriter(stringWriter, true));

            return stringWriter.toString();
        }

    }

}
