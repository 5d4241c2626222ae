package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
import com.ef.EfUtils;
import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.MissingConfigurationException;
import com.quaronia.usergroupmanager.exceptions.UGMException;
import com.quaronia.usergroupmanager.exceptions.UGMInitializationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The Class SetUsersToCommonGroups.
 */
public class SetUsersToCommonGroups extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public SetUsersToCommonGroups(ScriptletEnvironment raldanor) {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {
    // get all the parameters
    final String currentUserName = getRequiredProperty("EF_USER");
    final String users = getRequiredProperty("userNames");
    // Group lists are split on bare commas without trimming, so "a, b" yields " b" as a separate
    // name.
    final String oldGroups = getProperty("oldGroups");
    final String newGroups = getProperty("newGroups");
    final String namespace = getRequiredProperty("namespace");

    try {
      // converting the username string to an actual list
      final List<String> userNames = new ArrayList<String>(Arrays.asList(users.split("\\r?\\n")));

      // set the old/requested group array
      final Set<String> oldGroupNames;

      if (!EfUtils.isVoid(oldGroups)) {
        oldGroupNames = new HashSet<String>(Arrays.asList(oldGroups.split(",")));
      } else {
        oldGroupNames = new HashSet<String>();
      }

      // set the new groups
      final Set<String> newGroupNames;

      if (!EfUtils.isVoid(newGroups)) {
        newGroupNames = new HashSet<String>(Arrays.asList(newGroups.split(",")));
      } else {
        newGroupNames = new HashSet<String>();
      }

      // Groups to drop are old minus new: old {a, admin} and new {a, c} give remove {admin} and
      // add {c}.
      final Set<String> removeGroupNames = new HashSet<String>(oldGroupNames);
      removeGroupNames.removeAll(newGroupNames);

      /*
       * Remove the admin(EF admin and current user) from the groups to remove
       */

      for (final String userName : userNames) {
        // A per-user copy, so exempting admin for one user does not keep it for the others.
        final Set<String> removeGroupNamesTmp = new HashSet<String>(removeGroupNames);
        // remove the admin role from the list groups to remove (if you are an admin this cannot be removed)
        if (raldanor().checkAuthorization(userName, "admin-only", ScriptletEnvironment.AclAction.read)) {
          // EF admins keep the admin group.
          if (removeGroupNamesTmp.contains("admin")) {
            removeGroupNamesTmp.remove("admin");
          }

        }
        // remove the admin role form the current logged user
        if (currentUserName.equals(userName)) {
          // The caller cannot drop their own admin group.
          if (removeGroupNamesTmp.contains("admin")) {
            removeGroupNamesTmp.remove("admin");
          }
        }
        // The test is on the shared set, so an exempted user may still get a call with an empty
        // list.
        if (!removeGroupNames.isEmpty()) {
          this.getUserGroupManager(namespace).removeUserFromGroups(userName,
              new ArrayList<String>(removeGroupNamesTmp));
        }
      } // for

      final Set<String> addGroupNames = new HashSet<String>(newGroupNames);
      // skip all-users and the groups already assigned
      addGroupNames.remove("all-users");
      addGroupNames.removeAll(oldGroupNames);

      if (!addGroupNames.isEmpty()) {
        // Additions go in one bulk call for all users, after every removal has been done.
        this.getUserGroupManager(namespace).addUsersToGroups(userNames, new ArrayList<String>(addGroupNames));
      }
    } catch (final UGMException e) {
      this.getLog().error(e.getMessage());
      throw new EFErrorException("User Group Manager Error", e.getMessage());
    } catch (final UGMInitializationException | MissingConfigurationException
        | UnauthorizedOperationException e) {
      this.getLog().error("Error initializing Users Group Manager.", e);
      throw new EFErrorException("User Group Manager Error", "Error initializing Users Group Manager."
          + e.getMessage());
    }

    return (new EFSuccess("Groups modified for the selected Users")).toElement();
  } // run
} // SetUsersToCommonGroups
