/*
 * Exposes job, chart, template, cluster and cloud settings for an HPC scriptlet by reading them
 * from the scriptlet environment's properties. Most getters go through requireProperty, which
 * throws IllegalArgumentException when the key is absent. Region, profile name, bucket ARN and the
 * three role ARNs first try their own key. When that key is absent or blank, they fall back to an
 * HpcConfigOptions value resolved against envMap, a snapshot of every property taken at
 * construction. Keys under the hpc_ prefix are reached through the hpcProperty helpers, which add
 * the prefix, and through hpcProperties, which strips it.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_BUCKET_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_PROFILE_NAME
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_AWS_REGION
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_PCLUSTER_ROLE_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_S3_ROLE_ARN
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcStringConfigOptions.HPCC_SSM_ROLE_ARN
import com.raldanor.repository.SpoolerDetails
import java.util.stream.Collectors

class HpcScriptletProperties(private val raldanor: ScriptletEnvironment) : HpcProperties {

    /**
     * Every getter reads this live at call time, so a property changed after construction is seen
     * here but not by the envMap fallbacks.
     */
    private val environment = raldanor.environment

    override fun clusterId(): String = requireProperty("cluster_id")

    override fun ruleId(): String = requireProperty("rule_id")

    override fun jobId(): String = requireProperty("job_id")

    override fun actionName(): String = requireProperty("action_name")

    /**
     * The prefix is prepended to a name that already starts with an underscore, so the key looked
     * up is hpc__ef_submit_cluster, with two underscores.
     */
    override fun submitCluster(): String = requireHpcProperty("_ef_submit_cluster")

    override fun spoolerUri(): String = requireProperty("EF_SPOOLER_URI")

    /**
     * The URI comes from EF_SPOOLER_URI. A missing URI throws before getSpooler is called, and a
     * null spooler throws with the message below.
     */
    override fun spooler(): SpoolerDetails =
        requireNotNull(raldanor.getSpooler(spoolerUri())) { "spooler must not be null" }

    override fun applicationSpooler(): SpoolerDetails =
        requireNotNull(raldanor.getSpooler(requireProperty("application_spooler_uri"))) { "application spooler must not be null" }

    /**
     * The default argument is evaluated eagerly, so spooler() runs even when hpc_EF_SPOOLER_NAME
     * is set. That means EF_SPOOLER_URI must resolve to a spooler, or this throws.
     */
    override fun spoolerName(): String = hpcProperty("EF_SPOOLER_NAME", spooler().path)

    override fun efRoot(): String = requireProperty("EF_ROOT")

    override fun efRootContext(): String = requireProperty("EF_ROOT_CONTEXT")

    override fun chartWidth(): String = requireProperty("width")

    override fun chartHeight(): String = requireProperty("height")

    override fun spoolerDir(): String = requireProperty("hpc_spoolerdir")

    override fun spoolerDirUri(): String = "spooler://${spoolerDir()}"

    override fun path(): String = requireProperty("hpc_path")

    override fun vroot(): String = requireProperty("hpc_vroot")

    override fun queue(): String = requireProperty("queue")

    override fun jobname(): String = requireProperty("jobname")

    override fun project(): String = requireProperty("project")

    override fun stdout(): String = requireProperty("stdout")

    override fun stderr(): String = requireProperty("stderr")

    override fun resource(): String = requireProperty("resource")

    override fun host(): String = requireProperty("host")

    override fun submitopts(): String = requireProperty("submitopts")

    override fun commandType(): String = requireProperty("command_type")

    override fun command(): String = requireProperty("command")

    override fun input(): String = requireProperty("input")

    override fun templateId(): String = requireProperty("template_id")

    override fun templateName(): String = requireProperty("template_name")

    /**
     * The default applies only when the key is absent; a present but empty value is returned as
     * empty, unlike the ifBlank fallbacks below.
     */
    override fun templateType(): String = property("template_type", "ParallelCluster3")

    override fun profileName(): String {
        // ifBlank treats both "" and whitespace such as "  " as missing, so either selects the
        // config option value computed from the envMap snapshot.
        val arg = property("profile_name", "").ifBlank { HPCC_AWS_PROFILE_NAME.value(envMap()) }
        return arg
    }

    override fun bucketArn(): String {
        val arg = property("bucket_arn", "").ifBlank { HPCC_AWS_BUCKET_ARN.value(envMap()) }
        return arg
    }

    override fun templateText(): String = requireProperty("template_text")

    override fun templateFile(): String = requireProperty("template_file")

    override fun clusterType(): String = requireProperty("cluster_type")

    override fun scheduler(): String = requireProperty("scheduler")

    /**
     * Same absent-or-blank fallback as profileName, here to the region option; the ARN getters
     * below follow the identical pattern with their own options.
     */
    override fun region(): String {
        val arg = property("region", "").ifBlank { HPCC_AWS_REGION.value(envMap()) }
        return arg
    }

    override fun ssmRoleArn(): String {
        val arg = property("ssm_role_arn", "").ifBlank { HPCC_SSM_ROLE_ARN.value(envMap()) }
        return arg
    }

    override fun s3RoleArn(): String {
        val arg = property("s3_role_arn", "").ifBlank { HPCC_S3_ROLE_ARN.value(envMap()) }
        return arg
    }

    override fun pclusterRoleArn(): String {
        val arg = property("pcluster_role_arn", "").ifBlank { HPCC_PCLUSTER_ROLE_ARN.value(envMap()) }
        return arg
    }

    override fun clusterName(): String = requireProperty("cluster_name")

    override fun userMode(): String = requireProperty("user_mode")

    override fun clusterQueues(): String = requireProperty("cluster_queues")

    override fun fileNames(): String = requireProperty("file_names")

    override fun sortBy(): String = requireProperty("sort_by")

    /**
     * Each name from stringPropertyNames is mapped to its current value; names are unique, so
     * toMap meets no duplicate keys.
     */
    override fun properties(): Map<String, String> = environment.stringPropertyNames().stream()
        .collect(Collectors.toMap<String, String, String>({ it }, { environment.getProperty(it) }))

    // hpc_ prefixed properties, keyed without the prefix
    override fun hpcProperties(): Map<String, String> = environment.stringPropertyNames().stream()
        .filter { it.startsWith(HPC_OPTION_PREFIX) }
        .collect(Collectors.toMap<String, String, String>({ it.removePrefix(HPC_OPTION_PREFIX) }, { environment.getProperty(it) }))

    /**
     * The error message names the full prefixed key, for example "hpc__ef_submit_cluster property
     * should not be null".
     */
    private fun requireHpcProperty(propertyName: String): String =
        requireNotNull(hpcProperty(propertyName)) { "$HPC_OPTION_PREFIX$propertyName property should not be null" }

    private fun hpcProperty(propertyName: String): String? = environment.getProperty("$HPC_OPTION_PREFIX$propertyName")

    private fun hpcProperty(propertyName: String, defaultValue: String): String =
        environment.getProperty("$HPC_OPTION_PREFIX$propertyName", defaultValue)

    /**
     * Builds the default message "<name> should not be null" and delegates to the two-argument
     * form.
     */
    private fun requireProperty(propertyName: String): String =
        requireProperty(propertyName, "$propertyName should not be null")

    /**
     * Only null fails here; an empty string passes through as a valid value.
     */
    private fun requireProperty(propertyName: String, errorMessage: String): String =
        requireNotNull(environment.getProperty(propertyName)) { errorMessage }

    private fun property(propertyName: String, defaultValue: String): String =
        environment.getProperty(propertyName, defaultValue)

    private fun property(propertyName: String): String? = environment.getProperty(propertyName)

    /**
     * This must stay below the environment declaration, because initializers run top to bottom. It
     * is filled once per instance, so the fallback getters see the properties as they were when
     * this object was built.
     */
    private val envMap = environment.stringPropertyNames().associateWith { environment.getProperty(it) }

    private fun envMap() = envMap

    companion object {
        /**
         * Shared by the hpcProperty lookups, which prepend it, and by hpcProperties, which filters
         * on it and strips it.
         */
        const val HPC_OPTION_PREFIX = "hpc_"
    }
}
