/*
 * Wraps a readable directory as a Source for change detection, comparing the newest timestamp of
 * the directory and its readable entries; streaming its content is unsupported.
 */
package com.raldanor.source

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date

class SdfTreeSource(private val file: File) : AbstractSource() {

    /**
     * Checks run in order, so the exception message names the first failing condition.
     */
    init {
        if (!file.exists()) throw SourceFactory.SourceCreateException("The path (${file.absolutePath}) does not exist.")
        if (!file.canRead()) throw SourceFactory.SourceCreateException("The path (${file.absolutePath}) is not readable.")
        if (!file.isDirectory) throw SourceFactory.SourceCreateException("The path (${file.absolutePath}) is not a directory.")
        // Baseline timestamp is taken only after the path passes all three checks.
        lastModified = getCurrentModified()
    }

    override fun wasModified(): Boolean {
        val modified = super.wasModified()
        // Losing read access also counts as a change.
        return modified || !file.canRead()
    }

    override fun toString() = "SdfTreeSource[$file]"

    @Throws(IOException::class)
    override fun inputStream(): InputStream = throw UnsupportedOperationException()

    // Newest modification time of the directory and its readable entries
    override fun getCurrentModified(): Long {
            if (file.exists() && file.canRead()) {
                val children = file.listFiles()!!
                return (children.filter { it.canRead() } + file)
                        .maxOf { it.lastModified() }
            } else {
                // A missing or unreadable directory yields the clock time instead.
                return currentTimestamp()
            }
        }

    private fun currentTimestamp(): Long {
        return Date().time
    }

    override fun resourceName(): String = file.name
}
