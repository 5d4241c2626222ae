/*
 * Job statuses with a final flag. Only Done, Exit and Expired are final.
 */
package com.raldanor.plugin.hpc.common.model

enum class EfJobStatus(val final: Boolean = false) {
    Pending(false),
    Running(false),
    Interrupted(false),
    Suspended(false),
    Unknown(false),
    Zombie(false),
    Done(true),
    Exit(true),
    Expired(true)
}
