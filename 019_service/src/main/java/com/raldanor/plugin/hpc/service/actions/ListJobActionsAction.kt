package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.JobAction
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.plugin.hpc.service.Utils

import javax.xml.bind.annotation.XmlAttribute
import javax.xml.bind.annotation.XmlElement
import javax.xml.bind.annotation.XmlRootElement
import javax.xml.bind.annotation.XmlType
import javax.xml.bind.annotation.XmlValue

/**
 * Sends the list of actions for one job to the view layer.
 */
class ListJobActionsAction : Action<String> {

    /**
     * The result is an empty string when no cluster id can be found or the manager reports no
     * actions.
     */
    override fun execute(env: HpcEnvironment): String {

        val jobId = env.jobId()
        // ifBlank treats an empty or whitespace-only cluster id as missing and falls back to
        // retrieveFirstClusterId on the environment's storage; the null check below covers a
        // missing fallback result.
        val clusterIdFromStorage = with(env.clusterId()) { ifBlank { retrieveFirstClusterId(env.storage()) } }

        val actionItems = with(clusterIdFromStorage) {
            when {
                // With no cluster id the cluster manager is never queried.
                this != null -> actionItems(env, this, jobId)
                else -> emptyList()
            }
        }

        // Items are joined with no separator and no enclosing root element, so two actions yield
        // two adjacent item-action elements.
        return joinToString(actionItems)
    }

    private fun joinToString(actionItems: List<JobActionItem>) =
            actionItems.joinToString("") { it.marshalToXml() }

    private fun actionItems(env: HpcEnvironment, clusterId: String, jobId: String) =
            with(env.clusterManager()) {
                when {
                    jobId.startsWith("app://") ->
                        listApplicationActions(jobId.removePrefix("app://"))
                                .map { actionRenderer(it).render(clusterId, jobId, env.efRootContext()) }
                    else ->
                        listJobActions(clusterId, jobId)
                                .map { actionRenderer(it).render(clusterId, jobId, env.efRootContext()) }
                }
            }

    /**
     * valueOf throws IllegalArgumentException for any name that is not a constant of
     * ActionRenderer, so a JobAction's name must match a constant exactly, e.g. VIEW_DETAILS.
     */
    private fun actionRenderer(jobAction: JobAction) = ActionRenderer.valueOf(jobAction.name)

    /**
     * Marshals as an element whose text is value and whose id attribute is copied from
     * attributeId.
     */
    data class EfActionParam(@XmlValue private val value: String,
                             private val attributeId: String) {
        @XmlAttribute
        private val id = attributeId
    }

    /**
     * Represents one job action to be used on the View layer.
     */
    @XmlRootElement(name = "item-action",
            namespace = "http://www.raldanor.com/2000/RaldaNor")
    /**
     * The class has no no-arg constructor, so JAXB is pointed at createInstanceJAXB instead. That
     * factory throws NotImplementedError, so only marshalling of this type works.
     */
    @XmlType(factoryMethod = "createInstanceJAXB")
    class JobActionItem(
            @field:XmlAttribute private val id: String,

            @field:XmlAttribute private val icon: String,

            @field:XmlElement(namespace = "http://www.raldanor.com/2000/RaldaNor")
            private val name: String,

            @field:XmlElement(name = "open", namespace = "http://www.raldanor.com/2009/efactions")
            private val efOpenAction: EfOpenAction?,

            @field:XmlElement(name = "invoke-service", namespace = "http://www.raldanor.com/2009/efactions")
            private val efServiceAction: EfServiceAction?,

            @field:XmlElement(name = "invoke-javascript", namespace = "http://www.raldanor.com/2009/efactions")
            private val javascriptAction: String?
    ) {
        /**
         * All three parameters marshal as elements named "param" and are told apart by their id
         * attributes: cluster_id, job_id and action_name.
         */
        data class EfServiceAction(
                @field:XmlAttribute val sdf: String,
                @field:XmlAttribute val uri: String,
                @field:XmlAttribute val confirmation: String,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val clusterId: EfActionParam,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val jobId: EfActionParam,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val actionName: EfActionParam)

        /**
         * As in EfServiceAction, the three "param" elements are distinguished by their id
         * attributes: jobid, grid and cluster.
         */
        data class EfOpenAction(
                @field:XmlAttribute val uri: String,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val jobId: EfActionParam,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val grid: EfActionParam,
                @field:XmlElement(name = "param",
                        namespace = "http://www.raldanor.com/2009/efactions") val clusterId: EfActionParam)

        /**
         * Produces the XML text for one item, which execute concatenates with the others.
         */
        fun marshalToXml() = Utils.marshalToXml(this)

        companion object {
            @JvmStatic
            @Suppress("unused")
            private fun createInstanceJAXB(): JobActionItem = TODO("implement it if you need unmarshalling")
        }
    }

    /**
     * Constructor defaults give every constant except VIEW_DETAILS the URI
     * "//grid.hpc.job.actions/job.action" and an empty confirmation. Where no display name is set,
     * the name is the capitalized id, e.g. HOLD becomes "Hold".
     */
    enum class ActionRenderer(private val id: String,
                              private val iconPrefix: (efRootContext: String) -> String = { ActionRendererIconPath(it) },
                              private val icon: String,
                              private val actionName: String = id.capitalize(),
                              private val sdf: (efRootContext: String, service: String) -> String =
                                      { a, b -> ActionRendererGridPath(a, b) },
                              private val uriPrefix: String = "//grid.hpc.job.actions",
                              private val uri: String = "job.action",
                              private val confirmation: String = "",
                              private val javascriptActionParameters: (params: List<String>) -> String =
                                      { ActionRendererParameterList(it) },
                              private val javascriptAction: String? = null,
                              private val isUriToOpen: Boolean = false) {
        // KILL is the only constant with a confirmation text, which is passed into its service
        // action.
        KILL("kill",
                icon = "cross-circle.png",
                confirmation = "Do you really want to kill the selected job?"),

        HOLD("hold",
                icon = "control-pause.png"),

        OUTPUT("output",
                icon = "monitor.png",
                actionName = "Display Output",
                javascriptAction = "hyHpc.getActionDialog"),

        RELEASE("release",
                icon = "control.png"),

        HISTORY("history",
                icon = "clock-history.png",
                actionName = "Display History",
                javascriptAction = "hyHpc.getActionDialog"),

        VIEW_DETAILS("details",
                icon = "application-detail.png",
                actionName = "View Details",
                uriPrefix = "//com.raldanor.grid",
                uri = "job.info",
                isUriToOpen = true),

        NO_ACTION("no_action",
                icon = "",
                actionName = "No Action");

        // The icon path is the context-dependent prefix followed by the file name, e.g. KILL gives
        // ActionRendererIconPath(root) + "/cross-circle.png". For OUTPUT and HISTORY the
        // JavaScript call is the function name with ActionRendererParameterList applied to
        // clusterId, jobId and the action id appended, e.g. "output".
        fun render(clusterId: String, jobId: String, efRootContext: String) = JobActionItem(
                id = id,
                icon = "${iconPrefix(efRootContext)}/$icon",
                name = actionName,
                efOpenAction = when {
                    // For VIEW_DETAILS the uri is "//com.raldanor.grid/job.info", with grid
                    // fixed to "hpc".
                    isUriToOpen -> JobActionItem.EfOpenAction(
                            uri = "$uriPrefix/$uri",
                            jobId = EfActionParam(jobId, "jobid"),
                            grid = EfActionParam("hpc", "grid"),
                            clusterId = EfActionParam(clusterId, "cluster")
                    )
                    else -> null
                },
                efServiceAction = when {
                    // A service invocation is built only for constants with no JavaScript call and
                    // no URI to open, which here means KILL, HOLD and RELEASE. NO_ACTION is
                    // excluded by comparing ids, so it renders with no action at all.
                    javascriptAction == null && !isUriToOpen && this.id != NO_ACTION.id -> JobActionItem.EfServiceAction(
                            sdf = sdf(efRootContext, "job"),
                            uri = "$uriPrefix/$uri",
                            confirmation = confirmation,
                            clusterId = EfActionParam(clusterId, "cluster_id"),
                            jobId = EfActionParam(jobId, "job_id"),
                            actionName = EfActionParam(id, "action_name")
                    )
                    else -> null
                },
                javascriptAction = javascriptAction?.let { it + "${javascriptActionParameters(listOf(clusterId, jobId, id))}" }
        )
    }
}
