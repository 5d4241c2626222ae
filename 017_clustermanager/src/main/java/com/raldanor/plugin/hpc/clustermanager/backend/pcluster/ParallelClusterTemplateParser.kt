/*
 * Turns template data whose "type" option names a ParallelCluster version into a
 * ParallelClusterTemplate. accept only checks the type prefix, while parse requires an exact
 * TemplateVersion name and hands off to that version. The version collects the option fields and
 * parses the raw config. Version 2 reads INI-style key = value lines and takes the region from the
 * config itself. Version 3 loads YAML and takes the region from the "region" option, which is
 * passed in as aws_region_name. Both versions accept only the slurm scheduler and produce the
 * region, scheduler and queue names.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.TemplateParser
import com.raldanor.plugin.hpc.common.model.TemplateData
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

object ParallelClusterTemplateParser: TemplateParser<ParallelClusterTemplate> {
    override fun accept(data: TemplateData): Boolean {
        val rawType = data.options["type"]
        // A missing type yields false, and a value such as "ParallelCluster9" passes this check
        // but fails in parse.
        return rawType?.startsWith("ParallelCluster") ?: false
    }

    override fun parse(data: TemplateData): ParallelClusterTemplate {
        val rawType = data.options.requireParameter("type")
        // The type is checked against the enum names first, so an unknown type raises a
        // descriptive IllegalArgumentException instead of valueOf's own exception.
        if (rawType !in TemplateVersion.values().map { it.name }) {
            throw IllegalArgumentException("Unknown ParallelCluster version $rawType")
        }
        val type = TemplateVersion.valueOf(rawType)
        return type.parse(data)
    }

    enum class TemplateVersion {
        ParallelCluster2 {
            override fun parseConfig(config: String, options: Map<String, String>): ParallelClusterConfig {
                // key = value lines of the INI-style configuration
                val regex = "^(\\w+)\\s*=\\s*(.*[^\\s])\\s*$".toRegex()
                // Group 2 ends at the last non-space character, so "scheduler = slurm  " maps
                // scheduler to slurm. Lines that do not match, such as section headers, are
                // dropped, and a repeated key keeps its last value.
                val params = config.lines()
                    .filter(regex::matches)
                    .associate {
                        val result = regex.find(it)!!
                        result.groupValues[1] to result.groupValues[2]
                    }
                val awsRegion = params.requireParameter("aws_region_name")
                val scheduler = params.requireParameter("scheduler")
                when (scheduler) {
                    "slurm" -> {
                        val sched = Scheduler.SLURM
                        // A queue_settings value of "a, b" gives [a, b], and an absent key gives
                        // an empty list.
                        val queues = params["queue_settings"]?.let { it.split("\\s*,\\s*".toRegex()) } ?: listOf()
                        return ParallelClusterConfig(awsRegion, sched, queues)
                    }
                    else -> {
                        throw Exception("Unknown scheduler <<$scheduler>>")
                    }
                }

            }
        },
        ParallelCluster3 {
            override fun parseConfig(config: String, options: Map<String, String>): ParallelClusterConfig {
                val configMap = Yaml(SafeConstructor(LoaderOptions())).load<Any>(config) as Map<String, *>
                val scheduling = configMap.requireParameter("Scheduling")
                val schedulerName: String =
                    (scheduling as Map<String, String>).requireParameter("Scheduler")
                val awsRegion = options.requireParameter("aws_region_name")
                when (schedulerName) {
                    "slurm" -> {
                        val sched = Scheduler.SLURM
                        // The queue list key is built from the scheduler name, so slurm reads
                        // SlurmQueues, and each queue contributes its Name entry.
                        val queues = (scheduling as Map<String, *>).requireParameter("${schedulerName.capitalize()}Queues") as ArrayList<Map<String, String>>
                        return ParallelClusterConfig(awsRegion, sched, queues.map { it["Name"] } as List<String>)
                    }
                    else -> {
                        throw Exception("Unknown scheduler <<$schedulerName>>")
                    }
                }
            }
        };

        abstract fun parseConfig(config: String, options: Map<String, String> = emptyMap()): ParallelClusterConfig

        fun parse(data: TemplateData): ParallelClusterTemplate {
            val rawConfig = data.options.requireParameter("config")
            val additionalQueueParams: Map<String, String> = when(this) {
                ParallelCluster2 -> emptyMap()
                ParallelCluster3 -> mapOf("aws_region_name" to data.options.requireParameter("region"))
            }
            return ParallelClusterTemplate(
                id = data.id,
                name = data.name,
                profileName = data.options.requireParameter("profileName"),
                bucketArn = data.options.requireParameter("bucketArn"),
                rawConfig = rawConfig,
                ssmRoleArn = data.options.requireParameter("ssmRoleArn"),
                s3RoleArn = data.options.requireParameter("s3RoleArn"),
                pclusterRoleArn = data.options.requireParameter("pclusterRoleArn"),
                config = parseConfig(rawConfig, additionalQueueParams)
            )
        }
    }
}
