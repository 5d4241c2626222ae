/*
 * Imports many users at once from CSV text taken from a file in the spooler directory, from the
 * usersCSV property, or from both. Each non-blank line becomes a User through csvLineToUser, and
 * lines that fail are collected instead of stopping the import. All parsed users go to the
 * namespace's UserGroupManager in one addUsers call, and parse failures are reported as an error
 * only afterwards. So the well-formed lines have already been submitted when that error is raised.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.ef.usergroupmanager.Utils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.quaronia.usergroupmanager.db.User;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class AddUsers extends AbstractUserGroupManagerScriptlet {
	
	public AddUsers(ScriptletEnvironment raldanor) {
		super(raldanor);
	}
	
	public final Element run() throws EFErrorException {
		String namespace = getRequiredProperty("namespace");
		String usersCSV = getProperty("usersCSV", "");
		String fileCSV = getProperty("fileCSV", "");
		String fileContent = "";
		if (!EfUtils.isVoid(fileCSV)) {
			final File fCSV = this.getFile(fileCSV);
			try {
				// The file is read only when its canonical path lies under the canonical spooler
				// directory. Canonical resolution removes ".." segments and follows symbolic
				// links, so a name such as "../x.csv" resolves outside and is rejected.
				if (!isInsideSpooler(fCSV)) {
					this.getLog().error(String.format("Error import users from file (%s). File is outside the spooler directory.", fileCSV));
					throw new EFErrorException(Utils.UGM_ERROR, "Invalid CSV file.");
				}
				fileContent = FileUtils.readFileToString(fCSV, StandardCharsets.UTF_8.name());
				this.getLog().info(String.format("Importing users from file (%s)", fCSV.getCanonicalPath()));
			} catch (IOException e) {
				this.getLog().error(String.format("Error import users from file (%s)", fCSV.getAbsolutePath()), e);
				throw new EFErrorException(Utils.UGM_ERROR, "Error reading CSV file.");
			}
		}
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append(fileContent);
		// The separator keeps the last file line and the first usersCSV line from merging into one
		// line.
		sBuilder.append(System.lineSeparator());
		sBuilder.append(usersCSV);
		String contentCSV = sBuilder.toString();
		final List<com.quaronia.usergroupmanager.db.User> users = new ArrayList<>();
		final Set<String> failedUsers = new HashSet<>();
		if (!EfUtils.isVoid(contentCSV)) {
			try {
				// Splitting on an optional carriage return before the newline accepts both LF and
				// CRLF input.
				for (String line : contentCSV.split("\\r?\\n")) {
					if (!EfUtils.isVoid(line)) {
						try {
							users.add(csvLineToUser(line));
						} catch (IndexOutOfBoundsException e) {
							this.getLog().error(String.format("Error importing User. Malformed CSV line (%s)", line));
							failedUsers.add(String.format("(%s). Reason: Malformed CSV line.", line));
						} catch (IllegalArgumentException e) {
							this.getLog().error(String.format("Error importing User. %s", e.getMessage()));
							failedUsers.add(String.format("(%s). Reason: %s.", line, e.getMessage()));
						}
					}
				}
				if (getLog().isDebugEnabled()) {
					printUsers(users);
				}
				getUserGroupManager(namespace).addUsers(users);
				// One to three failures are listed line by line in the error message. More than
				// three get a generic message pointing to the log, where each failure was already
				// logged above.
				if ((failedUsers.size() > 0) && (failedUsers.size() <= 3)) {
					throw new EFErrorException(Utils.UGM_ERROR, String.format("Import failed for the following users:\n%s", StringUtils.join(failedUsers, "\n")));
				} else if (failedUsers.size() != 0) {
					throw new EFErrorException(Utils.UGM_ERROR, String.format("Import failed for some users. Please check the user-group-manager.log file."));
				}
			} catch (UGMException e) {
				getLog().error(e.getMessage());
				throw new EFErrorException(Utils.UGM_ERROR, e.getMessage());
			} catch (UGMInitializationException | MissingConfigurationException | UnauthorizedOperationException e) {
				getLog().error("Error initializing Users Group Manager.", e);
				throw new EFErrorException(Utils.UGM_ERROR, "Error initializing Users Group Manager." + e.getMessage());
			}
		}
		// "User" appears only when exactly one user was parsed; zero or several give "Users".
		return new EFSuccess(String.format("%s imported correctly.", ((users.size() == 1) ? "User" : "Users"))).toElement();
	}
	
	/**
	 * Splits only on commas outside double-quoted text, because the lookahead needs an even number
	 * of quotes after the comma. It makes at most three fields, so the third keeps every remaining
	 * comma. For jdoe,"Doe, John",g1, g2 the fields are jdoe, "Doe, John" and "g1, g2". The real
	 * name is trimmed and loses its outer quotes, and the groups split on commas with surrounding
	 * spaces give [g1, g2]. An empty third field gives a user with no groups.
	 */
	static User csvLineToUser(String line) throws IllegalArgumentException {
		List<String> lineList = Lists.newArrayList(Splitter.on(Pattern.compile(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).limit(3).split(line));
		String userName = lineList.get(0);
		String realName = (lineList.get(1)!=null) ? lineList.get(1).trim().replaceAll("^\"|\"$", "") : lineList.get(1);
		String groupNames = lineList.get(2);
		User user;
		if ((groupNames != null) && !groupNames.isEmpty()) {
			List<String> groupNamesList  = new ArrayList<>(Arrays.asList(groupNames.trim().split("\\s*,\\s*")));
			if (groupNamesList.contains(Utils.UGM_SUPER_GROUP_NAME)) {
				groupNamesList.remove(Utils.UGM_SUPER_GROUP_NAME);
			}
			user = new User(userName, realName, groupNamesList);
		} else {
			user = new User(userName, realName);
		}
		return user;
	}
	
	private void printUsers(List<User> userList) {
		for (User user : userList) {
			this.getLog().debug(String.format("User [userName=%s, realName=%s, groups=%s]", user.getUserName(), user.getRealName(), user.getGroups()));
		}
	}
	
	private File getFile(String fileName) {
		return new File(this.getProperty("EF_SPOOLER"), fileName);
	}

	private boolean isInsideSpooler(File file) throws IOException {
		String spooler = this.getProperty("EF_SPOOLER");
		Path base = new File(EfUtils.isVoid(spooler) ? "" : spooler).getCanonicalFile().toPath();
		return file.getCanonicalFile().toPath().startsWith(base);
	}
}
