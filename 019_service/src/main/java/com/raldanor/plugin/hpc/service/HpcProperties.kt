/*
 * Declares the per-request settings the service actions read, with one accessor per setting. Every
 * accessor returns a string except the two spooler accessors, which return SpoolerDetails, and the
 * two property accessors, which return whole maps.
 */
package com.raldanor.plugin.hpc.service

import com.raldanor.repository.SpoolerDetails

/** The request settings the actions read (see HpcScriptletProperties). */
interface HpcProperties {
    fun clusterId(): String
    fun ruleId(): String
    fun jobId(): String
    fun actionName(): String
    fun submitCluster(): String
    fun spoolerUri(): String
    /**
     * spooler and applicationSpooler return spooler detail objects, not URIs; spoolerUri gives the
     * URI as a string.
     */
    fun spooler(): SpoolerDetails
    fun applicationSpooler(): SpoolerDetails
    fun spoolerName(): String
    fun efRoot(): String
    fun efRootContext(): String
    fun chartWidth(): String
    fun chartHeight(): String
    fun spoolerDir(): String
    fun spoolerDirUri(): String
    fun path(): String
    fun vroot(): String
    fun queue(): String
    fun jobname(): String
    fun project(): String
    fun stdout(): String
    fun stderr(): String
    fun resource(): String
    fun host(): String
    fun submitopts(): String
    fun commandType(): String
    fun command(): String
    fun input(): String
    fun templateId(): String
    fun templateName(): String
    fun templateType(): String
    fun profileName(): String
    fun bucketArn(): String
    fun templateText(): String
    fun templateFile(): String
    fun clusterType(): String
    fun scheduler(): String
    fun region(): String
    fun ssmRoleArn(): String
    fun s3RoleArn(): String
    fun pclusterRoleArn(): String
    fun clusterName(): String
    fun userMode(): String
    fun clusterQueues(): String
    fun fileNames(): String
    fun sortBy(): String
    /**
     * properties and hpcProperties return whole maps of settings rather than one value.
     */
    fun properties(): Map<String, String>
    fun hpcProperties(): Map<String, String>
}
