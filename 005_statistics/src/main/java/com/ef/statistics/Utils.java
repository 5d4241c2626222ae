/*
 * Holds shared helpers for the statistics plugin: byte-count formatting, writing text files,
 * database naming, and expanding ${name} and $(name) placeholders from Properties. It also finds
 * the spooler that stores statistics and caches it in a volatile static field. That field is
 * filled once with double-checked locking, and later calls return the cached spooler whatever
 * environment they pass.
 */
package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Properties;

public final class Utils {

    private static final String EF_DB_NAME = "efstatistics";

    private static final String PLUGIN_NAME = "admin";

    private static final String EF_STATISTICS_METADATA = "EF_STATISTICS";

    /**
     * Once set, this field is never reset, so every later caller gets this spooler for the life of
     * the loaded class.
     */
    private static volatile SpoolerDetails rrdSpooler = null;

    public static final String GRAPH_NAME_SEPARATOR = "_";

    /**
     * bytes is unboxed, so it must not be null. The unit suffix is added only when um is true.
     * Below one unit, only the SI form gets " B". For example, 1536 in binary mode gives exp 1 and
     * 1.5, which formats as "2 K". In SI mode 1500 gives "2 kB", because String.format rounds half
     * up.
     */
    public static String humanReadableByteCount(Long bytes, boolean si, boolean um) {
        final int kbDecimal = 1000;
        final int kbBinary = 1024;
        int unit = si ? kbDecimal : kbBinary;

        String result;
        if (bytes < unit) {
            result = bytes.toString();
            if (si && um) {
                result += " B";
            }
        } else {
            // This is the integer part of the logarithm to the base unit. For example, 1048576 in
            // binary mode gives 2, which selects 'M' at index 1 of the suffix string.
            int exp = (int) (Math.log(bytes) / Math.log(unit));

            double number = bytes / Math.pow(unit, exp);

            if (um) {
                String post = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "B" : "");
                result = String.format("%.0f %s", number, post);
            } else {
                result = String.format("%.0f", number);
            }
        }
        return result;

    }

    public static boolean isEmpty(double[] values) {

        return (values == null) || (values.length == 0);
    }

    /**
     * The method prefers spoolers whose EF_STATISTICS metadata is "true". If there are none, it
     * takes the spooler named by EF_SPOOLER_URI, sets its TTL to "forever" and tags it, so a later
     * search finds that spooler. If several are tagged, the first one in the query result is used
     * and a warning is logged.
     */
    private static SpoolerDetails findRRDSpooler(ScriptletEnvironment env) {
        String currentSpoolerUri = env.getEnvironment().getProperty("EF_SPOOLER_URI");
        String currentSpoolerPath = env.getEnvironment().getProperty("EF_SPOOLER");
        List<SpoolerDetails> spoolers = env.queryAllSpoolers(s -> "true".equals(s.getMetadata(EF_STATISTICS_METADATA)));
        SpoolerDetails spooler;
        if (spoolers.isEmpty()) {
            env.getLog(getPluginName())
                    .debug("No statistics spooler found. Assigning the current spooler: " + currentSpoolerPath);
            spooler = env.getSpooler(currentSpoolerUri);
            spooler.setTTL("forever");
            spooler.setMetadata(EF_STATISTICS_METADATA, "true");
        } else {
            spooler = spoolers.get(0);
            if (spoolers.size() > 1) {
                env.getLog(getPluginName()).warn(
                        String.format("Found %d statistics spoolers. Using: %s", spoolers.size(), spooler.getPath()));
            }
            env.getLog(getPluginName()).debug("Statistics spooler found: " + spooler.getPath());
        }
        return spooler;
    }

    /**
     * The second null check inside the lock stops two threads from both running the search. The
     * volatile field makes the assigned spooler visible to other threads.
     */
    public static SpoolerDetails getStatisticsSpooler(ScriptletEnvironment env) {
        if (rrdSpooler == null) {
            synchronized (Utils.class) {
                if (rrdSpooler == null) {
                    rrdSpooler = findRRDSpooler(env);
                }
            }
        }
        return rrdSpooler;
    }

    public static String getStatisticsSpoolerPath(ScriptletEnvironment env) {
        return getStatisticsSpooler(env).getPath();
    }

    /**
     * The method creates the file if it is missing, then overwrites its whole content in the
     * platform default charset. Failures are only logged, and the caller gets no signal. If
     * createNewFile returns false, nothing is written.
     */
    public static void writeFile(String filePath, String content, Log log) {
        File file = new File(filePath);
        try {
            if (!file.exists() && !file.createNewFile()) {
                log.error("It's weird to be here, error creating file: " + file.getAbsolutePath());
            } else {

                try (Writer writer = new OutputStreamWriter(new FileOutputStream(file.getAbsoluteFile()),
                        Charset.defaultCharset())) {
                    writer.write(content);
                }
            }

        } catch (IOException exc) {
            log.error("Error creating file: " + file.getAbsolutePath(), exc);
        }

    }

    private Utils() {
    }

    /**
     * For example, node "n1" gives "n1_efstatistics".
     */
    public static String getEfDbName(String nodeName) {
        return nodeName + GRAPH_NAME_SEPARATOR + EF_DB_NAME;
    }

    public static String getEfDbName() {
        return EF_DB_NAME;
    }

    public static String getPluginName() {
        return PLUGIN_NAME;
    }

    /**
     * Expand a data model string.
     *
     * @param value
     *            The string with a data model
     * @param properties
     *            Property values to use in expansion
     * @return The string with expanded values
     */
    public static String expand(String value, Properties properties) {
        // With null or empty properties, the value comes back unchanged, placeholders included.
        if (value == null || properties == null || properties.isEmpty()) {
            return value;
        }
        if (!value.contains("${") && !value.contains("$(")) {
            return value;
        }
        // The $( ) form is expanded first, then the ${ } form runs on that output. A value brought
        // in by a $( ) name can therefore contain ${ } names that are still expanded.
        return expandUsingDelimiter("${", '}', expandUsingDelimiter("$(", ')', value, properties), properties);
    }

    /**
     * Used for data models treatment. Expands the property values inside a data model.
     *
     * @param start
     *            Start delimiter
     * @param end
     *            End delimiter
     * @param value
     *            The string with a data model
     * @param properties
     *            Property values to use in expansion
     * @return
     */
    private static String expandUsingDelimiter(String start, char end, String value, Properties properties) {
        if (value == null) {
            return null;
        }
        int p = value.indexOf(start);
        if (p == -1) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        int max = value.length();
        int i = 0; // last append position
        int pe; // end seek position
        while (p >= 0 && p < max) {
            // If there's any characters prior to the start delimiter, then just append them.
            if (p > i) {
                sb.append(value, i, p);
                i = p;
            }
            pe = p;
            // The scan starts at the start delimiter and stops at the first end character.
            // Everything in between, minus the start delimiter, becomes the name.
            while (pe < max && value.charAt(pe) != end) {
                pe++;
            }
            // For an unterminated placeholder such as "p${a", the tail from the start delimiter
            // onward is copied verbatim and scanning stops.
            if (pe == max) {
                // no matching end delimiter found, just add the rest and stop scan
                sb.append(value, p, pe);
                break;
            }
            // Found valid variable. See if it's one we know.
            String prop = value.substring(p + start.length(), pe);
            if (prop.equals("/")) {
                sb.append(File.separatorChar);
            } else {
                String val = properties.getProperty(prop, prop);
                // A property whose value equals its own name is treated as unknown and written
                // back with its delimiters.
                if (val.equals(prop)) {
                    sb.append(start);
                    sb.append(val);
                    sb.append(end);
                } else {
                    sb.append(val);
                }
            }
            // Scanning resumes just past the end delimiter. Any text after the last placeholder is
            // appended before the loop exits.
            i = pe + 1;
            p = value.indexOf(start, i);
            if (p == -1) {
                if (i < max) {
                    sb.append(value, i, max);
                }
                break;
            }
        }
        String result = sb.toString();
        // If the output still holds the start delimiter and differs from the input, it is scanned
        // again. This expands placeholders that came in through property values, and it stops once
        // a pass changes nothing.
        if (result.contains(start) && !result.equals(value)) {
            return expandUsingDelimiter(start, end, result, properties);
        }
        return result;
    }

    public static String[] getArray(List<String> stringList) {
        return stringList.toArray(new String[0]);
    }
}
