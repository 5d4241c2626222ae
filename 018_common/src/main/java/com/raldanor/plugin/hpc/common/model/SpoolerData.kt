package com.raldanor.plugin.hpc.common.model

import java.nio.file.Paths

/**
 * fileName() keeps the last path element: "/spool/a/out.txt" gives "out.txt".
 */
data class SpoolerData(
    val uri: String,
    val name: String,
    val path: String
) {
    /** Extract the filename from a path */
    fun fileName() = Paths.get(path).fileName.toString()
}
