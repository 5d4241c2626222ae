/*
 * Wraps java.io and commons-io file operations so callers can work with path strings. Writes and
 * appends create missing parent directories first, and reads refuse files that look binary. It
 * also copies and deletes directory trees and picks a writable temporary directory. The check
 * helpers build on each other: isReadableFile, isReadableDir and isWritableDir first confirm that
 * the file exists and has the permission, then check its type.
 */
package com.raldanor.util

import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import org.apache.commons.io.FileUtils

object FileSystem {

    fun appendLine(toFile: String, line: String, encoding: Charset = Charsets.UTF_8) {
        with(File(toFile)) {
            parentFile?.mkdirs()
            appendText("$line\n", encoding)
        }
    }

    fun writeText(toFile: String, contents: String, encoding: Charset = Charsets.UTF_8) {
        with(File(toFile)) {
            parentFile?.mkdirs()
            writeText(contents, encoding)
        }
    }

    private fun isBinary(file: File) =
            Files.probeContentType(file.toPath())?.let { !(it.startsWith("text") || (it == "application/x-yaml")) } ?: true

    fun readText(path: String, file: String, encoding: Charset = Charsets.UTF_8): String {
        with(File(path, file)) {
            require(!isBinary(this)) {
                "File $path/$file should be a text file but it is binary."
            }
            return readText(encoding)
        }
    }

    fun copyDir(from: String, to: String) {
        FileUtils.copyDirectory(File(from), File(to))
    }

    fun exists(path: String): Boolean = File(path).exists()

    fun delete(path: String): Boolean = File(path).deleteRecursively()

    /**
     * Retrieve the effective EF_TMP_DIR
     * If the current user can not write on it use
     * the JVM tmp dir instead.
     * @param efTmpDirProperty the value of the EF_TMP_DIR
     * @return the effective EF_TMP_DIR to use.
     */
    fun efTmpDir(efRoot: String, efTmpDirProperty: String?): File {
        // A non-blank property is used only if that path exists; otherwise the choice falls back
        // to efRoot/tmp.
        val effectiveTmpDir =
                (if (efTmpDirProperty != null && !efTmpDirProperty.isBlank()) file(efTmpDirProperty).takeIf { it.exists() } else null) ?:
                        file(efRoot, "tmp")

        // If the chosen path is not a writable directory, java.io.tmpdir is used instead, or /tmp
        // when that property is unset or blank.
        return if (isWritableDir(effectiveTmpDir)) effectiveTmpDir
        else {
            val defaultTmpDir = getSystemProperty("java.io.tmpdir")
            file(if (defaultTmpDir.isNullOrBlank()) "/tmp" else defaultTmpDir)
        }

    }

    fun file(pathname: String): File = File(pathname)

    fun file(base: String, pathname: String): File = File(base, pathname)

    fun child(parent: File, child: String): File = File(parent, child)

    fun inputStream(file: File): InputStream = file.inputStream()

    fun isReadable(file: File?): Boolean = file?.let { it.exists() && it.canRead() } ?: false

    fun isWritable(file: File?): Boolean = file?.let { it.exists() && it.canWrite() } ?: false

    /**
     * The !! runs only after isReadable has confirmed that file is non-null.
     */
    fun isReadableFile(file: File?): Boolean = if (isReadable(file)) file!!.isFile else false

    fun isReadableDir(file: File?): Boolean = if (isReadable(file)) file!!.isDirectory else false

    fun isWritableDir(file: File?): Boolean = if (isWritable(file)) file!!.isDirectory else false

    /**
     * Blank lines are dropped, and a path that is unreadable or not a file returns fallback
     * instead of throwing.
     */
    fun readNotEmptyLines(file: File?, charset: Charset = Charset.defaultCharset(), fallback: List<String> = emptyList()): List<String> =
            if (isReadableFile(file)) file!!.readLines(charset).filter { !it.isBlank() } else fallback

    private fun getSystemProperty(key: String) = System.getProperty(key)

    /**
     * listFiles returns null when dir is not a directory or cannot be listed, which becomes an
     * empty list here.
     */
    fun filterFiles(fileFilter: (File) -> Boolean, dir: File): List<File> =
            dir.listFiles { file -> fileFilter(file) }?.toList() ?: emptyList<File>()

}
