/*
 * Base class for the user group manager scriptlets, with helpers their run methods call. It reads
 * request properties and fails with a logged error when a required one is void. It also joins
 * string lists into attribute values, builds admin file paths for a namespace, and opens a
 * UserGroupManager using the database URL, user name and password from the platform configuration.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.Configuration;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.raldanor.common.utils.log.Log;
import com.quaronia.usergroupmanager.UserGroupManager;
import com.quaronia.usergroupmanager.UserGroupManagerFactory;

import java.util.List;

/**
 * A class that contains common methods for the scriptlets.
 */
public abstract class AbstractUserGroupManagerScriptlet extends AbstractScriptlet {

	/**
	 * Builds a file system path under EF_ROOT: EF_ROOT "/opt/ef" and namespace "hr" give
	 * "/opt/ef/plugins/hr/WEBAPP/hr.admin.xml".
	 */
	protected String getAgentXMLPath(String namespace) throws EFErrorException {
		return this.getRequiredProperty("EF_ROOT") + "/plugins/" + namespace + "/WEBAPP/" + namespace + ".admin.xml";
	}

	/**
	 * Builds the context-relative form of the same file name: EF_ROOT_CONTEXT "ef" and namespace
	 * "hr" give "/ef/hr/hr.admin.xml".
	 */
	protected String getAgentSdfPath(String namespace) throws EFErrorException {
		return "/" + this.getRequiredProperty("EF_ROOT_CONTEXT") + "/" + namespace + "/" + namespace + ".admin.xml";
	}
	
	public AbstractUserGroupManagerScriptlet(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	protected final Log getLog() {
		return this.raldanor().getLog("user-group-manager");
	}
	
	/**
	 * A value that EfUtils.isVoid rejects is logged and turned into an EFErrorException naming the
	 * key, so callers can use the returned value without further checks.
	 */
	protected final String getRequiredProperty(String key) throws EFErrorException {
		String value = this.getProperty(key);
		if (EfUtils.isVoid(value)) {
			String message = "Parameter (" + key + ") cannot be empty.";
			this.getLog().error(message);
			throw new EFErrorException("User Group Manager Error", message);
		}
		return value;
	}
	
	/**
	 * Puts the separator only between elements: ["a","b","c"] with "," gives "a,b,c", and an empty
	 * list gives an empty string.
	 */
	protected final String strJoin(List<String> stringArray, String separator) {
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < stringArray.size(); i++) {
			if (i > 0) {
				stringBuilder.append(separator);
			}
			stringBuilder.append(stringArray.get(i));
		}
		return stringBuilder.toString();
	}

	/**
	 * The three database settings are read from the configuration on every call. A missing setting
	 * or denied access surfaces as the declared exceptions, which the scriptlets map to an
	 * EFErrorException.
	 */
	protected UserGroupManager getUserGroupManager(String namespace) throws MissingConfigurationException, UnauthorizedOperationException {
		return UserGroupManagerFactory.createUserGroupManager(namespace, getDbUrl(), getDbUsername(), getDbPassword());
	}

	protected String getDbUrl() throws MissingConfigurationException, UnauthorizedOperationException {
		return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_URL);
	}

	protected String getDbUsername() throws MissingConfigurationException, UnauthorizedOperationException {
		return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_NAME);
	}

	protected String getDbPassword() throws MissingConfigurationException, UnauthorizedOperationException {
		return raldanor().getConfiguration().getSetting(Configuration.Setting.EF_DB_USER_PASSWORD);
	}
}
