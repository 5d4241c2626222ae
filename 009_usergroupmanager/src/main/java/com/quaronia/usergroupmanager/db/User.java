/*
 * Validated user record. The public constructors trim and check the user name and each group name
 * with Utils, trim the real name, and store a new list, so later changes to the caller's list
 * don't reach it. Namespace and groups can be replaced only from inside the package. Login and
 * creation times are kept as formatted strings.
 */
package com.quaronia.usergroupmanager.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class User {

	private String userName;
	private String realName;
	private String nameSpace;
	private List<String> groupNames;
	private String lastLoginTime;
	private String creationTime;
	
	private User() {}

	public User(String userName) {
		this(userName, "", new ArrayList<>());
	}
	
	public User(String userName, String realName) {
		this(userName, realName, new ArrayList<>());
	}
	
	public User(String userName, List<String> groupNames) {
		this(userName, "", groupNames);
	}
	
	/**
	 * Any null argument fails at once. Null entries inside groupNames are skipped, and the rest
	 * are trimmed and checked, e.g. [" admins ", null] becomes ["admins"]. The user-name error
	 * message shows the untrimmed input.
	 */
	public User(String userName, String realName, List<String> groupNames) throws IllegalArgumentException {
		if ( (userName == null) || (realName == null) || (groupNames == null) )
			throw new IllegalArgumentException("One or more input parameter (userName, realName, groupNames) is null");
		
		String userNameTrimmed = userName.trim();
		if ( !Utils.isValidUsername(userNameTrimmed) )
			throw new IllegalArgumentException( String.format("Username (%s) is not valid. Allowed characters are: letters, digits or one of . _ - @", userName));
		this.userName = userNameTrimmed;
		
		this.realName = realName.trim();
		
		List<String> trimmedGroupNames = new ArrayList<String>();
		for (String groupName : groupNames) {
			if ( groupName != null ) {
				String groupNameTrimmed = groupName.trim();
				if ( !Utils.isValidGroupname(groupNameTrimmed) )
					throw new IllegalArgumentException( String.format("Groupname (%s) is not valid. Allowed characters are: letters, digits or one of . -",groupNameTrimmed));
				
				trimmedGroupNames.add(groupNameTrimmed);
			}
		}
		this.groupNames = trimmedGroupNames;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getRealName() {
		return realName;
	}
	
	public String getNameSpace() {
		return nameSpace;
	}
	
	/**
	 * Read-only view over the current list. setGroups stores the list it is given as is, and this
	 * view then reflects that list.
	 */
	public List<String> getGroups() {
		return Collections.unmodifiableList(groupNames);
	}
	
	void setGroups(List<String> groupNames) {
		this.groupNames = groupNames;
	}
	
	void setNameSpace(String nameSpace) {
		this.nameSpace = nameSpace;
	}	
	
	/**
	 * @return The user's last login time (string yyyy-MM-dd'T'HH:mm:ssXXX)
	 */
	public String getLastLoginTime() {
		return lastLoginTime;
	}
	
	/**
	 * @return The user's creation time (string yyyy-MM-dd'T'HH:mm:ssXXX)
	 */
	public String getCreationTime() {
		return creationTime;
	}
	
	private void setLastLoginTime(Date lastLoginTime) {
		// The XXX pattern writes the zone offset, such as +02:00, or Z for UTC.
		this.lastLoginTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(lastLoginTime);
	}
	
	private void setCreationTime(Date creationTime) {
		this.creationTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(creationTime);
	}
	
	@Override
	public String toString() {
		// StringUtils.join separates the group names with commas. Real name and times are not
		// included.
		return String.format("User (username (%s), namespace (%s), groupnames (%s))", this.userName, this.nameSpace, StringUtils.join(this.groupNames, ", ")); 
	}
}
