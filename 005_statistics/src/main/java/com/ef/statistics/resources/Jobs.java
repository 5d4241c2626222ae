/*
 * Counts grid jobs by status from the XML answer of a configured service and keeps done, pending,
 * running and total in four data sources. The constructor registers them and, for each configured
 * interval, a graph with running stacked on pending. updateData refreshes the counts, and the
 * getters return them as integers.
 */
package com.ef.statistics.resources;

import com.ef.EFError;
import com.ef.EfUtils;
import com.ef.XMLUtils;
import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The grid jobs by status, counted in the GridML job list of the service EF_STATISTICS_LIST_JOBS_SID.
 */
public class Jobs extends AbstractResource {

    /**
     * Job and status elements are matched by this namespace and their local name, so the prefix
     * used in the answer doesn't matter.
     */
    private static final String GRID_NS = "http://www.raldanor.com/2000/GRID";

    private final DataSource done;
    private final DataSource pending;
    private final DataSource running;
    private final DataSource total;

    public Jobs(ScriptletEnvironment raldanor) {
        super(raldanor, "jobs");
        done = addDs("done", "33EE33");
        pending = addDs("pending", "FFCC00");
        running = addDs("running", "3399CC");
        total = addDs("total", "000000");
        addGraphs(getName(), List.of(running, pending), "Jobs");
    }

    /** Counts the listed jobs; on a service error the counts keep their last values. */
    @Override
    public void updateData() {
        // The service id is taken from an environment property and the service is run with no
        // parameters. The answer is either the job list or contains an ef:error element.
        Node result = getRaldanor().execute(getRaldanor().getEnvironment().getProperty("EF_STATISTICS_LIST_JOBS_SID"), Map.of());
        Element error = XMLUtils.getFirstElementByTagName(result, "ef:error");
        if (error != null) {
            getLog().error("Unable to list the jobs: " + new EFError(error));
            return;
        }
        NodeList jobs = ((Element) result).getElementsByTagNameNS(GRID_NS, "job");
        // One counter per status constant, indexed by ordinal. A job without a status element
        // hands forName a null name.
        int[] counts = new int[EfUtils.JobStatus.values().length];
        for (int i = 0; i < jobs.getLength(); i++) {
            NodeList status = ((Element) jobs.item(i)).getElementsByTagNameNS(GRID_NS, "status");
            String ef = status.getLength() == 0 ? null : ((Element) status.item(0)).getAttribute("ef");
            counts[EfUtils.JobStatus.forName(ef).ordinal()]++;
        }
        done.setValue(counts[EfUtils.JobStatus.Done.ordinal()]);
        pending.setValue(counts[EfUtils.JobStatus.Pending.ordinal()]);
        running.setValue(counts[EfUtils.JobStatus.Running.ordinal()]);
        // The total counts every job element, so it can exceed done plus pending plus running. For
        // example, two Running jobs and one Pending give running 2, pending 1 and total 3.
        total.setValue(jobs.getLength());
    }

    public Integer getDoneCount() {
        return done.getValue().intValue();
    }

    public Integer getPendingCount() {
        return pending.getValue().intValue();
    }

    public Integer getRunningCount() {
        return running.getValue().intValue();
    }

    public Integer getTotalCount() {
        return total.getValue().intValue();
    }
}
