/*
 * Returns the details of one delegate session on a configured cluster as a marshalled
 * delegate-session-list Document. It follows the same validate, fetch, wrap and marshal path as
 * the list-all-sessions scriptlet, narrowed by the required delegateSessionId property.
 */
package com.quaronia.dcvsm.delegate;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;
import com.quaronia.dcvsm.Utils;
import com.quaronia.dcvsm.delegate.iaml.DCVSMIaMLAdapter;
import com.quaronia.dcvsm.delegate.iaml.IaMLMarshaller;
import com.quaronia.dcvsm.delegate.iaml.classes.DelegateSessionListType;
import com.quaronia.dcvsm.delegate.iaml.classes.ObjectFactory;

import javax.xml.bind.JAXBElement;

import org.w3c.dom.Node;

public class SessionInfo extends AbstractSMScriptlet {
  
  public SessionInfo(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
    super(scriptletEnvironment);
  }

  @Override
  public final Node run() throws EFErrorException {
    String clusterId = getRequiredProperty("cluster");
    String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
    getLog().debug(String.format("Requesting SessionInfo for dcvsm delegate with cluster (%s)", clusterId));
    // The cluster is validated before delegateSessionId is read, so a bad cluster is reported
    // before any complaint about a missing session id.
    if (!Utils.isValidCluster(confClusterIds, clusterId)) {
      String detailedMessage = String.format("cluster (%s) is invalid! Valid clusters are: %s. Check dcvsm.efconf", clusterId, confClusterIds);
      getLog().error(detailedMessage);
      String msg = String.format("Error getting session list. %s", detailedMessage);
      throw new EFErrorException("DCV Session Manager Plugin Error", msg);
    }
    String delegateSessionId = getRequiredProperty("delegateSessionId");
    getLog().debug(String.format("Executing session.info for Delegate session (%s) ", delegateSessionId));
    
    try {
      DCVSMIaMLAdapter adapter = new DCVSMIaMLAdapter(raldanor());
      // The adapter returns the same list type used for all sessions, so this reply shares the
      // delegate-session-list element.
      DelegateSessionListType delegateSessions = adapter.getDelegateSessionInfo(delegateSessionId, clusterId);
      JAXBElement<DelegateSessionListType> jaxbElement = new ObjectFactory().createDelegateSessionList(delegateSessions);
      getLog().debug(String.format("session.info for Delegate session (%s) executed correctly", delegateSessionId));
      return IaMLMarshaller.jaxbElementToDocument(jaxbElement);
    } catch (Exception e) {
      String msg = String.format("Error getting session Info for session (%s). %s", delegateSessionId, e.getMessage());
      getLog().error(msg, e);
      throw new EFErrorException("DCV Session Manager Plugin Error", msg);
    }
  }
}
