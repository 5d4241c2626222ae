/*
 * Records the number of users logged in to the portal as one data source. It is graphed per
 * interval under a name joining "users" and the component read from a licence element.
 */
package com.ef.statistics.resources;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The users logged in to the portal, recorded for one licensed component.
 */
public class Users extends AbstractResource {

    private final DataSource logged;

    public Users(ScriptletEnvironment raldanor, Element licenseElem) {
        super(raldanor, "users");
        logged = addDs("logged", "3399CC");
        addGraphs(getGraphName(getName(), LicenseUtils.createComponentStr(licenseElem)), List.of(logged), "Users");
    }

    @Override
    public void updateData() {
        // The count covers the whole portal; the licence element only names the graph.
        logged.setValue(getRaldanor().getSessions().loggedUsers().size());
    }

    public Integer getLogged() {
        return logged.getValue().intValue();
    }
}
