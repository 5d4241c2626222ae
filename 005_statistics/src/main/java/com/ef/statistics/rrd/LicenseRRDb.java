package com.ef.statistics.rrd;

import com.ef.statistics.LicenseUtils;
import com.ef.statistics.resources.AbstractResource;
import com.ef.statistics.resources.License;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The database of one licence (ef:license element): the tokens in use. A new expiration or maximum starts a new
 * file (see LicenseUtils.getLicenseRrdFileName).
 */
public class LicenseRRDb extends EfRRDb {

    private final Element licenseElem;

    public LicenseRRDb(ScriptletEnvironment raldanor, Element licenseElem) {
        super(raldanor, LicenseUtils.getLicenseRrdFileName(licenseElem));
        this.licenseElem = licenseElem;
    }

    @Override
    protected List<AbstractResource> createResources() {
        return List.of(new License(getRaldanor(), licenseElem));
    }
}
