package com.ef.statistics.resources;

import com.ef.XMLUtils;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.rrd.DataSource;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.Element;

/**
 * The tokens in use of one licence: the text of the ef:units element of its ef:license element.
 */
public class License extends AbstractResource {

    private final Element licenseElem;
    private final DataSource tokens;

    public License(ScriptletEnvironment raldanor, Element licenseElem) {
        super(raldanor, "license");
        this.licenseElem = licenseElem;
        tokens = addDs("tokens", "FF9900");
        addGraphs(getGraphName(getName(), getComponent()), List.of(tokens), "Tokens");
    }

    @Override
    public void updateData() {
        Element units = XMLUtils.getFirstElementByTagName(licenseElem, "ef:units");
        tokens.setValue(Integer.parseInt(units.getTextContent().trim()));
    }

    /** The component with spaces as underscores, e.g. EF_Base. */
    public String getComponent() {
        return LicenseUtils.createComponentStr(licenseElem);
    }

    public Integer getTokens() {
        return tokens.getValue().intValue();
    }
}
