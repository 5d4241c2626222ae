package com.ef.applications.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import org.owasp.encoder.Encode;

/**
 * Base class for applications scriptlets. It resolves paths from required properties and provides
 * the "applications" logger and JavaScript escaping.
 */
public abstract class AbstractApplicationsScriptlet extends AbstractScriptlet {

    //------------------------------------------------------------------------------------------//
    //  Variables                                                                               //
    //------------------------------------------------------------------------------------------//
    protected static final String APPS_ADMIN_XML_PATH = "/plugins/applications/WEBAPP/applications.admin.xml";
    protected static final String APPS_ADMIN_SDF_PATH = "/applications/applications.admin.xml";
    protected static final String HY_ACTIONS_XSL_PATH = "/plugins/hydrogen/lib/xsl/hydrogen.actions.xsl";

    /**
     * Returns the applications admin file path.
     * 
     * @return the path
     */
    protected String getApplicationsXMLPath() {

	// Filesystem path under EF_ROOT. For example, EF_ROOT "/opt/ef" gives
	// "/opt/ef/plugins/applications/WEBAPP/applications.admin.xml".
	return getRequiredProperty("EF_ROOT") + APPS_ADMIN_XML_PATH;
    }

    /**
     * Returns the applications admin SDF path, relative to the web context.
     * 
     * @return the path
     */
    protected String getApplicationsSdfPath() {

	// Web path with the leading slash added here. For example, EF_ROOT_CONTEXT "raldanor" gives
	// "/raldanor/applications/applications.admin.xml".
	return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + APPS_ADMIN_SDF_PATH;
    }

    /**
     * Returns the hy actions xsl path.
     * 
     * @return the path
     */
    protected String getHyActionsXslPath() {

	return getRequiredProperty("EF_ROOT") + HY_ACTIONS_XSL_PATH;
    }

    /**
     * Returns the hydrogen images path.
     * 
     * @return the path
     */
    private String getHyImagesPath() {

	return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/hydrogen/images/";
    }

    /**
     * Returns the icon path.
     * 
     * @param iconName
     * @return the path
     */
    protected String getHyIconPath(String iconName) {

	// iconName is appended as given. For example, "pencil.png" gives
	// "/raldanor/hydrogen/images/pencil.png" when the context is "raldanor".
	return getHyImagesPath() + iconName;
    }

    /**
     * Returns the Fugue Icons images path.
     *
     * @return the path
     */
    private String getFugueIconsImagesPath() {

	return "/" + getRequiredProperty("EF_ROOT_CONTEXT") + "/third-party/fugue-icons/icons/";
    }

    /**
     * Returns the Fugue Icons icon path.
     *
     * @param iconName
     * @return the path
     */
    protected String getFugueIconsIconPath(String iconName) {

	return getFugueIconsImagesPath() + iconName;
    }

    //------------------------------------------------------------------------------------------//
    //  Constructors                                                                            //
    //------------------------------------------------------------------------------------------//

    /**
     * Create a new scriptlet instance wrapping the provided scriptlet environment.
     *
     * @param raldanor
     */
    public AbstractApplicationsScriptlet(ScriptletEnvironment raldanor) {

	super(raldanor);
    }

    //------------------------------------------------------------------------------------------//
    //  Methods - behaviour                                                                     //
    //------------------------------------------------------------------------------------------//

    /**
     * Returns the scriptlet's logger.
     *
     * @return the logger
     */
    protected final Log getLog() {

	return raldanor().getLog("applications");
    }

    //------------------------------------------------------------------------------------------//
    //  Methods - behaviour                                                                     //
    //------------------------------------------------------------------------------------------//

    protected final String getRequiredProperty(String key) {

	// A void value is rejected with an unchecked IllegalArgumentException, not EFErrorException,
	// so it escapes run() outside its declared throws clause.
	String value = getProperty(key);
	if (EfUtils.isVoid(value)) {
	    getLog().error(String.format("Parameter (%s) cannot be empty.", key));
	    throw new IllegalArgumentException(String.format("Parameter (%s) cannot be empty.", key));
	}
	return value;
    }

    /**
     * Escape string to use in javascript.
     *
     * @param string
     * @return the escaped string
     */
    protected String escapeJS(final String string) {

	// The result is meant to sit inside a quoted JavaScript string; callers in this package wrap
	// it in single quotes.
	return Encode.forJavaScript(string);
    }

}
