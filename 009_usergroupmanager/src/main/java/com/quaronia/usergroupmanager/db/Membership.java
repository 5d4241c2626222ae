/*
 * Plain holder that ties a user name, a group name and a namespace together. Only classes in this
 * package can create one or read its fields.
 */
package com.quaronia.usergroupmanager.db;

public final class Membership {

	private String userName;
	private String groupName;
	private String nameSpace;

	private Membership() {}
	
	Membership(String userName, String groupName, String nameSpace) {
		this.userName = userName;
		this.groupName = groupName;
		this.nameSpace = nameSpace;
	}

	String getUserName() {
		return userName;
	}

	String getGroupName() {
		return groupName;
	}

	String getNameSpaceame() {
		return nameSpace;
	}
}
