/*
 * Shared string constants for the plugin name, spooler prefix and cluster location.
 */
package com.raldanor.plugin.hpc.common

class Constants {
    companion object {
        const val PLUGIN_NAME = "hpc"
        const val S3_SPOOLER_PREFIX = "spoolers"
        const val CLUSTER_LOCATION = "AWS Cloud"
    }
}
