package com.raldanor.plugin.hpc.common.model

import java.time.ZonedDateTime

/** Information about a file in the spooler */
data class SpoolerFileInfo(
        val type: FileType
        , val modified: ZonedDateTime
        , val size: String
        , val name: String
)
