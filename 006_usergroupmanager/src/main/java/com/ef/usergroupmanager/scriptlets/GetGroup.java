/*
 * Looks up one group by name in a namespace and returns it as a ugm:group element inside a new
 * ef:result element. The group's name and its comma-joined member user names are set as
 * attributes. Lookup and configuration failures are logged and rethrown as EFErrorException.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.XMLUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.Group;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A scriptlet to get a Group information.
 */
public class GetGroup extends AbstractUserGroupManagerScriptlet {
	
	public GetGroup(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	public final Element run() throws EFErrorException {
		String groupName = getRequiredProperty("name");
		String namespace = getRequiredProperty("namespace");
		
		Document outputDoc = XMLUtils.emptyDocument();
		// The result element is the document root and is what run returns, so callers reach the
		// whole tree through it.
		Element resultEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", Utils.EF_RESULT_TAG);
		outputDoc.appendChild(resultEl);
		try {
			Group group = getUserGroupManager(namespace).getGroup(groupName);
			Element groupEl = outputDoc.createElementNS(Utils.UGM_NAMESPACE, Utils.UGM_GROUP);
			resultEl.appendChild(groupEl);
			groupEl.setAttribute(Utils.UGM_GROUP_NAME_ATTR, group.getName());
			// Member names are joined with strJoin, so members u1 and u2 give "u1,u2" and an empty
			// member list gives an empty attribute.
			groupEl.setAttribute(Utils.UGM_GROUP_USERS_ATTR, strJoin(group.getUserNames(), ","));
		} catch (UGMException e) {
			getLog().error(e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
			getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager." + e.getMessage());
		}
		return resultEl;
	}
}
