/*
 * Holds a parsed ParallelCluster template: its identifiers, role ARNs, raw config text and parsed
 * config, exposed through the ClusterTemplate interface.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.common.model.ClusterTemplate
import com.raldanor.plugin.hpc.common.model.TemplateInfo

data class ParallelClusterTemplate (
        val id: String,
        val name: String,
        val profileName: String,
        val bucketArn: String,
        val rawConfig: String,
        val ssmRoleArn: String,
        val s3RoleArn: String,
        val pclusterRoleArn: String,
        val config: ParallelClusterConfig
) : ClusterTemplate {
    override val templateInfo = TemplateInfo(id, name, config.queues)
    /**
     * The backend key comes from the scheduler enum's name, so SLURM gives "pc_slurm".
     */
    override val backend = "pc_" + config.scheduler.name.lowercase()
}
