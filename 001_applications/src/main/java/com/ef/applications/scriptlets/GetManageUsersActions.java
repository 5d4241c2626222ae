/*
 * Builds the Edit action and, when allowed, a Remove action for one user, and returns them as the
 * output of the hydrogen actions XSLT. run fetches the user from the user-group-manager agent by
 * userName and plugin namespace and passes its attributes into the Edit JavaScript call. It throws
 * EFErrorException when the agent answers with ef:error.
 */
package com.ef.applications.scriptlets;

import com.ef.XMLUtils;
import com.ef.applications.ItemActionUtils;
import com.ef.applications.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Returns a User's available actions.
 */
public class GetManageUsersActions extends AbstractApplicationsScriptlet {

    //------------------------------------------------------------------------------------------//
    //  Variables                                                                               //
    //------------------------------------------------------------------------------------------//
    private static final String UGM_AGENT_URI = "//com.raldanor.user-group-manager/";
    private static final String UGM_GET_USER_URI = UGM_AGENT_URI + "get.user";
    private static final String UGM_USER = "ugm:user";

    /**
     * Create a new instance wrapping the provided scriptlet environment.
     *
     * @param raldanor
     */
    public GetManageUsersActions(ScriptletEnvironment raldanor) {

	super(raldanor);
    }

    @Override
    /**
     * Calculates actions for the User.
     *
     * @return the returned actions, already processed with an XSLT transformation
     * @throws EFErrorException
     */
    public final String run() throws EFErrorException {

	final String efUser = getRequiredProperty("EF_USER");
	String userName = getRequiredProperty("userName");
	String plugin = getRequiredProperty("plugin");

	Map<String, Object> parameters = new HashMap<String, Object>();
	parameters.put("userName", userName);
	parameters.put("namespace", plugin);

	Element result = (Element) raldanor().execute(getApplicationsXMLPath(), UGM_GET_USER_URI, parameters);

	Document doc = XMLUtils.emptyDocument();
	Element itemActionListElem = ItemActionUtils.createItemActionList(doc);

	// The ugm:user element is read only when the response holds no ef:error; item(0) takes the
	// first one. A missing attribute reads as an empty string, which parseBoolean turns into
	// false.
	if (result.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0) {
	    Element userElem = (Element) result.getElementsByTagName(UGM_USER).item(0);
	    final String realName = userElem.getAttribute("realName");
	    final String groups = userElem.getAttribute("groups");
	    final boolean isAdmin = Boolean.parseBoolean(userElem.getAttribute("isAdmin"));
	    final boolean isEFAdmin = Boolean.parseBoolean(userElem.getAttribute("isEFAdmin"));
		// The two flags go in as the literal text true or false without escaping; the string
		// values, including EF_USER, go through escapeJS.
		itemActionListElem.appendChild(ItemActionUtils
		    .createItemActionInvokeJs(doc, "edit",
			getFugueIconsIconPath("pencil.png"),
			"Edit", "", "manageUsers.goEdit('" + escapeJS(userName) + "', '" + escapeJS(realName) + "', '" + isAdmin + "', '" + isEFAdmin + "', '" + escapeJS(groups) + "', '" + escapeJS(efUser) + "')"));
	    // An RaldaNor admin or yourself cannot be removed
	    if (!isEFAdmin && !efUser.equals(userName)) {
		// Remove is offered only for a user who is not an EF admin and is not the requesting
		// EF_USER; its params use the key userNames and the same namespace as the lookup.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userNames", userName);
		params.put("namespace", plugin);
		itemActionListElem.appendChild(ItemActionUtils.createItemActionInvokeService(doc, "remove",
			getFugueIconsIconPath("cross-circle.png"),
			"Remove", getApplicationsSdfPath(),
			UGM_AGENT_URI + "remove.users",
			"Do you really want to remove '" + userName + "' User?", params));
	    }
	    return Utils.applyXslt(doc, getHyActionsXslPath(), getLog());
	} else {
	    // The item-action list created above is not used on this path.
	    getLog().error(String.format("Error getting user (%s)", userName));
	    throw new EFErrorException("Applications Error", String.format("Error getting user (%s)", userName));
	}

    }
}
