/*
 * Changes an existing user's real name and groups in a namespace. The requested comma-separated
 * group list is adjusted first: "admin" is added for a user the ACL treats as an administrator and
 * for the requester editing their own account, and all-users is removed. The result is then passed
 * to UserGroupManager.editUser.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A scriptlet to edit existing Users.
 */
public class EditUser extends AbstractUserGroupManagerScriptlet {
	
	public EditUser(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	public final Element run() throws EFErrorException {
		// EF_USER identifies the requesting user and is compared with userName below to detect a
		// self-edit.
		String currentUserName = getRequiredProperty("EF_USER");
		String userName = getRequiredProperty("userName");
		String newRealName = getProperty("newRealName");
		String newGroups = getProperty("newGroups");
		String namespace = getRequiredProperty("namespace");
		
		try {
			List<String> newGroupNames;
			if(!EfUtils.isVoid(newGroups)) {
				// Splits on bare commas without trimming. An empty or missing value gives an empty
				// list, to which "admin" may still be added by the checks below.
				newGroupNames = new ArrayList<>(Arrays.asList(newGroups.split(",")));
			} else {
				newGroupNames = new ArrayList<>();
			}
			// Automatically add admin group to admins
			if ((raldanor().checkAuthorization(userName, "admin-only", ScriptletEnvironment.AclAction.read)) && (!newGroupNames.contains("admin"))) {
				newGroupNames.add("admin");
			}
			// The current user keeps the admin group when editing itself
			if (currentUserName.equals(userName) && (!newGroupNames.contains("admin"))) {
				newGroupNames.add("admin");
			}
			// all-users is not stored among the user groups in DB
			if (newGroupNames.contains(Utils.UGM_SUPER_GROUP_NAME)) {
				newGroupNames.remove(Utils.UGM_SUPER_GROUP_NAME);
			}
			// Both admin checks run before this call, so the list sent here always includes admin
			// for an ACL administrator and for the requester.
			getUserGroupManager(namespace).editUser(userName, newRealName, newGroupNames);
		} catch (UGMException e) {
			getLog().error(e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
			getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager." + e.getMessage());
		}
		return new EFSuccess("User '" + userName + "' modified correctly.").toElement();
	}
}
