/*
 * Exposes cluster, host, job, template and spooler operations as scriptlet methods, each of which
 * hands a newly built action and the current raldanor() value to one of two runners and returns
 * whatever that runner gives back. Methods declared to return a String go through
 * Runner.StringRunner, and methods declared to return an Element go through Runner.ElementRunner,
 * so the runner and the return type must change together. A few methods take ids, a path or an acl
 * and pass them straight into the action's constructor; the rest build their action with no
 * arguments. Service declares no fields of its own, and no method here depends on another having
 * run first.
 */
package com.raldanor.plugin.hpc.service

import com.ef.AbstractScriptlet
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.service.actions.BrowseRspoolerAction
import com.raldanor.plugin.hpc.service.actions.ClusterInfoAction
import com.raldanor.plugin.hpc.service.actions.CopyToLocalSpoolerAction
import com.raldanor.plugin.hpc.service.actions.CreateClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteClusterAction
import com.raldanor.plugin.hpc.service.actions.DeleteRemoteDataAction
import com.raldanor.plugin.hpc.service.actions.DeleteTemplateAction
import com.raldanor.plugin.hpc.service.actions.HostInfoAction
import com.raldanor.plugin.hpc.service.actions.ImportClusterAction
import com.raldanor.plugin.hpc.service.actions.ImportTemplateAction
import com.raldanor.plugin.hpc.service.actions.JobActionAction
import com.raldanor.plugin.hpc.service.actions.JobInfoAction
import com.raldanor.plugin.hpc.service.actions.ListClusterActionsAction
import com.raldanor.plugin.hpc.service.actions.ListClusterQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListClusterRulesAction
import com.raldanor.plugin.hpc.service.actions.ListClustersAction
import com.raldanor.plugin.hpc.service.actions.ListClustersToImportAction
import com.raldanor.plugin.hpc.service.actions.ListHostsAction
import com.raldanor.plugin.hpc.service.actions.ListHostsSlotsChartAction
import com.raldanor.plugin.hpc.service.actions.ListHostsStatusChartAction
import com.raldanor.plugin.hpc.service.actions.ListJobActionsAction
import com.raldanor.plugin.hpc.service.actions.ListJobsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleHostsAction
import com.raldanor.plugin.hpc.service.actions.ListRuleQueuesAction
import com.raldanor.plugin.hpc.service.actions.ListTemplateActionsAction
import com.raldanor.plugin.hpc.service.actions.ListTemplatesAction
import com.raldanor.plugin.hpc.service.actions.RefreshApplicationsAction
import com.raldanor.plugin.hpc.service.actions.RefreshJobsAction
import com.raldanor.plugin.hpc.service.actions.RenameClusterAction
import com.raldanor.plugin.hpc.service.actions.RenameTemplateAction
import com.raldanor.plugin.hpc.service.actions.RestoreClusterAction
import com.raldanor.plugin.hpc.service.actions.RunValidationScriptAction
import com.raldanor.plugin.hpc.service.actions.ShareClusterAction
import com.raldanor.plugin.hpc.service.actions.SpoolerJobsAction
import com.raldanor.plugin.hpc.service.actions.StartClusterAction
import com.raldanor.plugin.hpc.service.actions.StopClusterAction
import com.raldanor.plugin.hpc.service.actions.SubmitApplicationAction
import com.raldanor.plugin.hpc.service.actions.TemplateInfoAction
import com.raldanor.plugin.hpc.service.actions.UpdateAndGetClusterDataAction
import com.raldanor.plugin.hpc.service.actions.UpdateClusterAction
import org.w3c.dom.Element

/**
 * Scriptlet whose public methods each run one action through a runner with the current
 * raldanor() environment. Every method builds a fresh action, so no action state is shared
 * between calls or between methods.
 */
class Service(scriptletEnvironment: ScriptletEnvironment) : AbstractScriptlet(scriptletEnvironment)
{
    /**
     * The Suppress annotation only silences the unused-declaration warning and has no effect at
     * runtime; the same holds for every method below.
     */
    @Suppress("unused")
    fun submitApplication(): org.w3c.dom.Element
    {
        // The return type is written out as org.w3c.dom.Element, the same type that the imported
        // name Element refers to in the later methods.
        return Runner.ElementRunner.run(raldanor(), SubmitApplicationAction())
    }

    @Suppress("unused")
    fun listClusterRules(): String {
        // Rule listings, like the other list methods, come back as a String from StringRunner
        // rather than as a DOM element.
        return Runner.StringRunner.run(raldanor(), ListClusterRulesAction())
    }

    @Suppress("unused")
    fun listClusters(): String {
        return Runner.StringRunner.run(raldanor(), ListClustersAction())
    }

    @Suppress("unused")
    fun listHosts(): String {
        return Runner.StringRunner.run(raldanor(), ListHostsAction())
    }

    @Suppress("unused")
    fun listRuleHosts(): String {
        return Runner.StringRunner.run(raldanor(), ListRuleHostsAction())
    }

    @Suppress("unused")
    fun listQueues(): String {
        // The method is named listQueues but runs ListClusterQueuesAction; the rule-level listing
        // is the separate listRuleQueues below.
        return Runner.StringRunner.run(raldanor(), ListClusterQueuesAction())
    }

    @Suppress("unused")
    fun listRuleQueues(): String {
        return Runner.StringRunner.run(raldanor(), ListRuleQueuesAction())
    }

    @Suppress("unused")
    fun listHostsStatusChart(): String {
        // Although this feeds a chart, the result is still a String from StringRunner, the same as
        // the plain listings.
        return Runner.StringRunner.run(raldanor(), ListHostsStatusChartAction())
    }

    @Suppress("unused")
    fun listHostsSlotsChart(): String {
        return Runner.StringRunner.run(raldanor(), ListHostsSlotsChartAction())
    }

    @Suppress("unused")
    fun listJobs(): String {
        return Runner.StringRunner.run(raldanor(), ListJobsAction())
    }

    @Suppress("unused")
    fun listJobActions(): String {
        return Runner.StringRunner.run(raldanor(), ListJobActionsAction())
    }

    @Suppress("unused")
    fun listClusterActions(): String {
        return Runner.StringRunner.run(raldanor(), ListClusterActionsAction())
    }

    @Suppress("unused")
    fun listTemplateActions(): String {
        return Runner.StringRunner.run(raldanor(), ListTemplateActionsAction())
    }

    @Suppress("unused")
    fun refreshJobs(): org.w3c.dom.Element
    {
        // Unlike the list methods, refresh goes through ElementRunner, so the caller receives an
        // XML DOM element rather than text.
        return Runner.ElementRunner.run(raldanor(), RefreshJobsAction())
    }

    @Suppress("unused")
    fun refreshApplications(): org.w3c.dom.Element
    {
        return Runner.ElementRunner.run(raldanor(), RefreshApplicationsAction())
    }

    @Suppress("unused")
    fun runValidationScript(applicationId: String, scriptPath: String): org.w3c.dom.Element
    {
        // Both parameters are non-null Kotlin Strings, so a null passed from a caller outside
        // Kotlin fails at this call before the action is built. Empty strings are not checked here
        // and reach the action as given, in the order applicationId, scriptPath.
        return Runner.ElementRunner.run(raldanor(), RunValidationScriptAction(applicationId, scriptPath))
    }

    @Suppress("unused")
    fun spoolerJobs(): String {
        return Runner.StringRunner.run(raldanor(), SpoolerJobsAction())
    }

    @Suppress("unused")
    fun hostInfo(): String
    {
        return Runner.StringRunner.run(raldanor(), HostInfoAction())
    }

    @Suppress("unused")
    fun jobInfo(): String {
        return Runner.StringRunner.run(raldanor(), JobInfoAction())
    }

    @Suppress("unused")
    fun jobAction(): String
    {
        // No job id or action name is passed in; JobActionAction is built with no arguments,
        // unlike runValidationScript above.
        return Runner.StringRunner.run(raldanor(), JobActionAction())
    }

    @Suppress("unused")
    fun browseRspooler(): String
    {
        return Runner.StringRunner.run(raldanor(), BrowseRspoolerAction())
    }

    @Suppress("unused")
    fun copyToLocalSpooler(): org.w3c.dom.Element
    {
        // Copying to the local spooler returns an Element from ElementRunner, while browsing the
        // remote spooler above returns a String.
        return Runner.ElementRunner.run(raldanor(), CopyToLocalSpoolerAction())
    }

    @Suppress("unused")
    fun deleteRemoteData(): org.w3c.dom.Element
    {
        // Deleting remote data takes no arguments, so nothing identifying the data is forwarded
        // from this method.
        return Runner.ElementRunner.run(raldanor(), DeleteRemoteDataAction())
    }

    @Suppress("unused")
    fun listTemplates(): String
    {
        return Runner.StringRunner.run(raldanor(), ListTemplatesAction())
    }

    @Suppress("unused")
    fun createCluster(): org.w3c.dom.Element
    {
        return Runner.ElementRunner.run(raldanor(), CreateClusterAction())
    }

    @Suppress("unused")
    fun updateCluster(): org.w3c.dom.Element
    {
        return Runner.ElementRunner.run(raldanor(), UpdateClusterAction())
    }

    @Suppress("unused")
    fun deleteCluster(clusterId: String): org.w3c.dom.Element
    {
        // clusterId is not checked here and goes to the action unchanged; stopCluster,
        // restoreCluster and startCluster below follow the same pattern.
        return Runner.ElementRunner.run(raldanor(), DeleteClusterAction(clusterId))
    }

    @Suppress("unused")
    fun shareCluster(clusterId: String, acl: String): org.w3c.dom.Element
    {
        // The acl string is passed through as is, after clusterId; its format is left for
        // ShareClusterAction to interpret.
        return Runner.ElementRunner.run(raldanor(), ShareClusterAction(clusterId, acl))
    }

    @Suppress("unused")
    fun listClustersToImport(): String
    {
        return Runner.StringRunner.run(raldanor(), ListClustersToImportAction())
    }

    @Suppress("unused")
    fun importCluster(): Element
    {
        // Element here is the imported org.w3c.dom.Element, so this matches the fully qualified
        // return types used earlier.
        return Runner.ElementRunner.run(raldanor(), ImportClusterAction())
    }

    @Suppress("unused")
    fun stopCluster(clusterId: String): Element
    {
        return Runner.ElementRunner.run(raldanor(), StopClusterAction(clusterId))
    }

    @Suppress("unused")
    fun updateAndGetClusterState(): String
    {
        // The method name says State while the action it runs is UpdateAndGetClusterDataAction;
        // its result comes back as a String.
        return Runner.StringRunner.run(raldanor(), UpdateAndGetClusterDataAction())
    }

    @Suppress("unused")
    fun clusterInfo(): String {
        return Runner.StringRunner.run(raldanor(), ClusterInfoAction())
    }

    @Suppress("unused")
    fun restoreCluster(clusterId: String): Element {
        return Runner.ElementRunner.run(raldanor(), RestoreClusterAction(clusterId))
    }

    @Suppress("unused")
    fun startCluster(clusterId: String): Element {
        // As with stopCluster, the id is the only input, and the result is an Element from
        // ElementRunner.
        return Runner.ElementRunner.run(raldanor(), StartClusterAction(clusterId))
    }

    @Suppress("unused")
    fun renameCluster(): Element
    {
        // renameCluster takes neither an id nor a new name, unlike stopCluster and startCluster,
        // so nothing is forwarded to RenameClusterAction from here.
        return Runner.ElementRunner.run(raldanor(), RenameClusterAction())
    }

    @Suppress("unused")
    fun importTemplate(): Element
    {
        return Runner.ElementRunner.run(raldanor(), ImportTemplateAction())
    }

    @Suppress("unused")
    fun deleteTemplate(): Element
    {
        // Unlike deleteCluster, deleteTemplate takes no id, and its action is built with no
        // arguments.
        return Runner.ElementRunner.run(raldanor(), DeleteTemplateAction())
    }

    @Suppress("unused")
    fun renameTemplate(): Element
    {
        return Runner.ElementRunner.run(raldanor(), RenameTemplateAction())
    }

    @Suppress("unused")
    fun templateInfo(): String
    {
        // templateInfo, like clusterInfo and hostInfo, returns a String through StringRunner.
        return Runner.StringRunner.run(raldanor(), TemplateInfoAction())
    }
}
