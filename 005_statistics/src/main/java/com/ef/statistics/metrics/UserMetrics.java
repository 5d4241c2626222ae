package com.ef.statistics.metrics;

import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces the "users.loggedIn" metric from a Users resource, and refreshes the resource first. If
 * the count is missing, the error is logged and the returned list is empty. One constructor takes
 * its log from the scriptlet environment under this class's name, and the other takes a log
 * directly.
 */
public class UserMetrics implements MetricType {

    private final Log    log;
    private final Users usersResource;

    public UserMetrics(ScriptletEnvironment raldanor, Users usersResource) {
        if (raldanor == null) {
            throw new IllegalArgumentException("raldanor cannot be null");
        }

        if (usersResource == null) {
            throw new IllegalArgumentException("usersResource cannot be null");
        }
        this.log = raldanor.getLog(this.getClass().getName());
        this.usersResource = usersResource;

    }

    public UserMetrics(Log log, Users usersResource) {
        if (log == null) {
            throw new IllegalArgumentException("log cannot be null");
        }

        if (usersResource == null) {
            throw new IllegalArgumentException("usersResource cannot be null");
        }
        this.log = log;
        this.usersResource = usersResource;

    }

    @Override
    public List<Metric<String>> produceMetrics() {
        List<Metric<String>> metricList = new ArrayList<>();

        // The refresh must come before getLogged so the count is current.
        usersResource.updateData();

        // Add logged metric to metricList

        Integer usersLogged = usersResource.getLogged();
        if(usersLogged != null){
            metricList.add(new Metric<String>("users.loggedIn", usersLogged.toString()));
        } else {
            log.error("(UserMetrics) Unable to collect values for: users.loggedIn");
        }
        

        return metricList;
    }

}
