/*
 * Lists every user in a namespace as XML for an administration view. The output is an ef:result
 * root with a ugm:users element holding one ugm:user per user. Each ugm:user copies the user's
 * name, real name, namespace, timestamps and comma-joined groups into attributes, and adds two
 * flags computed here. isEFAdmin comes from an ACL read check on the "admin-only" resource.
 * isAdmin is true when that check passes or when the user's groups include "admin". Failures are
 * logged and rethrown as EFErrorException.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.XMLUtils;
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
 * The Class ListUsers.
 */
public class ListUsers extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public ListUsers(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	@Override
	public final Element run() throws EFErrorException {
		// get all the parameters
		final String namespace = getRequiredProperty("namespace");

		// prepare the output document
		final Document outputDoc = XMLUtils.emptyDocument();
		final Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
		outputDoc.appendChild(resultEl);

		// +usres
		final Element usersEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:users");
		resultEl.appendChild(usersEl);

		try {
			// The whole list is fetched up front, so the manager's answer is final before any XML
			// is added.
			final List<User> users = this.getUserGroupManager(namespace).listUsers();

			for (final User user : users) {
				final Element userEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:user");
				usersEl.appendChild(userEl);

				// set all the attributes
				userEl.setAttribute("userName", user.getUserName());
				userEl.setAttribute("realName", user.getRealName());
				userEl.setAttribute("nameSpace", user.getNameSpace());
				userEl.setAttribute("lastLoginTime", user.getLastLoginTime());
				userEl.setAttribute("creationTime", user.getCreationTime());
				// The group names are comma-joined, for example [admin, sales] gives
				// "admin,sales".
				userEl.setAttribute("groups", strJoin(user.getGroups(), ","));
				// Concatenating with "" turns the boolean into the text "true" or "false". Because
				// checkAdmin calls checkEFAdmin itself, each user costs two authorization checks.
				userEl.setAttribute("isAdmin", "" + checkAdmin(user.getUserName(), user.getGroups()));
				userEl.setAttribute("isEFAdmin", "" + checkEFAdmin(user.getUserName()));
			} // for
		} catch (final DOMException e) {
			this.getLog().error("Error getting Users.", e);
			throw new EFErrorException("User Group Manager Error", "Error getting Users." + e.getMessage());
		} catch (final UGMException e) {
			this.getLog().error(e.getMessage());
			throw new EFErrorException("User Group Manager Error", e.getMessage());
		} catch (final UGMInitializationException | MissingConfigurationException
				| UnauthorizedOperationException e) {
			this.getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager."
					+ e.getMessage());
		}

		return resultEl;
	} // run

	/**
	 * Check if an user is admin, EF admin or member of the admin group
	 * @param userName
	 * @param groups
	 * @return
	 */
	private boolean checkAdmin(final String userName, final List<String> groups) {
		// The EF admin check is evaluated first, so the group test only runs when it fails.
		// List.contains matches case-sensitively, so a group named "Admin" does not count.
		return (checkEFAdmin(userName) || groups.contains("admin"));
	} // checkAdmin

	/**
	 * Check if this is and EF admin
	 * @param userName
	 * @return
	 */
	private boolean checkEFAdmin(final String userName) {
		// A user counts as an EF admin when the environment grants read on the "admin-only"
		// resource. The Login, RemoveUsers and SetUsersToCommonGroups scriptlets use the same
		// test.
		return raldanor().checkAuthorization(userName, "admin-only", ScriptletEnvironment.AclAction.read);
	} // checkEFAdmin
} // ListUsers
