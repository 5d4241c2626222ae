/*
 * Turns each data source of a FileSystem resource into a "filesystem."-prefixed metric, and
 * refreshes the resource first. Sources without a value are logged and skipped, so the list has at
 * most one entry per source, in the resource's order. One constructor takes its log from the
 * scriptlet environment under this class's name, and the other takes a log directly.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.FileSystem;
import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class FilesystemMetrics implements MetricType {

    private final Log log;
    private final FileSystem filesystemResource;

    public FilesystemMetrics(ScriptletEnvironment raldanor, FileSystem filesystemResource) {
        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        if (filesystemResource == null) {
            throw new IllegalArgumentException("filesystemResource cannot be null");
        }
        this.log = raldanor.getLog(this.getClass().getName());
        this.filesystemResource = filesystemResource;

    }

    public FilesystemMetrics(Log log, FileSystem filesystemResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (filesystemResource == null) {
            throw new IllegalArgumentException("filesystemResource cannot be null");
        }
        this.log = log;
        this.filesystemResource = filesystemResource;

    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // This refresh comes first so getDsList is read after the update.
        filesystemResource.updateData();

        for (DataSource ds : filesystemResource.getDsList()) {
            // Add ds metric to metricList
            Double dsValue = ds.getValue();
            // A null value skips only this data source, and the loop goes on to the rest.
            if (dsValue != null) {
                metricList.add(new Metric<String>("filesystem." + ds.getName(), ds.getValue().toString()));
            } else {
                log.error("(FilesystemMetrics) Unable to collect values for: " + ds.getName());
            }
        }

        return metricList;
    }

}
