/*
 * Holds a group's name, full name, namespace and member user names. The constructors that take a
 * name reject a null or invalid name after trimming it. The user-name list is filled in later
 * through setUserNames.
 */
package com.quaronia.usergroupmanager.db;

import java.util.Collections;
import java.util.List;

public final class Group {

	private String name;
	private String fullName;
	private String nameSpace;
	private List<String> userNames;
	
	private Group() {}
	
	Group(String groupName) {
		if ( groupName == null )
			throw new IllegalArgumentException("Input parameter groupName is null");
		
		// Trimming comes before validation, so " dev-team " is stored as "dev-team". "dev team"
		// still fails because a space inside the name is not allowed.
		String groupNameTrimmed = groupName.trim();
		if ( !Utils.isValidGroupname(groupNameTrimmed) ) {
			throw new IllegalArgumentException("Groupname (" + groupNameTrimmed + ") is not valid. Allowed characters are: letters, digits or one of . -");
		}
		
		this.name = groupNameTrimmed;
	}
	
	Group(String groupName, String fullName, String nameSpace) {
		this(groupName);
		this.fullName = fullName;
		this.nameSpace = nameSpace;
	}
	
	private Group(String groupName, List<String> userNames) {
		this.name = groupName;
		this.userNames = userNames;
	}

	public String getName() {
		return name;
	}

	public String getFullName() {
		return fullName;
	}

	public String getNameSpace() {
		return nameSpace;
	}

	public List<String> getUserNames() {
		// Returns a read-only view of the stored list, not a copy. A list later passed to
		// setUserNames replaces what this returns.
		return Collections.unmodifiableList(userNames);
	}

	void setUserNames(List<String> value) {
		this.userNames = value;
	}
}
