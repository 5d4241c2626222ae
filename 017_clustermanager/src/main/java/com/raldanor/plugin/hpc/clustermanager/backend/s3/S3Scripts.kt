/*
 * Builds shell command strings that move directory contents through the configured bucket as
 * gzipped tar files. Upload scripts tar and copy with aws s3 cp; download scripts copy, extract
 * and then remove the object. An upload under prefix X with name N is picked up by a download with
 * from X and the same N, because copying to a prefix ending in "/" keeps the local file name;
 * tarFileName gives such a name. Every script starts with set -e so a failing step stops it, and a
 * trap removes the temporary tar on exit.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.s3

import org.apache.avalon.framework.logger.Logger

class S3Scripts(private val log: Logger, private val connectionParams: S3ConnectionParams) {

    /**
     * Placed inside double quotes in each script, so the shell, not Kotlin, expands it.
     */
    private val tmpdir = "\${TMPDIR:-/tmp}"    // falls back to /tmp when TMPDIR is unset

    /**
     * Archives the whole of from, leaving out dot-named entries, and uploads it under the to/
     * prefix.
     */
    fun copyFromLocalDirScript(from: String, to: String, fileName: String): String {
        return """
        |set -e;
        |tmpfile="$tmpdir"/${shellQuote(fileName)};
        |trap '[ ! -e "${'$'}tmpfile" ] || rm -f "${'$'}tmpfile"' EXIT;
        |cd ${shellQuote(from)}; 
        |tar --exclude='.[^/]*' -cvzf "${'$'}tmpfile" '.'; 
        |aws s3 cp "${'$'}tmpfile" ${shellQuote("s3://${connectionParams.bucketName}/$to/")}""".trimMargin()
    }

    /**
     * Downloads into the temp dir so the object lands at tmpfile, creates to if needed and
     * extracts; the object is removed only if extraction succeeded.
     */
    fun copyToRemoteDirScript(from: String, to: String, fileName: String): String {
        return """
        |set -e;
        |tmpfile="$tmpdir"/${shellQuote(fileName)};
        |trap '[ ! -e "${'$'}tmpfile" ] || rm -f "${'$'}tmpfile"' EXIT;
        |aws s3 cp ${shellQuote("s3://${connectionParams.bucketName}/$from/$fileName")} "$tmpdir" ;
        |mkdir -p ${shellQuote(to)};
        |tar -xzvf "${'$'}tmpfile" -C ${shellQuote(to)};
        |aws s3 rm ${shellQuote("s3://${connectionParams.bucketName}/$from/$fileName")}
        |""".trimMargin()
    }

    fun copyFromRemoteDirScript(fileNames: String, from: String, to: String, tar: String): String {
        // Takes newline-separated names relative to from and quotes each, e.g. "a.txt\nmy dir"
        // becomes 'a.txt' 'my dir'.
        val files = fileNames.lines().joinToString(" ") { shellQuote(it) }
        return """
            |set -e;
            |tmpfile="$tmpdir"/${shellQuote(tar)};
            |trap '[ ! -e "${'$'}tmpfile" ] || rm -f "${'$'}tmpfile"' EXIT;
            |cd ${shellQuote(from)};
            |tar --exclude='.[^/]*' -cvzf "${'$'}tmpfile" $files ;
            |aws s3 cp "${'$'}tmpfile" ${shellQuote("s3://${connectionParams.bucketName}/$to/")}
            |""".trimMargin()
    }

    /**
     * Like copyToRemoteDirScript but does not create to, so that directory must already exist.
     */
    fun copyToLocalScript(fileName: String, from: String, to: String): String {
        return """
        |set -e;
        |tmpfile="$tmpdir"/${shellQuote(fileName)};
        |trap '[ ! -e "${'$'}tmpfile" ] || rm -f "${'$'}tmpfile"' EXIT;
        |aws s3 cp ${shellQuote("s3://${connectionParams.bucketName}/$from/$fileName")} "$tmpdir"; 
        |tar -xzvf "${'$'}tmpfile" -C ${shellQuote(to)}; 
        |aws s3 rm ${shellQuote("s3://${connectionParams.bucketName}/$from/$fileName")}
        """.trimMargin()
    }

    /**
     * Deletes every object under the folder/ prefix.
     */
    fun removeFolderScript(folder: String): String {
        return """
        |set -e;
        |aws s3 rm --recursive ${shellQuote("s3://${connectionParams.bucketName}/$folder/")}
        """.trimMargin()
    }

    /**
     * Wraps the value in single quotes and turns each ' into '\'' so it stays one literal word,
     * e.g. it's becomes 'it'\''s'.
     */
    private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * e.g. ("svc", "42") gives "EF.svc.42.tar.gz".
     */
    fun tarFileName(serviceName: String, identifier: String) = "EF.$serviceName.${identifier}.tar.gz"

}
