/*
 * Lists cluster lifecycle states and three capability checks. Each check is false unless a state
 * overrides it.
 */
package com.raldanor.plugin.hpc.common.model

enum class ClusterState {
    /**
     * The five WAITING_FOR_* states are the only ones where isWaitingState is true.
     */
    WAITING_FOR_CREATION {
        override fun isWaitingState() = true
    },
    WAITING_FOR_UPDATE {
        override fun isWaitingState() = true
    },
    WAITING_FOR_DELETION {
        override fun isWaitingState() = true
    },
    WAITING_FOR_STOP {
        override fun isWaitingState() = true
    },
    WAITING_FOR_START {
       override fun isWaitingState() = true
    },
    CREATING,
    UPDATING,
    /**
     * READY is the only state that accepts jobs. READY, STOPPING, STOPPED and STARTING accept
     * commands.
     */
    READY {
        override fun acceptsJobs() = true;
        override fun acceptsCommands() = true
    },
    DELETING,
    DELETED,
    STOPPING {
        override fun acceptsCommands() = true;
    },
    STOPPED {
        override fun acceptsCommands() = true
    },
    STARTING {
        override fun acceptsCommands() = true;
    },
    ERROR,
    UNKNOWN;

    open fun acceptsJobs() = false

    open fun acceptsCommands() = false

    open fun isWaitingState() = false
}
