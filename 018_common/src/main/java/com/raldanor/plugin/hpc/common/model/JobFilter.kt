package com.raldanor.plugin.hpc.common.model

class JobFilter() {
    /**
     * An empty list reads back as null, so readers test only for null.
     */
    var applicationIds: List<String>? = null
        get() = field?.takeIf { it.isNotEmpty() } // return field only if not empty

    var clusterIds: List<String>? = null
        get() = field?.takeIf { it.isNotEmpty() } // return field only if not empty

    companion object {
        /**
         * e.g. filter { clusterIds = listOf("c1") }.
         */
        fun filter(init: JobFilter.() -> Unit) = JobFilter().apply(init)
    }
}
