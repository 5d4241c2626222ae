/*
 * Builds one QueueData per line containing ",PartitionState=", taking the name and status from
 * that line and job counts from other lines naming the same partition. Lines that do not split
 * into exactly two comma parts, each with exactly one "=", are logged and skipped.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.QueueData
import org.apache.avalon.framework.logger.Logger

class QueuesInfoParser(private val log: Logger) {

    /**
     * Build a queue data list from the partition and job lines of the given command result.
     * Malformed partition state lines are logged and skipped.
     */
    fun parse(result: String, clusterId: String): List<QueueData> {
        val queues = mutableListOf<QueueData>()
        result.lines().filter { it.contains(",PartitionState=") }.forEach {
            val infos = it.split(",")
            // For example "PartitionName=a,PartitionState=UP" gives two parts; any extra comma in
            // the line rejects it.
            if (infos.size != 2) {
                log.error("Malformed state line : $it")
                return@forEach
            }
            val nameInfos = infos.first().split("=")
            if (nameInfos.size != 2) {
                log.error("Malformed name information in line : $it")
                return@forEach
            }
            val stateInfos = infos.last().split("=")
            if (stateInfos.size != 2) {
                log.error("Malformed state information for partition ${nameInfos.last()} in line: $it")
                return@forEach
            }
            // The trailing comma keeps partition "gpu" from also matching lines for "gpu2".
            val linesForPartition = result.lines().filter {
                it.contains("PartitionName=${nameInfos.last()},")
            }

            // Each count is an independent substring test, so a line with "JobState=RUNNING" adds
            // one to both totalJobs and jobRunning.
            queues += QueueData(
                name = nameInfos.last(),
                clusterId = clusterId,
                status = stateInfos.last(),
                totalJobs = linesForPartition.filter { it.contains("JobState") }.size,
                jobRunning = linesForPartition.filter { it.contains("RUNNING") }.size,
                jobPending = linesForPartition.filter { it.contains("PENDING") }.size,
                jobSuspended = linesForPartition.filter { it.contains("SUSPENDED") }.size
            )
        }
        return queues
    }
}
