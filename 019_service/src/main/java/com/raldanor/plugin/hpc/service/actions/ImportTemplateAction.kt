/*
 * Creates a cluster template from environment values and stores it through the cluster manager,
 * then returns a success element. The configuration text comes either from a file in the spooler
 * directory or from inline text, and each call assigns a new random id.
 */
package com.raldanor.plugin.hpc.service.actions

import com.raldanor.plugin.hpc.common.model.TemplateData
import com.raldanor.plugin.hpc.service.Action
import com.raldanor.plugin.hpc.service.HpcEnvironment
import com.raldanor.util.FileSystem
import java.util.UUID
import org.w3c.dom.Element

class ImportTemplateAction : Action<Element> {
    override fun execute(env: HpcEnvironment): Element {
        val clusterManager = env.clusterManager()

        clusterManager.addClusterTemplate(
            TemplateData(
                id = UUID.randomUUID().toString(),
                name = env.templateName(),
                options = mapOf(
                    "type" to env.templateType(),
                    "profileName" to env.profileName(),
                    "bucketArn" to env.bucketArn(),
                    "region" to env.region(),
                    "ssmRoleArn" to env.ssmRoleArn(),
                    "s3RoleArn" to env.s3RoleArn(),
                    "pclusterRoleArn" to env.pclusterRoleArn(),
                    "config" to if (env.templateFile().isNotBlank()) {
                        // Runs only when the file name has a non-whitespace character, and reads
                        // that file relative to the spooler path.
                        fileSystem().readText(env.spooler().getPath(), env.templateFile())
                    } else {
                        // Used when the file name is empty or only whitespace.
                        env.templateText()
                    }
                )

            )
        )

        return success("Cluster configuration successfully registered.")
    }

    /**
     * Returns the FileSystem object itself, so each read goes through that single object.
     */
    private fun fileSystem() = FileSystem
}
