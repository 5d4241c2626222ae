/*
 * Records a user login with the namespace's user group manager, but only when the ALLOW_ALL_USERS
 * property is exactly "true". Otherwise nothing is sent to the manager, yet a success element is
 * still returned. The group list is taken from the comma-separated groupNames property. "admin" is
 * added for users who pass the ACL read check on "admin-only", and "all-users" is dropped, before
 * loginUser is given the user, real name, groups and overwrite flag. Manager and setup failures
 * become EFErrorException.
 */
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
import java.util.List;

import org.w3c.dom.Element;

/**
 * The Class Login.
 */
public class Login extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public Login(ScriptletEnvironment raldanor) {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {
    // get all the parameters
    final String userName = getRequiredProperty("EF_USER");
    final String namespace = getRequiredProperty("namespace");
    final String realName = getProperty("realName");
    final String groupNames = getProperty("groupNames");
    final String allUserAccess = getProperty("ALLOW_ALL_USERS");
    // When groupOverwrite is absent it defaults to "false". isTrue accepts "true", "yes" or "on"
    // in any case.
    final boolean groupOverwrite = isTrue(getProperty("groupOverwrite", "false"));

    try {
      // The check is case-sensitive and null-safe, so "TRUE", "yes" or a missing property all skip
      // the login entirely.
      if ("true".equals(allUserAccess)) {
        List<String> groupNameList;

        if (!EfUtils.isVoid(groupNames)) {
          // The string is trimmed and then split on commas with surrounding spaces, so " a , b,c "
          // gives [a, b, c]. Tabs around a comma are kept. The ArrayList copy matters because
          // Arrays.asList is fixed-size and the add and remove calls below would fail on it.
          groupNameList = new ArrayList<String>(Arrays.asList(groupNames.trim().split("[ ]*,[ ]*")));
        } else {
          groupNameList = new ArrayList<String>();
        }

        // if this is an EF admin we also admin
        if (raldanor().checkAuthorization(userName, "admin-only", ScriptletEnvironment.AclAction.read)) {
          // The contains check stops "admin" from appearing twice when groupNames already names
          // it.
          if (!groupNameList.contains("admin")) {
            groupNameList.add("admin");
          }
        }

        // remove all-users if this group its there
        if (groupNameList.contains("all-users")) {
          // List.remove(Object) drops only the first "all-users" entry.
          groupNameList.remove("all-users");
        }

        this.getUserGroupManager(namespace).loginUser(userName, realName, groupNameList, groupOverwrite);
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

    // return a success
    return (new EFSuccess("User logged in correctly.")).toElement();
  } // run

  /**
   * Tells if a String is "true", "yes", "on".
   *
   * @param value the value
   *
   * @return true, if is true
   */
  private static boolean isTrue(final String value) {
    // A null or void value is false. Otherwise surrounding whitespace is ignored, so " Yes "
    // counts as true.
    boolean isTrue = false;

    if (!EfUtils.isVoid(value)) {
      final String s = value.trim();
      isTrue = s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on");
    }

    return isTrue;
  } // isTrue
} // Login
