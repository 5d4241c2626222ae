/*
 * Answers a list-all-sessions request for one cluster. The requested cluster is first checked
 * against the configured DCVSM_CLUSTER_IDS. The sessions fetched through DCVSMIaMLAdapter are then
 * wrapped as a delegate-session-list JAXB element and marshalled into the DOM Document that run
 * returns. Any failure reaches the caller as an EFErrorException.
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

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ListAllSessions extends AbstractSMScriptlet {

    public ListAllSessions(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final Node run() throws EFErrorException {
        String cluster = getRequiredProperty("cluster");
        String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
        getLog().debug(String.format("Requested list.all.sessions for dcvsm delegate with cluster (%s)", cluster));
        // Validation sits outside the try block, so this detailed message reaches the caller
        // intact rather than being replaced by the generic one below.
        if (!Utils.isValidCluster(confClusterIds, cluster)) {
            String detailedMessage = String.format("Cluster (%s) is invalid! Valid clusters are: %s. Check dcvsm.efconf", cluster, confClusterIds);
            getLog().error(detailedMessage);
            throw new EFErrorException("DCV Session Manager Plugin Error", String.format("Error getting session list. %s", detailedMessage));
        }

        try {
            getLog().debug(String.format("Executing list.all.sessions for dcvsm delegate with cluster (%s)", cluster));
            // A new adapter is built from the scriptlet's raldanor() handle on every run; this
            // class keeps nothing between calls.
            DCVSMIaMLAdapter adapter = new DCVSMIaMLAdapter(raldanor());
            DelegateSessionListType delegateSessions = adapter.getAllDelegateSessions(cluster);
            JAXBElement<DelegateSessionListType> jaxbElement = new ObjectFactory().createDelegateSessionList(delegateSessions);
            Document result = IaMLMarshaller.jaxbElementToDocument(jaxbElement);
            getLog().debug(String.format("Executed list.all.sessions for dcvsm delegate with cluster (%s)", cluster));
            return result;
        } catch (Exception e) {
            String msg = "Error getting session list.";
            getLog().error(msg, e);
            throw new EFErrorException("DCV Session Manager Plugin Error", msg);
        }
    }

}
