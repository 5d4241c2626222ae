package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the statistics plug-in, read from the scriptlet environment.
 */
public final class Configuration {

    private Configuration() {
    }

    /**
     * Seconds after which a missing update makes a value unknown (EF_STATISTICS_HEARTBEAT, default 600). The
     * databases are updated every half heartbeat: their step is heartbeat / 2.
     */
    public static Integer getHeartbeat(ScriptletEnvironment env) {
        return Integer.valueOf(env.getEnvironment().getProperty("EF_STATISTICS_HEARTBEAT", "600").trim());
    }

    /** Time spans in seconds of the graphs, one graph each (EF_STATISTICS_GRAPH_INTERVALS: day, week, month, year). */
    public static Iterable<Integer> getGraphTimeIntervals(ScriptletEnvironment env) {
        List<Integer> intervals = new ArrayList<>();
        for (String s : env.getEnvironment().getProperty("EF_STATISTICS_GRAPH_INTERVALS", "86400,604800,2592000,31536000")
                .split("[,\\s]+")) {
            if (!s.isEmpty()) {
                intervals.add(Integer.valueOf(s));
            }
        }
        return intervals;
    }

    /** The command run as "script dir" that prints the FS_* properties of a folder (EF_STATISTICS_FSINFO_SCRIPT). */
    public static String getFsInfoScript(ScriptletEnvironment env) {
        return env.getEnvironment().getProperty("EF_STATISTICS_FSINFO_SCRIPT");
    }

    /** Days before its expiration from which a licence counts as expiring (EF_STATISTICS_LICENSE_EXPIRATION_WARNING, default 30). */
    public static int getLicenseExpirationEarlyWarning(ScriptletEnvironment env) {
        return Integer.parseInt(env.getEnvironment().getProperty("EF_STATISTICS_LICENSE_EXPIRATION_WARNING", "30").trim());
    }
}
