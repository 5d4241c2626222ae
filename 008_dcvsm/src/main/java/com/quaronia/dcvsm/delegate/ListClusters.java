/*
 * Lists each cluster id configured in DCVSM_CLUSTER_IDS as an XML string of ia:cluster elements,
 * all of type dcvsm, under one ia:list-clusters root.
 */
package com.quaronia.dcvsm.delegate;

import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.quaronia.dcvsm.AbstractSMScriptlet;

import java.util.Arrays;
import java.util.List;

public class ListClusters extends AbstractSMScriptlet {

    public ListClusters(ScriptletEnvironment scriptletEnvironment) throws EFErrorException {
        super(scriptletEnvironment);
    }

    @Override
    public final String run() throws EFErrorException {
        getLog().debug("Executing list.clusters for dcvsm delegate");
        String confClusterIds = getProperty("DCVSM_CLUSTER_IDS");
        // Splitting on a bare comma keeps any surrounding spaces, so "c1, c2" yields the ids "c1"
        // and " c2". The XML is then assembled by plain string concatenation.
        String[] clusters = confClusterIds.split(",");
        List<String> clusterList = Arrays.asList(clusters);
        String result = "<ia:list-clusters xmlns:ia=\"http://www.raldanor.com/2012/Interactive\">";
        for (String clusterId : clusterList) {
            // The cluster id doubles as its display name
            String clusterName = clusterId;
            result += String.format("  <ia:cluster type=\"dcvsm\" id=\"%s\" name=\"%s\" />", clusterId, clusterName);
        }
        result += "</ia:list-clusters>";
        return result;
    }

}
