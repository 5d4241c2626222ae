/*
 * Produces one "licenses.<component>.tokens" metric from a License resource, and refreshes the
 * resource first. If the component or the token count is missing, the error is logged and the list
 * stays empty. One constructor takes its log from the scriptlet environment under this class's
 * name, and the other takes a log directly.
 */
package com.ef.statistics.metrics;

import com.ef.statistics.resources.License;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

public class LicenseMetrics implements MetricType {

    private final Log          log;
    private final License licenseResource;

    public LicenseMetrics(ScriptletEnvironment raldanor, License licenseResource) {
        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        if (licenseResource == null) {
            throw new IllegalArgumentException("licenseResource cannot be null");
        }
        this.licenseResource = licenseResource;
        this.log = raldanor.getLog(this.getClass().getName());

    }

    public LicenseMetrics(Log log, License licenseResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (licenseResource == null) {
            throw new IllegalArgumentException("licenseResource cannot be null");
        }
        this.licenseResource = licenseResource;
        this.log = log;
    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        licenseResource.updateData();

        // Add tokens metric to metricList
        String component = licenseResource.getComponent();
        Integer tokens = licenseResource.getTokens();
        // Both values are needed because the component is part of the metric name. It is used
        // exactly as the resource returns it, so a component "EF Base" gives "licenses.EF
        // Base.tokens".
        if (component != null && (tokens != null)) {
            metricList.add(new Metric<String>("licenses." + component + ".tokens", tokens.toString()));
        } else {
            log.error("(LicenseMetrics) Unable to collect values for: " + component);
        }

        return metricList;
    }

}
