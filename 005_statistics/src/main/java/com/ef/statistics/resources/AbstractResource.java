package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

import org.rrd4j.core.FetchData;

/**
 * Something measured: its data sources (the values of the last reading) and the graphs drawn from them.
 */
public abstract class AbstractResource {

    private final ScriptletEnvironment raldanor;
    private final String name;
    private final List<DataSource> dsList = new ArrayList<>();
    private final List<Graph> graphList = new ArrayList<>();

    protected AbstractResource(ScriptletEnvironment raldanor, String name) {
        this.raldanor = raldanor;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ScriptletEnvironment getRaldanor() {
        return raldanor;
    }

    public Log getLog() {
        return raldanor.getLog(Utils.getPluginName());
    }

    public List<DataSource> getDsList() {
        return dsList;
    }

    public List<Graph> getGraphList() {
        return graphList;
    }

    /** HOST_DSNAME: graphs of one server's data sources. */
    public String getGraphName(String host, String dsName) {
        return host + Utils.GRAPH_NAME_SEPARATOR + dsName;
    }

    /** Takes a new reading into the data sources. */
    public abstract void updateData();

    /** Takes the data sources' values from data fetched from the database. */
    public void updateData(FetchData data) {
        for (DataSource ds : getDsList()) {
            ds.setValue(Double.valueOf(retrieveValue(data, ds.getName())));
        }
    }

    /** The last known value of the data source in the fetched data, else NaN. */
    protected double retrieveValue(FetchData data, String dsName) {
        double[] values = data.getValues(dsName);
        for (int i = values.length - 1; i >= 0; i--) {
            if (!Double.isNaN(values[i])) {
                return values[i];
            }
        }
        return Double.NaN;
    }

    /** One AREA graph of the data sources for each configured interval. */
    protected void addGraphs(String graphName, List<DataSource> graphDsList, String yLabel) {
        for (Integer interval : Configuration.getGraphTimeIntervals(raldanor)) {
            graphList.add(new Graph(Utils.getStatisticsSpoolerPath(raldanor), graphName, graphDsList, raldanor, interval,
                    Graph.GraphType.AREA, yLabel));
        }
    }

    protected DataSource addDs(String dsName, String color) {
        DataSource ds = new DataSource(DataSource.createDsName(name, dsName), color,
                Configuration.getHeartbeat(raldanor).intValue());
        dsList.add(ds);
        return ds;
    }
}
