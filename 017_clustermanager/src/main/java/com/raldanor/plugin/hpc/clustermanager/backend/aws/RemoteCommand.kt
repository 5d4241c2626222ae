/*
 * Builds shell command lists and parses the output they produce. The credential builders assume an
 * AWS role with a session policy, pull the key, secret and token out of the JSON reply with sed,
 * write them and the base64-carried script into temporary files, run the script, remove the files
 * and exit with the script's status. fallbackOutputToS3 prints gzipped, base64 output after a
 * marker line, or uploads it to S3 and prints the marker, bucket ARN and key instead.
 * parseOutputWithFallbackToS3 reads that marker through OutputType and decodes the payload. The
 * caller must run each list in order in one shell, because later lines read shell variables set by
 * earlier ones.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3Backend
import com.raldanor.plugin.hpc.common.base64decode
import com.raldanor.plugin.hpc.common.gunzip
import java.util.Base64
import java.util.UUID
import org.apache.avalon.framework.logger.Logger
import software.amazon.awssdk.arns.Arn

class RemoteCommand(val log: Logger) {

    /**
     * The target user creates the files and makes the script executable before credentials are
     * fetched, so the later sudo tee appends land in files that user owns.
     */
    fun runScriptAsUserWithCredentials(
        script: String,
        user: String,
        workDir: String,
        roleArn: String,
        policy: String,
    ): List<String> {
        // Random UUID names keep runs that share the same workDir from clashing, and the c and s
        // prefixes tell the credentials file from the script.
        val tmpCredFileName = "c${randomUUID()}"
        val tmpScriptFileName = "s${randomUUID()}"

        // The trailing backslashes join the three trimmed lines into one shell command, and the
        // single quotes pass the policy JSON as one argument.
        val assumeRoleCommand = """ |aws sts assume-role --role-arn $roleArn \
                                    |--role-session-name ${roleSessionName()} \
                                    |--policy '$policy'
                """.trimMargin()

        // Any empty credential field stops the sequence with exit 1 before anything is written.
        // scriptexitcode is saved before rm runs so the cleanup does not replace the script's
        // status.
        return listOf(
            "sudo -u $user mkdir -p $workDir",
            "sudo -u $user touch $workDir/$tmpCredFileName",
            "sudo -u $user touch $workDir/$tmpScriptFileName",
            "sudo -u $user chmod u+x $workDir/$tmpScriptFileName",
            "credentials=\$($assumeRoleCommand)",
            "accessKeyId=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"AccessKeyId\": \"\\(.*\\)\",.*/\\1/p')",
            "secretAccessKey=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SecretAccessKey\": \"\\(.*\\)\",.*/\\1/p')",
            "sessionToken=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SessionToken\": \"\\(.*\\)\",.*/\\1/p')",
            "[ -z \"\${accessKeyId}\" ] && exit 1",
            "[ -z \"\${secretAccessKey}\" ] && exit 1",
            "[ -z \"\${sessionToken}\" ] && exit 1",
            "echo \"export AWS_ACCESS_KEY_ID=\${accessKeyId} \" | sudo -u $user tee -a $workDir/$tmpCredFileName > /dev/null",
            "echo \"export AWS_SECRET_ACCESS_KEY=\${secretAccessKey} \" | sudo -u $user tee -a $workDir/$tmpCredFileName > /dev/null",
            "echo \"export AWS_SESSION_TOKEN=\${sessionToken} \" | sudo -u $user tee -a $workDir/$tmpCredFileName > /dev/null",
            "echo ${script.base64encode()} | base64 -d | sudo -u $user tee -a $workDir/$tmpScriptFileName > /dev/null",
            "sudo su $user -c 'source $workDir/$tmpCredFileName && $workDir/$tmpScriptFileName'",
            "scriptexitcode=\$?",
            "sudo -u $user rm -f $workDir/$tmpCredFileName $workDir/$tmpScriptFileName",
            "exit \$scriptexitcode",
        )
    }

    /**
     * Runs as the current user and puts the exports and the script body into one file, so no
     * separate credentials file is sourced.
     */
    fun runScriptWithCredentials(script: String, roleArn: String, policy: String): List<String> {
        val tmpScriptFileName = "s${randomUUID()}"

        val assumeRoleCommand = """ |aws sts assume-role --role-arn $roleArn \
                                    |--role-session-name ${roleSessionName()} \
                                    |--policy '$policy'
                """.trimMargin()

        // Uses TMPDIR when set, falling back to /tmp
        val workDir = "\"\${TMPDIR:-/tmp}\""
        // The umask 077 subshell makes the file owner-only from the moment it is created without
        // changing the umask for later lines. workDir carries its own quotes so a TMPDIR
        // containing spaces stays one word.
        return listOf(
            "credentials=\$($assumeRoleCommand)",
            "accessKeyId=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"AccessKeyId\": \"\\(.*\\)\",.*/\\1/p')",
            "secretAccessKey=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SecretAccessKey\": \"\\(.*\\)\",.*/\\1/p')",
            "sessionToken=\$(echo \"\${credentials}\" | sed -n -e 's/.*\"SessionToken\": \"\\(.*\\)\",.*/\\1/p')",
            "[ -z \"\${accessKeyId}\" ] && exit 1",
            "[ -z \"\${secretAccessKey}\" ] && exit 1",
            "[ -z \"\${sessionToken}\" ] && exit 1",
            "(umask 077 && touch $workDir/$tmpScriptFileName) || exit 1",
            "echo \"export AWS_ACCESS_KEY_ID=\${accessKeyId} \" >> $workDir/$tmpScriptFileName",
            "echo \"export AWS_SECRET_ACCESS_KEY=\${secretAccessKey} \" >> $workDir/$tmpScriptFileName",
            "echo \"export AWS_SESSION_TOKEN=\${sessionToken} \" >> $workDir/$tmpScriptFileName",
            "echo ${script.base64encode()} | base64 -d >> $workDir/$tmpScriptFileName",
            "chmod +x $workDir/$tmpScriptFileName",
            "$workDir/$tmpScriptFileName",
            "scriptexitcode=\$?",
            "rm -f $workDir/$tmpScriptFileName",
            "exit \$scriptexitcode",
        )
    }

    fun fallbackOutputToS3(script: String, bucketArn: String, key: String, maxLength: Int): List<String> =
        listOf(
            "output=$(${script} | gzip | base64)",
            "if [ \${#output} -gt ${maxLength - 10} ]",
            "then echo \${output} | aws s3 cp - s3://${Arn.fromString(bucketArn).resourceAsString()}/$key",
            "echo \"${OutputType.S3.name}\"",
            "echo \"$bucketArn\"",
            "echo \"$key\"",
            "else echo \"${OutputType.DIRECT.name}\"; echo \"\${output}\"",
            "fi",
        )

    /**
     * For an empty output, lines() gives one empty string, so find throws. A null from the S3
     * branch skips decoding and is returned as null.
     */
    fun parseOutputWithFallbackToS3(output: String, s3Backend: S3Backend): String? {
        val lines = output.lines()
        val type = OutputType.find(lines.firstOrNull())
        // lines() always yields at least one element, so this subList never fails.
        val options = lines.subList(1, lines.size)
        return when (type) {
            OutputType.DIRECT -> OutputType.DIRECT.parse(options)
            OutputType.S3 -> OutputType.S3.parse(options, s3Backend)
        }?.let { decodeOutput(it) }
    }

    /**
     * Reverses the gzip then base64 steps done by fallbackOutputToS3.
     */
    private fun decodeOutput(output: String) =
        output.base64decode().gunzip()

    private fun String.base64encode() =
        Base64.getEncoder().encodeToString(this.toByteArray())

    private fun randomUUID(): String =
        UUID.randomUUID().toString()

    private fun roleSessionName(): String =
        "ef-hpcc-${randomUUID()}"

    sealed class OutputType {
        /**
         * Matches the marker because the generated script echoes OutputType.S3.name and
         * OutputType.DIRECT.name.
         */
        val name: String? = this::class.simpleName

        companion object {
            /**
             * Trimming tolerates surrounding whitespace on the marker line, and a null or unknown
             * name throws.
             */
            fun find(name: String?): OutputType =
                OutputType::class.sealedSubclasses.find { it.simpleName == name?.trim() }?.objectInstance
                    ?: throw IllegalArgumentException("Unrecognized output type $name")
        }

        object DIRECT : OutputType() {
            fun parse(options: List<String>): String {
                return options.joinToString("\n")
            }
        }

        object S3 : OutputType() {
            /**
             * Needs at least two non-blank lines, bucket ARN then key. Any further lines are
             * ignored.
             */
            fun parse(options: List<String>, s3Backend: S3Backend): String? {
                if (options.size < 2) throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                val bucketArn = options[0]
                val key = options[1]
                if (bucketArn.isBlank()) throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                if (key.isBlank()) throw IllegalArgumentException("Non parseable options for S3 fallback: $options")
                return s3Backend.readTextAndDelete(bucketArn, key)
            }
        }
    }
}
