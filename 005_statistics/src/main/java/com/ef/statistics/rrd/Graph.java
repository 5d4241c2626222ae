/*
 * Describes one PNG chart of some data sources over a trailing window of interval seconds and
 * renders it from an RRD file with rrd4j. The image path is fixed at construction, while draw is
 * given the RRD path on each call. With the integer grid on, draw first reads the data to size the
 * value axis. toElem reports the name, interval and image path as an XML element.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.XmlUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.Util;
import org.rrd4j.graph.RrdGraph;
import org.rrd4j.graph.RrdGraphDef;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A PNG graph of some data sources over the last interval seconds, drawn from an RRD file into
 * SPOOLER/NAME_INTERVAL.png.
 */
public class Graph {

    /** AREA: the data sources as areas stacked in list order. */
    public enum GraphType { AREA }

    private final String name;
    private final List<DataSource> dsList;
    private final Integer interval;
    private final GraphType type;
    private final String yLabel;
    private final File file;
    /**
     * Off unless set, and read only by draw.
     */
    private boolean useIntegerYGrid;

    public Graph(String spoolerPath, String name, List<DataSource> dsList, ScriptletEnvironment raldanor,
            Integer interval, GraphType type, String yLabel) {
        this.name = name;
        this.dsList = dsList;
        this.interval = interval;
        this.type = type;
        this.yLabel = yLabel;
        // Spaces in the name become underscores; for example, "jobs" with interval 60 gives
        // jobs_60.png in the spooler folder.
        this.file = new File(spoolerPath, name.replace(' ', '_') + "_" + interval + ".png");
    }

    /** Grid lines and labels of the value axis on whole numbers only. */
    public void setUseIntegerYGrid(boolean useIntegerYGrid) {
        this.useIntegerYGrid = useIntegerYGrid;
    }

    public String getName() {
        return name;
    }

    /** Draws the graph from the RRD file holding its data sources. */
    void draw(String rrdPath) throws IOException {
        long end = Util.getTime();
        RrdGraphDef def = new RrdGraphDef(end - interval, end);
        def.setFilename(file.getPath());
        def.setImageFormat("png");
        def.setTitle(name);
        def.setVerticalLabel(yLabel);
        def.setMinValue(0);
        // The first area starts from zero and each later one is stacked on the previous, so list
        // order sets the stacking.
        boolean stack = false;
        for (DataSource ds : dsList) {
            def.datasource(ds.getName(), rrdPath, ds.getName(), ConsolFun.AVERAGE);
            if (type == GraphType.AREA) {
                def.area(ds.getName(), ds.getChartColor(), ds.getName(), stack);
                stack = true;
            }
        }
        if (useIntegerYGrid) {
            def.setUnitsExponent(0);
            // Splits the tallest stacked column into about four grid steps, rounded up and never
            // below one, with a label on each step. For example, a maximum of 9 gives steps of 3,
            // and a maximum of 0 gives 1.
            def.setValueAxis(Math.max(1, Math.ceil(maxStackedValue(rrdPath, end) / 4)), 1);
        }
        new RrdGraph(def);
    }

    private double maxStackedValue(String rrdPath, long end) throws IOException {
        try (RrdDb db = RrdDb.getBuilder().setPath(rrdPath).setReadOnly(true).build()) {
            FetchData data = db.createFetchRequest(ConsolFun.AVERAGE, end - interval, end).fetchData();
            // Adds the data sources row by row, counting NaN as zero, to find the top of the
            // stack. A fetch with no rows gives 0.
            double[] sum = new double[data.getRowCount()];
            for (DataSource ds : dsList) {
                double[] values = data.getValues(ds.getName());
                for (int i = 0; i < sum.length; i++) {
                    sum[i] += Double.isNaN(values[i]) ? 0 : values[i];
                }
            }
            return Arrays.stream(sum).max().orElse(0);
        }
    }

    /** ef:graph name="NAME" interval="SECONDS" file="PNG PATH". */
    public Node toElem(Document document) {
        Element graph = document.createElementNS(XmlUtils.NS, "ef:graph");
        graph.setAttribute("name", name);
        graph.setAttribute("interval", String.valueOf(interval));
        graph.setAttribute("file", file.getPath());
        return graph;
    }
}
