package com.raldanor.plugin.hpc.common.model

/**
 * Declares the types of file entries.
 */
enum class FileType(private val stringValue: String) {
    FILE ("file"),  // a standard file
    FOLDER ("folder");   // a folder

    /**
     * Yields the lowercase value, so FOLDER prints as "folder", not its enum name.
     */
    override fun toString(): String = stringValue
}
