/*
 * Static name checks. A value passes only if it is neither null nor blank and it fully matches the
 * user-name or group-name pattern.
 */
package com.quaronia.usergroupmanager.db;

import java.util.regex.Pattern;

public final class Utils {
	private Utils() {}

	/**
	 * A name must start with a letter, digit or underscore; after that -, @ and . are also
	 * allowed. So "a.b@c" passes and "-x" fails.
	 */
	private static final String VALID_USERNAME_REGEX = "^[_A-Za-z0-9][_A-Za-z0-9\\-@.]*$";
    private static final Pattern VALID_USERNAME_PATTERN = Pattern.compile(VALID_USERNAME_REGEX);

    /**
     * \w also admits underscores, so "dev_team.1" passes and "dev team" fails.
     */
    private static final String VALID_GROUPNAME_REGEX = "^[\\w.-]+$";
    private static final Pattern VALID_GROUPNAME_PATTERN = Pattern.compile(VALID_GROUPNAME_REGEX);
    
	public static boolean isValidUsername(String username) {
		return !isVoid(username) && VALID_USERNAME_PATTERN.matcher(username).matches();
	}
	
	public static boolean isValidGroupname(String groupname) {
		return !isVoid(groupname) && VALID_GROUPNAME_PATTERN.matcher(groupname).matches();
	}
	
	private static boolean isVoid(String value) {
		return value == null || value.trim().length() == 0;
	}
}
