/*
 * Records one server's CPU load and memory, with both resources built from the same server info
 * each time the base class asks for them.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.resources.AbstractResource;
import com.ef.statistics.resources.Cpu;
import com.ef.statistics.resources.Memory;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.util.List;

/**
 * The database of one portal server: its load and memory.
 */
public class EfRemoteRRDb extends EfRRDb {

    private final ServerInfo serverInfo;

    public EfRemoteRRDb(ScriptletEnvironment raldanor, String name, ServerInfo serverInfo) {
        super(raldanor, name);
        this.serverInfo = serverInfo;
    }

    @Override
    protected List<AbstractResource> createResources() {
        // Replaces the base resources entirely, so this file holds no spooler or job data.
        return List.of(new Cpu(getRaldanor(), serverInfo), new Memory(getRaldanor(), serverInfo));
    }
}
