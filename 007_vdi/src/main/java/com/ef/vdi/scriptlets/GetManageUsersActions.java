/*
 * Builds the row actions for one user in a user-management screen and returns them as text. run
 * fetches the user through the user-group-manager agent via the VDI descriptor. It then builds an
 * item-action list with an edit action that hands the user's details to page JavaScript and,
 * unless the user is a RaldaNor admin or the requester, a remove action sent to the agent. The
 * list is turned into text by the hydrogen actions XSL, and a failed user lookup raises
 * EFErrorException.
 */
package com.ef.vdi.scriptlets;

import com.ef.XMLUtils;
import com.ef.vdi.ItemActionUtils;
import com.ef.vdi.Utils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Get On-Click actions for users in Manage Users GUI.
 *
 */
public class GetManageUsersActions extends AbstractVdiScriptlet {
    protected static final String UGM_AGENT_URI = "//com.raldanor.user-group-manager/";
    private static final String UGM_GET_USER_URI = UGM_AGENT_URI + "get.user";

    private static final String UGM_USER = "ugm:user";

    public GetManageUsersActions(final ScriptletEnvironment scriptletEnvironment) {
        super(scriptletEnvironment);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final String run() throws EFErrorException {
        // EF_USER is the requesting user. It is compared with userName to withhold Remove and is
        // passed to goEdit.
        final String efUser = getRequiredProperty("EF_USER");
        final String userName = getRequiredProperty("userName");
        final String plugin = getRequiredProperty("plugin");

        // The plugin property is sent to the agent under the key namespace.
        final Map<String, Object> parameters = new HashMap<>();
        parameters.put("userName", userName);
        parameters.put("namespace", plugin);

        final Element result = (Element) raldanor().execute(
                getVdiXMLPath(),
                UGM_GET_USER_URI,
                parameters);

        final Document doc = XMLUtils.emptyDocument();
        final Element itemActionListElem = ItemActionUtils.createItemActionList(doc);

        // Success means no ef:error element, in which case the first ugm:user element supplies the
        // attributes below.
        if (result.getElementsByTagName(Utils.EF_ERROR_TAG).getLength() == 0) {
            final Element userElem = (Element) result.getElementsByTagName(UGM_USER).item(0);
            final String realName = userElem.getAttribute("realName");
            final String groups = userElem.getAttribute("groups");
            // Boolean.parseBoolean yields true only for "true", ignoring case. DOM getAttribute
            // returns an empty string for a missing attribute, so a missing flag reads as false.
            final boolean isAdmin = Boolean.parseBoolean(userElem.getAttribute("isAdmin"));
            final boolean isEFAdmin = Boolean.parseBoolean(userElem.getAttribute("isEFAdmin"));

            // The action id is the user name itself, not a fixed id. String arguments are
            // JavaScript-encoded for their quoted literals, while the two booleans are
            // concatenated as true or false.
            itemActionListElem.appendChild(
                    ItemActionUtils.createItemActionInvokeJs(
                            doc,
                            userName,
                            getFugueIconsIconPath("pencil.png"),
                            "Edit",
                            "",
                            "manageUsers.goEdit('" + escapeJS(userName) + "', '" + escapeJS(realName) + "', '" + isAdmin + "', '"
                                    + isEFAdmin + "', '" + escapeJS(groups) + "', '" + escapeJS(efUser) + "')"));

            // Remove is withheld for RaldaNor admins and for the requesting user. Edit is always
            // offered.
            if (isEFAdmin || efUser.equals(userName)) {
                // Nothing to display
            } else {
                // Remove sends the name under userNames, holding a single name, whereas the lookup
                // used userName.
                final Map<String, String> params = new HashMap<>();
                params.put("userNames", userName);
                params.put("namespace", plugin);
                itemActionListElem.appendChild(
                        ItemActionUtils.createItemActionInvokeService(
                                doc,
                                "remove",
                                getFugueIconsIconPath("cross-circle.png"),
                                "Remove",
                                getVdiSdfPath(),
                                UGM_AGENT_URI + "remove.users",
                                "Do you really want to remove '" + userName + "' User?",
                                params));
            }

        } else {
            // The action document built above is discarded when the lookup fails.
            getLog().error(String.format("Error getting user (%s)", userName));
            throw new EFErrorException("VDI Error", String.format("Error getting user (%s)", userName));

        }

        return Utils.applyXslt(doc, getHyActionsXslPath(), getLog());
    }

}
