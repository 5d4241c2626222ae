/*
 * Records one licensed component's logged-in user count. The file name comes from the licence
 * element, and a single Users resource is recreated on each update.
 */
package com.ef.statistics.rrd;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.resources.AbstractResource;
import com.ef.statistics.resources.Users;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The database of the logged users of one licensed component, named users_COMPONENT.
 */
public class UsersRRDb extends EfRRDb {

    private final Element licenseElem;

    public UsersRRDb(ScriptletEnvironment raldanor, Element licenseElem) {
        super(raldanor, LicenseUtils.getUsersRrdFileName(licenseElem));
        this.licenseElem = licenseElem;
    }

    @Override
    protected List<AbstractResource> createResources() {
        // The same licence element names both the file and the graph.
        return List.of(new Users(getRaldanor(), licenseElem));
    }
}
