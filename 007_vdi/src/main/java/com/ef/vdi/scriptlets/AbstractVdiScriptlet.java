package com.ef.vdi.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.owasp.encoder.Encode;

/**
 * Abstract base class for Vdi scriptlets.
 *
 */
public abstract class AbstractVdiScriptlet extends AbstractScriptlet {
    protected static final String HY_ACTIONS_XSL_PATH = "/plugins/hydrogen/lib/xsl/hydrogen.actions.xsl";

    protected String getVdiXMLPath() {
        // Filesystem path, used as the descriptor for raldanor().execute. getVdiSdfPath returns
        // the web path of the same file.
        return getRequiredProperty("EF_ROOT") + "/plugins/vdi/WEBAPP/vdi.admin.xml";
    }

    protected String getVdiSdfPath() {
        // For example, EF_ROOT_CONTEXT "ctx" gives "/ctx/vdi/vdi.admin.xml".
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/vdi/vdi.admin.xml";
    }

    /**
     * Gets hydrogen actions XSL file for transforming xml to textual ItemActions
     *
     * @return Filesystem path of hydrogen.actions.xsl
     */
    protected String getHyActionsXslPath() {
        return getRequiredProperty("EF_ROOT") + HY_ACTIONS_XSL_PATH;
    }

    /**
     * Gets hydrogen images path.
     *
     * @return Hydrogen images path
     */
    private String getHyImagesPath() {
        // The trailing slash lets icon names be appended directly: getHyIconPath("medal.png")
        // gives "/ctx/hydrogen/images/medal.png".
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/hydrogen/images/";
    }

    /**
     * Resolve path for an hydrogen icon
     *
     * @param iconName hydrogen icon name
     * @return Web path to hydrogen icon
     */
    protected String getHyIconPath(final String iconName) {
        return getHyImagesPath() + iconName;
    }

    private String getFugueIconsImagesPath() {
        return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/third-party/fugue-icons/icons/";
    }

    protected String getFugueIconsIconPath(final String iconName) {
        return getFugueIconsImagesPath() + iconName;
    }

    public AbstractVdiScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    @Override
    protected final Log getLog() {
        return raldanor().getLog("vdi");
    }

    /**
     * Gets required scriptlet property.
     *
     * @param key
     *            Property key
     * @return Property value
     */
    protected final String getRequiredProperty(final String key) {
        // A null or empty value is logged and raised as an unchecked IllegalArgumentException, not
        // EFErrorException.
        final String value = getProperty(key);
        if (EfUtils.isVoid(value)) {
            getLog().error(String.format("Parameter (%s) cannot be empty.", key));
            throw new IllegalArgumentException(String.format("Parameter (%s) cannot be empty.", key));
        }
        return value;
    }

    /**
     * The output is meant for the inside of a JavaScript string literal. Callers wrap it in single
     * quotes.
     */
    protected String escapeJS(final String string) {
        return Encode.forJavaScript(string);
    }
}
