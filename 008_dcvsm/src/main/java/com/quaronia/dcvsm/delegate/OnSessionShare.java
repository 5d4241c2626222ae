/*
 * Pushes a sharing change to DCV Session Manager. The spooler named by EF_EXPORT_SPOOLER_METADATA
 * supplies the session owner, cluster, delegate session id and guest list. From these a
 * permissions file is written, Base64-encoded and sent through the cluster's SMClient. A refused
 * authorization or a failed update comes back as an EFError element, and success comes back as an
 * EFSuccess element.
 */
package com.quaronia.dcvsm.delegate;

import com.ef.EFError;
import com.ef.EFSuccess;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.client.SMClient;
import com.quaronia.dcvsm.result.OperationResult;

import java.util.Base64;
import java.util.StringJoiner;

import org.w3c.dom.Node;

public class OnSessionShare extends AbstractSMScriptlet {

    private static final String RESULT_TITLE = "dcvsm.plugin.on.session.share";

  public OnSessionShare(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
    super(scriptletEnvironment);
  }

  @Override
  public final Node run() throws EFErrorException {
    SpoolerDetails sessionSpooler = raldanor().getSpooler(
        getRequiredProperty("EF_EXPORT_SPOOLER_METADATA"));

    // Write access to the spooler is checked before any cluster call, so a user without write
    // access changes nothing on the cluster.
    if (!sessionSpooler.checkWriteAuthorization()) {
      String msg = String.format("Access to %s", sessionSpooler.getUri());
      getLog().error(msg);
      return new EFError(RESULT_TITLE, msg).toElement();
    }

    String sessionOwner = sessionSpooler.getUser();
    String clusterId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_CLUSTER");
    String delegateSessionId = sessionSpooler.getMetadata("INTERACTIVE_SESSION_DELEGATESESSIONID");
      getLog().debug(String.format("Executing set.group.guests for Delegate session (%s) ", delegateSessionId));

      SMClient smClient = getClient(clusterId, RESULT_TITLE);

      // For example, guests g1 and g2 with collaborator permissions "display" give
      // "[permissions]\n%owner% allow builtin\ng1 allow display\ng2 allow display\n". Every guest
      // gets the same collaborator rights.
      String permissionFile = "[permissions]\n";
      permissionFile += "%owner% allow builtin\n";
      getProperty("DCVSM_VIEWER_PERMISSIONS");
      String collaboratorPerms = getProperty("DCVSM_COLLABORATOR_PERMISSIONS");
      for (String guest : sessionSpooler.getGuestUsers()) {
          permissionFile += String.format("%s allow %s\n", guest, collaboratorPerms);
      }
      getLog().debug(String.format("Executing set.group.guests for Delegate session (%s), permissions:\n%s", delegateSessionId, permissionFile));
      // The permissions file travels Base64-encoded, and the owner is passed alongside the
      // delegate session id.
      OperationResult<String, Exception> result = smClient.updateSessionPermissions(delegateSessionId, sessionOwner, encodeBase64(permissionFile));
      if (result.isFailure()) {
          // The error text joins the summary and, when present, the exception message with a
          // single space.
          StringJoiner stringJoiner = new StringJoiner(" ");
          String msg = String.format("Failed to update permissions for session %s for user %s on cluster %s", delegateSessionId, sessionOwner, clusterId);
          getLog().error(msg);
          stringJoiner.add(msg);
          if (result.getError().isPresent()) {
              Exception operationException = result.getError().get();
              getLog().error(operationException.getMessage());
              stringJoiner.add(operationException.getMessage());
          }
          return new EFError(RESULT_TITLE, stringJoiner.toString()).toElement();
      } else {
          String msg = String.format("Interactive Session (%s): Delegate session (%s) permissions updated successfully on cluster %s", sessionSpooler.getUri(), delegateSessionId, clusterId);
          getLog().debug(msg);
          return new EFSuccess(msg).toElement();
      }
  }

    /**
     * Encodes the string's bytes in the platform default charset as standard Base64 and returns
     * the result as a String.
     */
    String encodeBase64(String word) {
        return new String(Base64.getEncoder().encode(word.getBytes()));
    }

}
