/*
 * Looks up one user in a namespace and returns ef:result, then ugm:users, then a ugm:user element.
 * The user's names, namespace, login and creation times and comma-joined groups are set as
 * attributes. Two flags come from the ACL: isEFAdmin is set when the platform grants read on
 * admin-only, and isAdmin when that holds or the user is in the admin group.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.XMLUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A scriptlet to get a User information.
 */
public class GetUser extends AbstractUserGroupManagerScriptlet {
	
	public GetUser(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	public final Element run() throws EFErrorException {
		String namespace = getRequiredProperty("namespace");
		String userName = getRequiredProperty("userName");
		
		Document outputDoc = XMLUtils.emptyDocument();
		Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", Utils.EF_RESULT_TAG);
		outputDoc.appendChild(resultEl);
		Element usersEl = outputDoc.createElementNS(Utils.UGM_NAMESPACE, Utils.UGM_USERS);
		resultEl.appendChild(usersEl);
		try {
			User user = getUserGroupManager(namespace).getUser(userName);
			Element userEl = outputDoc.createElementNS(Utils.UGM_NAMESPACE, Utils.UGM_USER);
			usersEl.appendChild(userEl);
			userEl.setAttribute(Utils.UGM_USER_USERNAME_ATTR, user.getUserName());
			userEl.setAttribute(Utils.UGM_USER_REALNAME_ATTR, user.getRealName());
			userEl.setAttribute(Utils.UGM_USER_NAMESPACE_ATTR, user.getNameSpace());
			userEl.setAttribute(Utils.UGM_USER_LASTLOGINTIME_ATTR, user.getLastLoginTime());
			userEl.setAttribute(Utils.UGM_USER_CREATIONTIME_ATTR, user.getCreationTime());
			userEl.setAttribute(Utils.UGM_USER_GROUPS_ATTR, strJoin(user.getGroups(), ","));
			// Attribute values are strings, so the boolean is concatenated to "" to give "true" or
			// "false".
			userEl.setAttribute(Utils.UGM_USER_ISADMIN_ATTR, "" + checkAdmin(user.getUserName(), user.getGroups()));
			userEl.setAttribute(Utils.UGM_USER_ISEFADMIN_ATTR, "" + checkEFAdmin(user.getUserName()));
		} catch (DOMException e) {
			getLog().error("Error getting User (" + userName + ")", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error getting User (" + userName + ")" + e.getMessage());
		} catch (UGMException e) {
			getLog().error(e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
			getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager." + e.getMessage());
		}
		return resultEl;
	}

	/**
	 * The ACL check runs first, and the groups list is consulted only when it fails. A user in the
	 * admin group without the ACL grant gets isAdmin true and isEFAdmin false.
	 */
	private boolean checkAdmin(String userName, List<String> groups) {
		return checkEFAdmin(userName) || (groups.contains("admin"));
	}

	/**
	 * Asks the platform whether userName may read the admin-only resource; EditUser uses the same
	 * check to add the admin group automatically.
	 */
	private boolean checkEFAdmin(String userName) {
		return raldanor().checkAuthorization(userName, "admin-only", ScriptletEnvironment.AclAction.read);
	}
}
