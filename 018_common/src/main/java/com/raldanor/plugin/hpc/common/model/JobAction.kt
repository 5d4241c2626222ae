/*
 * Lists the actions that apply to a job, NO_ACTION included.
 */
package com.raldanor.plugin.hpc.common.model

enum class JobAction {
    HISTORY, HOLD, KILL, OUTPUT, VIEW_DETAILS, RELEASE, NO_ACTION
}
