/*
 * Reads a namespace and a newline-separated list of user names, asks the namespace's user group
 * manager for the groups those users share, and renders each one as XML. The result is an
 * ef:result root holding a ugm:groups element, with one ugm:group child per shared group carrying
 * its name and its comma-joined user names. Failures while building the DOM, while querying the
 * manager, or while setting it up are logged and rethrown as EFErrorException under the title
 * "User Group Manager Error".
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.XMLUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class ListCommonGroups.
 */
public class ListCommonGroups extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public ListCommonGroups(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	@Override
	public final Element run() throws EFErrorException {
		// get all the parameters
		final String namespace = getRequiredProperty("namespace");
		// The names come one per line. They are split on LF or CRLF below, so "alice\r\nbob\n"
		// yields [alice, bob], because String.split drops trailing empty strings, while a blank
		// line in the middle yields an empty name.
		final String userNames = getRequiredProperty("userNames");

		// convert the usernames (remove new lines) to array in order to call the API
		final List<String> userList = new ArrayList<String>(Arrays.asList(userNames.split("\\r?\\n")));

		// prepare the output document
		final Document outputDoc = XMLUtils.emptyDocument();
		// The root uses the RaldaNor namespace with the ef prefix, and every child uses the
		// UserGroupManager namespace with the ugm prefix.
		final Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:result");
		outputDoc.appendChild(resultEl);

		// +groups
		final Element groupsEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:groups");
		resultEl.appendChild(groupsEl);

		// The empty ugm:groups element is already attached, so when the users share no groups the
		// caller still gets ef:result with an empty ugm:groups.
		try {
			// loop thru the groups shared by the given users
			for (final Group group: this.getUserGroupManager(namespace).listCommonGroups(userList)) {
				final Element groupEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:group");
				groupsEl.appendChild(groupEl);

				// put the group name as property/attribute here
				groupEl.setAttribute("name", group.getName());
				// The group's user names are joined with a comma by the inherited strJoin, so a
				// group holding alice and bob gets users="alice,bob".
				groupEl.setAttribute("users", strJoin(group.getUserNames(), ","));
			} // for

		} catch (final DOMException e) {
			this.getLog().error("Error getting Groups.", e);
			throw new EFErrorException("User Group Manager Error", "Error getting Groups." + e.getMessage());
		} catch (final UGMException e) {
			// Manager errors are logged and passed on with only their own message. The handler
			// below adds an initialization prefix to its message instead.
			this.getLog().error(e.getMessage());
			throw new EFErrorException("User Group Manager Error", e.getMessage());
		} catch (final UGMInitializationException | MissingConfigurationException
				| UnauthorizedOperationException e) {
			this.getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager."
					+ e.getMessage());
		}

		// The root element is returned still attached to outputDoc, so the caller can reach the
		// whole document through getOwnerDocument.
		return resultEl;
	} // run

} // ListCommonGroups
