/*
 * Opens or creates one RRD file in the statistics spooler, stores one sample from its resources'
 * data sources and then redraws all their graphs. Subclasses pick the resources by overriding
 * createResources. Each call builds new resource objects, so nothing a resource held from an
 * earlier call carries over.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.resources.AbstractResource;
import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.resources.Jobs;
import com.ef.statistics.resources.Spoolers;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.Sample;
import org.rrd4j.core.Util;

/**
 * One RRD file NAME.rrd in the statistics spooler, holding the data sources of some resources: this one the
 * portal-wide ones (spoolers, their file system, jobs). Each update reads the resources, stores one sample and
 * redraws their graphs.
 */
public class EfRRDb {

    /** About this many rows per archive: one archive per graph interval. */
    private static final int ROWS = 400;

    private final ScriptletEnvironment raldanor;
    private final String name;

    public EfRRDb(ScriptletEnvironment raldanor, String name) {
        this.raldanor = raldanor;
        this.name = name;
    }

    protected ScriptletEnvironment getRaldanor() {
        return raldanor;
    }

    /** The resources recorded in this database. */
    protected List<AbstractResource> createResources() {
        // Climbs two levels from the statistics spooler; for example, /d/users/admin/stats gives
        // /d/users, the folder whose spoolers are counted.
        String spoolers = new File(Utils.getStatisticsSpoolerPath(raldanor)).getParentFile().getParent();
        return List.of(new Spoolers(raldanor, spoolers), new FileSystem(raldanor, spoolers, "spoolers"), new Jobs(raldanor));
    }

    public void createOrUpdateRRDb() throws IOException {
        String path = Utils.getStatisticsSpoolerPath(raldanor) + File.separator + name + ".rrd";
        List<AbstractResource> resources = createResources();
        List<DataSource> dsList = new ArrayList<>();
        resources.forEach(r -> dsList.addAll(r.getDsList()));
        long now = Util.getTime();
        RrdDb.Builder builder = RrdDb.getBuilder().setPath(path);
        if (!new File(path).exists()) {
            // The step is half the heartbeat and at least one second; for example, a heartbeat of
            // 10 gives a step of 5.
            long step = Math.max(1, Configuration.getHeartbeat(raldanor) / 2);
            RrdDef def = new RrdDef(path, now - 1, step);
            dsList.forEach(ds -> def.addDatasource(ds.getDefinition()));
            for (int interval : Configuration.getGraphTimeIntervals(raldanor)) {
                // Each archive averages enough steps to keep about ROWS rows over its interval.
                // For an interval of 86400 with a step of 5, this gives 43 steps and 86400/215+1 =
                // 402 rows. An interval of 60 gives 1 step and 13 rows.
                long steps = Math.max(1, interval / step / ROWS);
                def.addArchive(ConsolFun.AVERAGE, 0.5, (int) steps, (int) (interval / (step * steps)) + 1);
            }
            builder.setRrdDef(def);
            raldanor.getLog(Utils.getPluginName()).info("Creating " + path);
        }
        // All resources are read before the sample is built, so the sample holds this call's
        // values.
        for (AbstractResource resource : resources) {
            resource.updateData();
        }
        // The builder creates the file from the definition when one was set, and otherwise opens
        // the existing file. The file is closed again before the graphs read it.
        try (RrdDb db = builder.build()) {
            Sample sample = db.createSample(now);
            for (DataSource ds : dsList) {
                sample.setValue(ds.getName(), ds.getValue());
            }
            sample.update();
        }
        // Drawing comes after the sample is stored, so the graphs include this reading.
        for (AbstractResource resource : resources) {
            for (Graph graph : resource.getGraphList()) {
                graph.draw(path);
            }
        }
    }
}
