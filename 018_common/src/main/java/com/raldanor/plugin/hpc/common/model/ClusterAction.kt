/*
 * Enumerates seven named actions on a cluster, from SHARE to RESTORE.
 */
package com.raldanor.plugin.hpc.common.model

enum class ClusterAction {
    SHARE,
    START,
    STOP,
    REFRESH,
    DELETE,
    RENAME,
    RESTORE
}
