/*
 * Counts the spoolers whose path lies under one folder, and among them those of type session, into
 * two data sources. Only the total is graphed.
 */
package com.ef.statistics.resources;

import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.io.File;
import java.util.List;

/**
 * The spoolers under one folder, and how many of them are interactive sessions (type "session").
 */
public class Spoolers extends AbstractResource {

    private final String dir;
    private final DataSource total;
    private final DataSource sessions;

    public Spoolers(ScriptletEnvironment raldanor, String dir) {
        super(raldanor, "spoolers");
        // The path is made absolute and ends with a separator. This way the prefix test in
        // updateData matches spoolers inside /x/data but not in a sibling folder such as /x/data2.
        this.dir = new File(dir).getAbsolutePath() + File.separator;
        total = addDs("total", "9933CC");
        sessions = addDs("session", "3399CC");
        addGraphs(getName(), List.of(total), "Spoolers");
    }

    @Override
    public void updateData() {
        List<SpoolerDetails> spoolers = getRaldanor().queryAllSpoolers(s -> s.getPath().startsWith(dir));
        total.setValue(spoolers.size());
        // Counts within the already filtered list, so sessions can never exceed total.
        sessions.setValue((int) spoolers.stream().filter(s -> "session".equals(s.getType())).count());
    }

    public Integer getCount() {
        return total.getValue().intValue();
    }

    public Integer getSessionsCount() {
        return sessions.getValue().intValue();
    }
}
