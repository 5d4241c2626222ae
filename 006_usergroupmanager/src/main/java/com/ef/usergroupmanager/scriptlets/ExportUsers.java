/*
 * Produces a CSV export of a namespace's users: all of them, or those named one per line in
 * userNames. The response content name is set first, then each User is written as one CSV line.
 * The text is returned as the scriptlet result rather than an XML element.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EfUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * A scriptlet to export Users.
 */
public class ExportUsers extends AbstractUserGroupManagerScriptlet {

    private static final char CSV_ELEMENT_SEPARATOR = ',';
    private static final char CSV_NEWLINE_SEPARATOR = '\n';
    private static final String CSV_FILENAME_PREFIX = "exported.users";
	private static final char CSV_FILENAME_SEPARATOR = '.';
	private static final String CSV_FILENAME_EXTENSION = ".csv";
	/**
	 * SimpleDateFormat is not thread-safe, so setFileName formats with a clone of this shared
	 * instance rather than the instance itself.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");

	public ExportUsers(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	/**
	 * Returns plain CSV text, one user per line: userName,realName,group1,group2,... Groups occupy
	 * all fields after the second, which matches the import format where the third field keeps the
	 * remaining commas. A real name holding a comma is put in double quotes, which the import strips.
	 */
	public final String run() throws EFErrorException {
		String namespace = this.getRequiredProperty("namespace");
		String userNames = getProperty("userNames");
		StringBuilder sBuilder = new StringBuilder();

		// The content name is set before any lookup, so it is in place even when the lookup later
		// fails.
		this.setFileName(namespace);

		try {
			List<User> userList;
			if (EfUtils.isVoid(userNames)) {
				userList = getUserGroupManager(namespace).listUsers();
			} else {
				// Names are split on LF or CRLF line breaks and are not trimmed, so spaces around
				// a name stay part of it.
				List<String> userNamesList = new ArrayList<>(Arrays.asList(userNames.split("\\r?\\n")));
				userList = getUserGroupManager(namespace).listUsers(userNamesList);
			}
			for (User user : userList) {
				// Example: user name jdoe, real name Doe, John and groups [a, b] give jdoe,"Doe,
				// John",a,b followed by a newline.
				sBuilder.append(user.getUserName()).append(CSV_ELEMENT_SEPARATOR)
					.append(StringUtils.contains(user.getRealName(), CSV_ELEMENT_SEPARATOR) ? '"' + user.getRealName() + '"' : user.getRealName()).append(CSV_ELEMENT_SEPARATOR)
					.append(StringUtils.join(user.getGroups(), CSV_ELEMENT_SEPARATOR)).append(CSV_NEWLINE_SEPARATOR);
			}
		} catch (UGMException e) {
			this.getLog().error(e.getMessage());
			throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
		} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
			getLog().error("Error initializing Users Group Manager.", e);
			throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager: " + e.getMessage());
		}
		return sBuilder.toString();
	}

	private void setFileName(String namespace) {
		StringBuilder nameBuilder = new StringBuilder();
		// The name has the form exported.users.<namespace>.<version>.<yyyy-MM-dd_HH-mm-ss>.csv,
		// with the version taken from Utils.getEFVersion.
		nameBuilder.append(CSV_FILENAME_PREFIX).append(CSV_FILENAME_SEPARATOR).append(namespace)
			.append(CSV_FILENAME_SEPARATOR).append(Utils.getEFVersion())
			.append(CSV_FILENAME_SEPARATOR).append(((DateFormat) DATE_FORMAT.clone()).format(new Date()))
			.append(CSV_FILENAME_EXTENSION);
		this.raldanor().getResponseProperties().setContentName(nameBuilder.toString());
	}
}
