/*
 * Adds one user to a namespace from a required user name, an optional real name and an optional
 * comma-separated group list. The all-users group is dropped from that list, and a new User is
 * passed to the namespace's UserGroupManager; every failure becomes an EFErrorException with the
 * module's error title.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A scriptlet to add Users.
 */
public class AddUser extends AbstractUserGroupManagerScriptlet {

	public AddUser(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	public final Element run() throws EFErrorException {
		String userName = getRequiredProperty("userName");
		String realName = getProperty("realName");
		String groups = getProperty("groups");
		String namespace = getRequiredProperty("namespace");

		try {
			List<String> groupNames;
			if(!EfUtils.isVoid(groups)) {
				// Splits on bare commas without trimming, so "a, b" gives "a" and " b". The list
				// is copied into an ArrayList because the Arrays.asList view cannot shrink on
				// remove.
				groupNames = new ArrayList<>(Arrays.asList(groups.split(",")));
			} else {
				groupNames = new ArrayList<>();
			}
			// The all-users group is taken out of the requested list before the User is built;
			// remove(Object) drops its first occurrence.
			if (groupNames.contains(Utils.UGM_SUPER_GROUP_NAME)) {
				groupNames.remove(Utils.UGM_SUPER_GROUP_NAME);
			}
			User user = new User(userName, realName, groupNames);
			getUserGroupManager(namespace).addUser(user);
		} catch (UGMException e) {
			getLog().error(e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
			getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager." + e.getMessage());
		} catch (Exception e) {
			getLog().error("User Group Manager Error. " + e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		}
		return new EFSuccess("User added correctly.").toElement();
	}
}
