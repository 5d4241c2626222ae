/*
 * MyBatis mapper contract for creating, emptying and dropping the user and membership tables, and
 * for reading and changing users, memberships and groups. Most lookups take a nameSpace argument,
 * so applications that share a database see only their own rows. Each @Param name is the
 * placeholder name the mapped SQL statement refers to.
 */
package com.quaronia.usergroupmanager.db;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DBMapper {

    void createUserTable();

    void createMembershipTable();

    void emptyUserTable();

    void emptyMembershipTable();

    void deleteUserTable();

    void deleteMembershipTable();

    void insertUser(User user);

    boolean isUser(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

    void deleteUser(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

    void updateLastLoginTime(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

    User loadUser(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

    List<User> loadUsers(@Param("nameSpace") String nameSpace);

    void modifyUser(@Param("userName") String userName, @Param("realName") String realName, @Param("nameSpace") String nameSpace);

    /**
     * The Membership is likewise passed as an object whose properties the statement reads.
     */
    void insertMembership(Membership membership);

    void deleteMembership(Membership membership);

    boolean isMembership(@Param("userName") String userName, @Param("groupName") String groupName, @Param("nameSpace") String nameSpace);

    void deleteAllMembership(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

    Group loadGroup(@Param("groupName") String groupName, @Param("nameSpace") String nameSpace);

    List<Group> loadGroups(@Param("nameSpace") String nameSpace);

    /**
     * Takes the user names as a collection plus a separate size value for the query to use.
     */
    List<Group> loadCommonGroups(@Param("nameSpace") String nameSpace, @Param("userNames") Collection<String> userNames, @Param("size") int size);

    List<Group> loadSelectedGroups(@Param("groupNames") Collection<String> groupNames, @Param("nameSpace") String nameSpace);

    List<String> loadUserNames(@Param("groupName") String groupName, @Param("nameSpace") String nameSpace);

    List<String> loadGroupNames(@Param("userName") String userName, @Param("nameSpace") String nameSpace);

}
