/*
 * Deletes the newline-separated users from a namespace through its user group manager. Two kinds
 * of user are filtered out first and silently kept: the calling user (EF_USER) and any user that
 * the ACL grants read on the "admin-only" resource. Manager and setup failures are logged and
 * rethrown as EFErrorException. A success element is returned otherwise.
 */
package com.ef.usergroupmanager.scriptlets;

import com.ef.EFSuccess;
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
 * The Class RemoveUsers.
 */
public class RemoveUsers extends AbstractUserGroupManagerScriptlet {

  /**
   * The Constructor.
   * @param raldanor
   */
  public RemoveUsers(ScriptletEnvironment raldanor) {
    super(raldanor);
  }

  @Override
  public final Element run() throws EFErrorException {
    // get all the parameters
    final String currentUserName = getRequiredProperty("EF_USER");
    final String userNames = getRequiredProperty("userNames");
    final String namespace = getRequiredProperty("namespace");


    try {
      // Splitting on LF or CRLF gives one name per line, so "bob\r\ncarol" yields [bob, carol].
      final List<String> userList = new ArrayList<String>(Arrays.asList(userNames.split("\\r?\\n")));
      final List<String> userApprovedList = new ArrayList<String>();

      for (final String user : userList) {
        // do not allow to remove herself or admin
        if (!raldanor().checkAuthorization(user, "admin-only", ScriptletEnvironment.AclAction.read) &&
            !currentUserName.equals(user)) {
          // A name is kept only when both tests pass. For example, with EF_USER alice, the list
          // [alice, bob] leaves only [bob].
          userApprovedList.add(user);
        } // if
      } // for

      // removeUsers is still called when every name was filtered out, and then it receives an
      // empty list.
      this.getUserGroupManager(namespace).removeUsers(userApprovedList);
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
    return (new EFSuccess("User(s) (" + userNames + ") removed correctly.")).toElement();
  } // run
} // RemoveUsers
