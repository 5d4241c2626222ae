/*
 * Lists the lifecycle states of an application. Each state answers whether it can still be killed
 * and which time-to-live applies to it. Every state is killable except SUBMITTED, COMPLETED and
 * ERROR.
 */
package com.raldanor.plugin.hpc.common.model

import com.raldanor.plugin.hpc.common.HpcConfigOptions
import java.time.Duration

enum class ApplicationState {

    PREPARING {

    },

    PENDING {
    },


    PREPARING_REMOTE {
    },

    WAITING_FOR_SUBMISSION {
    },


    VALIDATING {

    },

    SUBMITTING {
    },

    /**
     * a cluster's scheduler job has been submitted successfully
     */
    SUBMITTED {
        override fun killable(): Boolean = false
    },

    COMPLETED {
        override fun killable(): Boolean = false

        override fun ttl(environment: Map<String, String>): Duration =
            HpcConfigOptions.HpcDurationConfigOptions.HPCC_COMPLETED_APPLICATION_TTL.value(environment)
    },

    ERROR {
        override fun killable(): Boolean = false

        override fun ttl(environment: Map<String, String>): Duration =
            HpcConfigOptions.HpcDurationConfigOptions.HPCC_FAILED_APPLICATION_TTL.value(environment)
    };

    open fun killable() = true

    /**
     * Only COMPLETED and ERROR return a duration, each read from the environment map through its
     * own config option. Every other state returns null.
     */
    open fun ttl(environment: Map<String, String>): Duration? = null

}
