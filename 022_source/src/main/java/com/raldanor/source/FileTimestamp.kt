/*
 * Looks up a file's modification time, which may be null.
 */
package com.raldanor.source

import java.io.File

interface FileTimestamp {
    fun getTimestamp(file:File): Long?;
}
