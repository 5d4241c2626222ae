/*
 * Records one server's physical memory as used and free byte counts. Used is derived as the total
 * minus free at each reading, and the two are graphed per interval under a name built from the
 * host and "memory".
 */
package com.ef.statistics.resources;

import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

/**
 * The used and free physical memory of one server, in bytes.
 */
public class Memory extends AbstractResource {

    private final ServerInfo serverInfo;
    private final DataSource used;
    private final DataSource free;

    public Memory(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
        super(raldanor, "memory");
        this.serverInfo = serverInfo;
        used = addDs("used", "CC3333");
        free = addDs("free", "33EE33");
        addGraphs(getGraphName(serverInfo.getHost(), getName()), List.of(used, free), "Bytes");
    }

    /** While the server is not available the values keep their last reading. */
    @Override
    public void updateData() {
        if (ServerInfo.Status.OK == serverInfo.getStatus()) {
            // Free is read once and reused, so used plus free equals the total reported at this
            // reading. For example, 8000 total and 3000 free give 5000 used.
            long freeBytes = serverInfo.getFreeMemorySize();
            used.setValue(Long.valueOf(serverInfo.getTotalMemorySize() - freeBytes));
            free.setValue(Long.valueOf(freeBytes));
        } else {
            getLog().warn("Server " + serverInfo.getHost() + " is unavailable.");
        }
    }

    public Long getUsed() {
        return used.getValue().longValue();
    }

    public Long getFree() {
        return free.getValue().longValue();
    }
}
