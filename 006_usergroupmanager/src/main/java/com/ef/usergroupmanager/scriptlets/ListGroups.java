/*
 * Lists every group that the namespace's user group manager knows, with no user filter, as XML.
 * The output is an ef:result root with a ugm:groups element holding one ugm:group per group, each
 * with name and comma-joined users attributes, which is the same shape ListCommonGroups produces.
 * Only the namespace property is read. DOM, manager and setup failures are logged and rethrown as
 * EFErrorException.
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

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Class ListGroups.
 */
public class ListGroups  extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public ListGroups(ScriptletEnvironment raldanor) {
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

		// +groups
		final Element groupsEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:groups");
		resultEl.appendChild(groupsEl);

		// Both getUserGroupManager and listGroups run inside the try, so setup failures reach the
		// combined initialization handler and query failures reach the UGMException handler.
		try {
			// loop thru all the groups for the entire system
			for (final Group group: this.getUserGroupManager(namespace).listGroups()) {
				final Element groupEl = outputDoc.createElementNS("http://www.raldanor.com/2014/UserGroupManager", "ugm:group");
				groupsEl.appendChild(groupEl);

				// put the group name as property/attribute here
				groupEl.setAttribute("name", group.getName());
				// Each group's user names are comma-joined by the inherited strJoin, so a group
				// with no members gets whatever strJoin returns for an empty list.
				groupEl.setAttribute("users", strJoin(group.getUserNames(), ","));
			}
		} catch (final DOMException e) {
			this.getLog().error("Error getting Groups.", e);
			throw new EFErrorException("User Group Manager Error", "Error getting Groups." + e.getMessage());
		} catch (final UGMException e) {
			this.getLog().error(e.getMessage());
			throw new EFErrorException("User Group Manager Error", e.getMessage());
		} catch (final UGMInitializationException | MissingConfigurationException
				| UnauthorizedOperationException e) {
			this.getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager."
					+ e.getMessage());
		}

    // When the namespace has no groups, an empty ugm:groups element is still returned.
    return resultEl;
	} // run

} // ListGroups
