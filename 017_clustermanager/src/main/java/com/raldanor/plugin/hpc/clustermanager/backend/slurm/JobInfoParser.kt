/*
 * Turns Slurm job listing text into SubmittedJobData records. parseMultiple splits the output into
 * lines and hands each non-empty one to parse. parse reads whitespace-separated key=value tokens
 * keyed by single letters and copies fields out of the resulting map. It converts timestamps
 * through parseDate and maps the state code and reason through SlurmState.jobStatus into a
 * JobStatus built from the Status enum. The only state the methods share is the logger.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.slurm

import com.raldanor.plugin.hpc.common.CurrentTime
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.StringRange
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.apache.avalon.framework.logger.Logger

class JobInfoParser(private val log: Logger) {

    /**
     * Situation (scancel -s <X>)           Slurm Extended      Slurm Compact   EngineFrame
     * The job is pending                       PENDING            PD            PENDING
     * A job removed from the queue             CANCELLED          CA            EXIT
     * Job terminated successfully              COMPLETED          CD            DONE
     * Job still running                        RUNNING            R             RUNNING
     * Job severely affected by failure/error   FAILED             F             EXIT
     * Job was killed because job allocation    TIMEOUT            TO            EXIT
     * or time reservation exceeded
     * Job was terminated because a             NODE_FAIL          NF            EXIT
     * failure occurs on one or more of
     * the nodes the job was assigned
     * The job was terminated due to            PREEMPTED          PR            EXIT
     * preemption by a higher priority job
     * Job was hold for 30 seconds during       SUSPENDED          S             SUSPENDED
     * the execution
     */
    enum class SlurmState(
            val slurmCompact: String,
            val slurmExtended: String,
            val status: Status
    ) {
        /**
         * Each entry pairs the compact code, which is the only form jobStatus matches, with the
         * extended name reported as the grid status. COMPLETING counts as RUNNING, while states
         * such as DEADLINE or OUT_OF_MEMORY fall to UNKNOWN.
         */
        BOOT_FAIL("BF", "BOOT_FAIL", Status.EXIT),
        CANCELLED("CA", "CANCELLED", Status.EXIT),
        COMPLETED("CD", "COMPLETED", Status.DONE),
        CONFIGURING("CF", "CONFIGURING", Status.PENDING),
        COMPLETING("CG", "COMPLETING", Status.RUNNING),
        DEADLINE("DL", "DEADLINE", Status.UNKNOWN),
        FAILED("F", "FAILED", Status.EXIT),
        NODE_FAIL("NF", "NODE_FAIL", Status.EXIT),
        OUT_OF_MEMORY("OOM", "OUT_OF_MEMORY", Status.UNKNOWN),
        PENDING("PD", "PENDING", Status.PENDING),
        PREEMPTED("PR", "PREEMPTED", Status.EXIT),
        RUNNING("R", "RUNNING", Status.RUNNING),
        RESV_DEL_HOLD("RD", "RESV_DEL_HOLD", Status.UNKNOWN),
        REQUEUE_FED("RF", "REQUEUE_FED", Status.UNKNOWN),
        REQUEUE_HOLD("RH", "REQUEUE_HOLD", Status.UNKNOWN),
        REQUEUED("RQ", "REQUEUED", Status.UNKNOWN),
        RESIZING("RS", "RESIZING", Status.UNKNOWN),
        REVOKED("RV", "REVOKED", Status.UNKNOWN),
        SIGNALING("SI", "SIGNALING", Status.UNKNOWN),
        SPECIAL_EXIT("SE", "SPECIAL_EXIT", Status.EXIT),
        STAGE_OUT("SO", "STAGE_OUT", Status.UNKNOWN),
        STOPPED("ST", "STOPPED", Status.INTERRUPTED),
        SUSPENDED("S", "SUSPENDED", Status.SUSPENDED),
        TIMEOUT("TO", "TIMEOUT", Status.EXIT);

        companion object {
            /**
             * The lookup compares the code against slurmCompact only, so "PD" matches but
             * "PENDING" does not. A null or unmatched name gives grid status "UNKNOWN" with
             * Status.UNKNOWN. JobStatus receives efStatus before label.
             */
            fun jobStatus(name: String?, reason: String?): JobStatus {
                val slurmState = SlurmState.values().find { it.slurmCompact == name }
                val gridStatus = slurmState?.slurmExtended ?: "UNKNOWN"
                val status = when {
                    // A pending job held by its user or an admin is reported as suspended. For
                    // example, t=PD with r=JobHeldUser gives grid status "PENDING" with
                    // "Suspended"/"PSUSP".
                    slurmState == PENDING && (reason == "JobHeldUser" || reason == "JobHeldAdmin") -> {
                        JobInfoParser.Status.SUSPENDED
                    }
                    slurmState != null -> slurmState.status
                    else -> Status.UNKNOWN
                }
                return JobStatus(gridStatus, status.efStatus, status.label)
            }
        }
    }

    fun parseMultiple(result: String): List<SubmittedJobData> {
        // The logged count is the line count minus one. For example, "a\nb\n" splits into three
        // lines, the last of them empty, and logs 2.
        log.debug("refreshJobs jobs ${result.lines().size - 1}, output length: ${result.length}")
        // A line that throws is logged and dropped, so one malformed line does not discard the
        // other jobs.
        return result.lines().filter { it.isNotEmpty() }.mapNotNull {
            try {
                parse(it)
            } catch (e: Exception) {
                log.error("job status parsing failed for [$it]", e)
                null
            }
        }
    }

    fun parse(result: String): SubmittedJobData? {
        val slurmInvalidJobIdError = "slurm_load_jobs error: Invalid job id specified"
        val infoPart = result.trim()
        // This exact message, after trimming, means no job data, so the method returns null
        // instead of a record.
        if (infoPart == slurmInvalidJobIdError) {
            return null
        }
        val split = infoPart.split("\\s+".toRegex())
        val info = split.map {
            // A token without '=' maps to an empty value. With several '=', only the text between
            // the first and second is kept, so "Z=/a=b" gives "/a". If a key repeats, toMap keeps
            // the last value.
            val parts = if (it.contains("=")) it.split("=") else listOf(it, "")
            parts[0] to (parts[1])
        }.toMap()

        // Every missing key becomes an empty string, so the record never holds nulls except the
        // two dates.
        val ef_id = info["C"] ?: ""
        val ef_job_name = info["F"] ?: ""
        val ef_submitter = info["i"] ?: ""
        val ef_status = info["u"] ?: ""
        val ef_work_dir = info["k"] ?: ""
        val ef_queue = info["P"] ?: ""
        val ef_input_file = info["m"] ?: ""
        val ef_error_file = info["d"] ?: ""
        val ef_hosts = info["N"] ?: ""
        val ef_create_time = parseDate(info["V"])
        val ef_start_time = parseDate(info["S"])
        // The update time is the moment of parsing, taken from CurrentTime rather than from the
        // Slurm output.
        val ef_update_time = currentTime().millis()
        // The range starts and ends at the same job id.
        val ef_id_range = StringRange(ef_id, ef_id)
        val ef_email = info["a"] ?: ""
        val ef_directory = info["Z"] ?: ""
        val reason = info["r"] ?: ""

        return SubmittedJobData(
                ef_job_name,
                ef_submitter,
                ef_status,
                ef_work_dir,
                ef_queue,
                ef_hosts,
                ef_create_time,
                ef_start_time,
                ef_update_time,
                SlurmState.jobStatus(info["t"], info["r"]),
                ef_id,
                ef_input_file,
                ef_error_file,
                ef_id_range,
                ef_email,
                ef_directory,
                reason
        )
    }

    /**
     * Both null and "N/A" give null. Other text must be an ISO local date-time, which is read as
     * UTC and returned as epoch milliseconds. Text that fails to parse is logged and also gives
     * null.
     */
    private fun parseDate(dateString: String?): Long? {
        return try {
            if (dateString == null) null
            else {
                if (dateString != "N/A") {
                    LocalDateTime.parse(dateString).toInstant(ZoneOffset.UTC).toEpochMilli()
                } else null
            }
        } catch (e: Exception) {
            log.error("JobInfoParser: could not parse $dateString", e)
            null
        }
    }

    /**
     * Returns the shared CurrentTime object, which parse reads on each call.
     */
    private fun currentTime(): CurrentTime = CurrentTime

    /**
     * label is the short code and efStatus the display word. INTERRUPTED and UNKNOWN share the
     * label "UNKNWN", so only efStatus tells them apart.
     */
    enum class Status(val label: String, val efStatus: String) {
        PENDING("PEND", "Pending"),
        RUNNING("RUN", "Running"),
        EXIT("EXIT", "Exit"),
        INTERRUPTED("UNKNWN", "Interrupted"),
        SUSPENDED("PSUSP", "Suspended"),
        DONE("DONE", "Done"),
        UNKNOWN("UNKNWN", "Unknown")
    }

}
