/*
 * Builds shell scripts that move an application's spooler data between the local spooler
 * directory, an S3 spooler path and the remote cluster spooler directory, and lists the remote
 * spooler over SSM. Each script method gets its paths from a new RemoteApplication and an
 * S3Scripts built from the lazily loaded cluster. Archives are named from a prefix plus a key:
 * "SubmitApplication" with the application id, or "CopyToLocal" with a caller uuid, so each upload
 * script and its matching download script must use the same key. browseRspooler runs ls as the
 * remote user and passes the output to LsCommandParser, which turns file and directory lines into
 * SpoolerFileInfo.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Scripts
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmBackend
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.api.PluginContainer
import com.raldanor.plugin.hpc.common.model.ApplicationData
import com.raldanor.plugin.hpc.common.model.FileType
import com.raldanor.plugin.hpc.common.model.SpoolerFileInfo
import org.apache.avalon.framework.logger.Logger
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

class ParallelClusterRemoteSpooler(val container: PluginContainer,
                                   val application: ApplicationData
) {


    /**
     * Loaded from storage on first use only, so every later script call reuses the same
     * ParallelCluster.
     */
    private val cluster: ParallelCluster by lazy { cluster(container.storage(), application) }
    private val log: Logger = container.log()

    private fun remoteApplication(): RemoteApplication = RemoteApplication(container, application)

    /**
     * The tar name must equal the one in copyApplicationDataFromS3ToRemoteDirScript, which unpacks
     * the archive this script uploads.
     */
    fun copyApplicationDataFromLocalToS3Script(): String {
        val s3Backend = s3Scripts(cluster)
        return s3Backend.copyFromLocalDirScript(application.spooler.path,
                remoteApplication().s3SpoolerPath(),
                s3Backend.tarFileName("SubmitApplication", "${application.id}.spoolerdata"))
    }

    fun copyApplicationDataFromS3ToRemoteDirScript(): String {
        val remote = remoteApplication()
        val s3Backend = s3Scripts(cluster)
        return s3Backend.copyToRemoteDirScript(remote.s3SpoolerPath(),
            remote.remoteSpoolerPath(),
            s3Backend.tarFileName("SubmitApplication", "${application.id}.spoolerdata"))

    }

    /**
     * path is appended to remoteSpoolerPath() with no separator added, and uuid must be passed
     * again to copyFilesFromS3ToLocalDirScript to find the same archive.
     */
    fun copyFilesFromRemoteDirToS3Script(remoteFiles: String, path: String, uuid: String): String {
        val remote = remoteApplication()
        val s3Backend = s3Scripts(cluster)
        return s3Backend.copyFromRemoteDirScript(remoteFiles, remote.remoteSpoolerPath() + path,
            remote.s3SpoolerPath(),
            s3Backend.tarFileName("CopyToLocal", uuid))
    }

    fun copyFilesFromS3ToLocalDirScript(uuid: String, localSpooler: String): String {
        val remote = remoteApplication()
        val s3Backend = s3Scripts(cluster)
        return s3Backend.copyToLocalScript(s3Backend.tarFileName("CopyToLocal", uuid),
            remote.s3SpoolerPath(),
            localSpooler)
    }

    fun browseRspooler(path: String, sortBy: String): List<SpoolerFileInfo> {
        val description = "browseRspooler"
        val start = System.currentTimeMillis()
        try {
            // Only whole segments are compared, so "a/../b" is rejected while "a..b" passes.
            if (path.split('/').any { it == ".." }) {
                throw IllegalArgumentException("Invalid path: $path")
            }
            val ssmBackend = getSsmBackend()
            // For "modified:asc" this runs ls -lLnrt on the quoted path; -n prints numeric ids and
            // long-iso prints "YYYY-MM-DD HH:MM", which the parser reads as fields 5 and 6.
            val result = ssmBackend.runCommand(
                "sudo -u " + application.remoteUser +
                    " ls -lLn" + getListingOptionsPre(sortBy) + ' ' + shellQuote(remoteApplication().remoteSpoolerPath() + path) + " --time-style=long-iso" + getListingOptionsPost(sortBy))

            return LsCommandParser().parse(result)
        } catch (ex: Exception) {
            log.debug("MONITORING: $description executed in ${
                System.currentTimeMillis() - start
            } msec with outcome FAILURE, exception ${ex::class} and error message ${ex.message}")
            throw ex
        }
    }

    fun deleteRemoteHostSpoolerScript(): String {
        // Removes the whole remote spooler directory recursively as the remote user.
        return "sudo -u " + application.remoteUser + " rm -rf " + remoteApplication().remoteSpoolerPath()
    }

    fun deleteS3SpoolerScript(): String {
        return s3Scripts(cluster).removeFolderScript(remoteApplication().s3SpoolerPath())
    }

    /**
     * Each ' becomes '\'' inside single quotes, so it's becomes 'it'\''s' and the shell sees one
     * literal argument.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    private fun getSsmBackend(): SsmBackend {
        // The cast throws ClassCastException if the cluster's connection parameters are not SSM
        // parameters.
        return SsmBackend(container, cluster.connectionParams() as SsmConnectionParams)
    }

    /**
     * These letters are appended to "-lLn", e.g. "modified:asc" gives "-lLnrt"; unknown keys keep
     * the default name-ascending order of ls.
     */
    private fun getListingOptionsPre(sortBy: String): String {
        return when (sortBy) {
            "name:desc" -> "r"
            "modified:asc" -> "rt"
            "modified:desc" -> "t"
            else -> ""
        }
    }

    /**
     * The pipe sorts the ls output numerically on column 5, the size field, after ls has produced
     * it.
     */
    private fun getListingOptionsPost(sortBy: String): String {
        return when (sortBy) {
            "size:asc" -> " | sort -n -k 5"
            "size:desc" -> " | sort -n -r -k 5"
            else -> ""
        }
    }


    /**
     * A new S3Scripts is built on each call.
     */
    private fun s3Scripts(cluster: ParallelCluster) = S3Scripts(container.log(), cluster.s3ConnectionParameters())

    inner class LsCommandParser() {

        fun parse(lsCommandResult: String): List<SpoolerFileInfo> {
            try {
                // The whole output is checked, case-insensitively, for either phrase before any
                // line is parsed.
                if (containsError(lsCommandResult))
                    throw InvalidLsCommandException("Error during ls command execution.",lsCommandResult)
                val resultLines = lsCommandResult.lines()
                // Keeps only lines starting with "-" or "d", which drops the "total" header and
                // entries of other types.
                val linesToParse = resultLines.filter { isFile(it) || isDir(it) }
                return linesToParse.map { line ->
                    // at most 8 fields, so file names containing spaces stay whole
                    val result = line.trim().split("\\s+".toRegex(), 8)
                    // Split fields are permissions, links, uid, gid, size, date, time and name; a
                    // line with fewer than eight fields fails with an index error, caught below.
                    val perm = result[0]
                    val size = result[4]
                    val date = result[5]
                    val time = result[6]
                    val filename = result[7]
                    // After the filter, any line that is not a file line is a "d" line.
                    val fileType = when {
                        isFile(perm) -> FileType.FILE
                        else -> FileType.FOLDER
                    }
                    // The date and time are read as UTC.
                    val modified = LocalDateTime.of(LocalDate.parse(date, DateTimeFormatter.ISO_DATE), LocalTime.parse(time, DateTimeFormatter.ISO_TIME))
                        .atZone(ZoneId.of("UTC"))
                    SpoolerFileInfo(fileType, modified, size, filename)
                }.toList()
            } catch (e: InvalidLsCommandException) {
                container.log().error("Error during ls command execution ${e.message}")
                throw e
            } catch (e: DateTimeParseException) {
                container.log().error("Exception during date parsing ${e.message}")
                throw InvalidLsCommandException("Invalid date format in ls command output.",lsCommandResult, e.message)
            } catch (e: Exception) {
                container.log().error("Exception during command parsing ${e.message}")
                throw InvalidLsCommandException("Invalid ls command output.",lsCommandResult, e.message)
            }
        }

        private fun isFile(line: String): Boolean {
            return line.startsWith("-")
        }

        private fun isDir(line: String): Boolean {
            return line.startsWith("d")
        }

        private fun containsError(result: String): Boolean {
            val errors = listOf("permission denied", "no such file or directory")
            // toLowerCase uses the default locale.
            val resultLowerCase = result.toLowerCase()
            return errors.any { resultLowerCase.contains(it) }
        }
    }

}
