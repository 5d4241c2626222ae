/*
 * Registers an existing cluster with the environment's cluster manager and returns a success
 * element. The identity, scheduler, user mode and connection values all come from HpcEnvironment
 * and are passed in one call.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import java.util.Locale
import org.w3c.dom.Element

class ImportClusterAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        val clusterManager = env.clusterManager()

        clusterManager.importCluster(
            env.clusterId(),
            env.clusterName(),
            env.clusterType(),
            env.scheduler().uppercase(Locale.getDefault()),
            env.userMode(),
            mapOf(
                "profileName" to env.profileName(),
                "region" to env.region(),
                "ssmRoleArn" to env.ssmRoleArn(),
                "bucketArn" to env.bucketArn(),
                "s3RoleArn" to env.s3RoleArn(),
                "pclusterRoleArn" to env.pclusterRoleArn()
            )
        )

        return success("Cluster successfully imported.")
    }
}
