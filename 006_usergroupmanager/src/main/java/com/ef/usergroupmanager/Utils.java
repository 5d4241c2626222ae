package com.ef.usergroupmanager;

import com.ef.AbstractScriptlet;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Utility class for User Group Manager constants and methods.
 */
public final class Utils {
    public static final String UGM_NAMESPACE = "http://www.raldanor.com/2014/UserGroupManager";
    public static final String UGM_USERS = "ugm:users";
    public static final String UGM_USER = "ugm:user";
    public static final String UGM_GROUPS = "ugm:groups";
    public static final String UGM_GROUP = "ugm:group";

    public static final String UGM_USER_USERNAME_ATTR = "userName";
    public static final String UGM_USER_REALNAME_ATTR = "realName";
    public static final String UGM_USER_NAMESPACE_ATTR = "nameSpace";
    public static final String UGM_USER_GROUPS_ATTR = "groups";
    public static final String UGM_USER_ISADMIN_ATTR = "isAdmin";
    public static final String UGM_USER_ISEFADMIN_ATTR = "isEFAdmin";
    public static final String UGM_USER_LASTLOGINTIME_ATTR = "lastLoginTime";
    public static final String UGM_USER_CREATIONTIME_ATTR = "creationTime";
    public static final String UGM_GROUP_NAME_ATTR = "name";
    public static final String UGM_GROUP_USERS_ATTR = "users";

    /**
     * The add and edit scriptlets remove this name from incoming group lists before calling the
     * manager.
     */
    public static final String UGM_SUPER_GROUP_NAME = "all-users";
    public static final String UGM_ERROR = "User Group Manager Error";

    public static final String EF_RESULT_TAG = "ef:result";
    protected static final String EF_ERROR_TAG = "ef:error";
    protected static final String EF_MESSAGE_TAG = "ef:message";
    protected static final String UGM_ADD_USERS_URI = "//com.raldanor.user-group-manager/add.users";

    private Utils() {
    }

    /**
     * Return the RaldaNor Version base on the Jar Path.
     *
     * @return RaldaNor Version.
     */
    public static String getEFVersion() {
        // Picks the path element six places from the end of the jar's location. For a path with 8
        // elements the name at index 2 is returned. Fewer than 6 elements (no such layout, e.g.
        // target/classes) give an empty version.
        Path efJarPath = Paths.get(AbstractScriptlet.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        return efJarPath.getNameCount() < 6 ? "" : efJarPath.getName(efJarPath.getNameCount() - 6).toString();
    }
}
