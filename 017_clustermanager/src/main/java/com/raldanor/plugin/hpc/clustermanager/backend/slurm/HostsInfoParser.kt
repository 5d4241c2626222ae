/*
 * Turns text that lists Slurm nodes, one node per line as space-separated Key=Value pairs, into
 * HostData records. Each line containing NodeName becomes a field map, from which CPU counts, a
 * status mapped from the Slurm state and a fixed list of four resources are read. Missing or
 * non-numeric numbers fall back to 0 and missing text to "-" or "0", so absent keys give defaults.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.model.HostData
import com.raldanor.plugin.hpc.common.model.HostResource
import com.raldanor.plugin.hpc.common.model.HostStatus
import com.raldanor.plugin.hpc.common.model.HostUsage
import org.apache.avalon.framework.logger.Logger

class HostsInfoParser(private val log: Logger) {

    /**
     * States are matched exactly and case-sensitively; the four sets share no entry, so the check
     * order in convertSlurmState does not change the result.
     */
    companion object {
        @JvmStatic
        private val OK_SLURM_STATES = setOf("IDLE", "MIXED", "IDLE+CLOUD", "MIXED#+CLOUD", "MIXED+CLOUD", "MIXED+CLOUD+POWER")
        @JvmStatic
        private val CLOSED_SLURM_STATES = setOf("MAINT", "RESERVED", "IDLE+DRAIN")
        @JvmStatic
        private val BUSY_SLURM_STATES = setOf("ALLOCATED", "ALLOCATED+", "COMPLETING", "ALLOCATED+CLOUD", "ALLOCATED#+CLOUD")
        @JvmStatic
        private val REGISTERED_SLURM_STATES = setOf("IDLE+CLOUD+POWER", "IDLE#+CLOUD", "IDLE+CLOUD+POWERING_DOWN", "IDLE+CLOUD+POWERED_DOWN")
    }

    /**
     * Lines without NodeName, such as blank lines, are skipped, and empty input gives an empty
     * list. Both cpus and cpuTotal are read from CPUTot.
     */
    fun parse(result: String, clusterId: String): List<HostData> {
        val hostsInfo = arrayListOf<HostData>()
        result.lines()
            .filter { it.contains("NodeName") }
            .forEach { line ->
                val fields = this.parseFields(line)
                val name = fields.getOrDefault("NodeName", "-")
                val cpus = fields.getOrDefault("CPUTot", "0").toIntOrNull() ?: 0
                val status = hostStatusFromSlurmState(fields.getOrDefault("State", "-"))
                val resources = this.hostResources(fields)
                val cpuTotal = fields.getOrDefault("CPUTot", "0").toIntOrNull() ?: 0
                val cpuAlloc = fields.getOrDefault("CPUAlloc", "0").toIntOrNull() ?: 0
                val hostData = HostData(name, clusterId, cpus, status, resources, cpuTotal, HostUsage(cpuAlloc))
                hostsInfo.add(hostData)
            }
        return hostsInfo
    }

    /**
     * Always returns four entries in this order: features, tmp, mem, r1m.
     */
    private fun hostResources(fields: HashMap<String, String>): List<HostResource> {
        val resources = arrayListOf<HostResource>()
        resources.add(this.parseFeatures(fields))
        resources.add(this.parseTempMemory(fields))
        resources.add(this.parseMemory(fields))
        resources.add(this.parseCpuLoad(fields))
        return resources
    }

    private fun parseFeatures(fields: HashMap<String, String>): HostResource {
        // Features is used when present; ActiveFeatures only when Features is absent.
        val features = fields.getOrDefault("Features", fields .getOrDefault("ActiveFeatures", "-"))
        return HostResource("Features", features)
    }

    private fun parseTempMemory(fields: HashMap<String, String>): HostResource {
        return HostResource("tmp", fields.getOrDefault("TmpDisk", "0"))
    }

    private fun parseMemory(fields: HashMap<String, String>): HostResource {
        val realMemory = fields.getOrDefault("RealMemory", "0").toIntOrNull() ?: 0
        val allocatedMemory = fields.getOrDefault("AllocMem", "0").toIntOrNull() ?: 0
        // Available memory is RealMemory minus AllocMem, e.g. 4096 and 1024 give "3072"; max is
        // RealMemory in bytes, so 4096 gives "4294967296".
        val availableMemory = (realMemory - allocatedMemory).toString()
        // RealMemory is in MB; multiply as Long so large nodes don't overflow
        val maxMemory = (realMemory.toLong() * 1048576).toString()
        return HostResource("mem", availableMemory, mapOf("max" to maxMemory))
    }

    private fun parseCpuLoad(fields: HashMap<String, String>): HostResource {
        return HostResource("r1m", fields.getOrDefault("CPULoad","0"))
    }

    private fun hostStatusFromSlurmState(slurmState: String): HostStatus {
        val convertedStatus = this.convertSlurmState(slurmState)
        // The mapped status fills the first three slots and the raw Slurm state is kept as the
        // fourth.
        return HostStatus(convertedStatus, convertedStatus, convertedStatus, slurmState)
    }

    /**
     * Any state in no set, such as DOWN or an unlisted combination, becomes "unavailable"; e.g.
     * "IDLE+CLOUD+POWERED_DOWN" gives "registered" while "IDLE+CLOUD" gives "ok".
     */
    private fun convertSlurmState(slurmState: String): String {
        return when {
            OK_SLURM_STATES.contains(slurmState) -> "ok"
            CLOSED_SLURM_STATES.contains(slurmState) -> "closed"
            BUSY_SLURM_STATES.contains(slurmState) -> "busy"
            REGISTERED_SLURM_STATES.contains(slurmState) -> "registered"
            else -> "unavailable"
        }
    }

    /**
     * Splitting on single spaces yields empty tokens for repeated spaces, and those drop out with
     * all other tokens lacking "=". For "NodeName=n1 CPUTot=4" the map is {NodeName=n1, CPUTot=4};
     * a later duplicate key overwrites an earlier one.
     */
    private fun parseFields(line: String): HashMap<String, String> {
        val fields = HashMap<String, String>()
        line.split(" ")
            .filter { it.contains("=") }
            .forEach { item ->
                val field = item.split("=")
                val key = field[0].trim()
                val value = field[1].trim()
                fields[key] = value
            }
        return fields
    }

}
