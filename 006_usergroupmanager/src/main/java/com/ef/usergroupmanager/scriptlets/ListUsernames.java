package com.ef.usergroupmanager.scriptlets;

import com.ef.EfUtils;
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
 * The Class ListUsernames.
 */
public class ListUsernames extends AbstractUserGroupManagerScriptlet {

	/**
	 * The Constructor.
	 * @param raldanor
	 */
	public ListUsernames(ScriptletEnvironment raldanor) {
		super(raldanor);
	}

	@Override
	public final Element run() throws EFErrorException {
		final String namespace = getRequiredProperty("namespace");
		// search is optional; when it is void every user is listed.
		final String search = getProperty("search");

		final Document outputDoc = XMLUtils.emptyDocument();

		// The root here is ef:user-list in the RaldaNor namespace, not the ugm elements used by
		// the other listings.
		final Element usersEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user-list");
		outputDoc.appendChild(usersEl);

		try {
			final List<User> users = getUserGroupManager(namespace).listUsers();

			for (final User user : users) {
				// match by username and realname
				if (match(user, search)) {
					final Element userEl = outputDoc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:user");
					usersEl.appendChild(userEl);

					userEl.setAttribute("id", user.getUserName());
					// Per DOM, a null real name leaves the element with no text.
					userEl.setTextContent(user.getRealName());
				} // if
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

		return usersEl;
	} // run

	/**
	 * Match: match by username or realname
	 * @param user
	 * @param search
	 * @return
	 */
	private boolean match(final User user, final String search) {
		// if the search string if void then return true
		if (EfUtils.isVoid(search)) {
			// A void search matches every user.
			return true;
		}

		// lowercase the info
		final String username = user.getUserName().toLowerCase();
		// A missing real name counts as empty, so only the user name can match.
		final String realname = user.getRealName() != null ? user.getRealName().toLowerCase() : "";
		// Both sides are lowercased, making this a case-insensitive substring test: "Jo" matches
		// user "john" and real name "Bo Jones".
		final String actualSearch = search.toLowerCase();

		// return if search in username or realname
		return username.contains(actualSearch) || realname.contains(actualSearch);
	} // match

} // ListUsernames
