/*
 * Defines typed, named configuration options that are read from a string map of settings. Each
 * option is a singleton object whose class name is its lookup key. Its typed subclass parses the
 * raw text into a String, Int, Boolean or Duration. If the key is absent, the option falls back to
 * its default. The Int and Duration options also fall back when parsing throws. When there is
 * neither a value nor a default, an IllegalArgumentException is raised.
 */
package com.raldanor.plugin.hpc.common

import java.time.Duration

sealed class HpcConfigOptions<out T : Any> constructor(private val defaultValue: T? = null) {
    /**
     * The key is the concrete object's simple name, so HPCC_AWS_REGION is looked up under
     * "HPCC_AWS_REGION". The !! relies on every option being a named class.
     */
    fun configKey(): String {
        return this::class.simpleName!!
    }

    /**
     * Returns the raw map entry, or else the default, without trimming or parsing. It throws only
     * when both are missing.
     */
    protected fun stringValue(env: Map<String, String>): Any {
        return env.getOrDefault(configKey(), defaultValue) ?: throw IllegalArgumentException("${configKey()} configuration property is mandatory and is not set. Please add it to hpc.efconf file.")
    }

    abstract fun value(env: Map<String, String>): T

    sealed class HpcStringConfigOptions(val defaultValue: String? = null) : HpcConfigOptions<String>(defaultValue) {
        /**
         * A present value always wins over the default and is trimmed, so "  eu-west-1 " yields
         * "eu-west-1".
         */
        override fun value(env: Map<String, String>): String = env.getOrDefault(configKey(), defaultValue)
            ?.trim()
            ?: throw IllegalArgumentException("${configKey()} must be defined in hpc.efconf")

        object EF_TEMP_ROOT : HpcStringConfigOptions()
        object HPCC_AWS_PROFILE_NAME : HpcStringConfigOptions()
        object HPCC_AWS_REGION : HpcStringConfigOptions()
        object HPCC_AWS_BUCKET_ARN : HpcStringConfigOptions()
        object HPCC_SSM_ROLE_ARN : HpcStringConfigOptions()
        object HPCC_S3_ROLE_ARN : HpcStringConfigOptions()
        object HPCC_PCLUSTER_ROLE_ARN : HpcStringConfigOptions()
        object HPCC_SLURM_BIN_PATH : HpcStringConfigOptions(defaultValue = "/opt/slurm/bin")
    }

    sealed class HpcIntConfigOptions(val defaultValue: Int? = null) : HpcConfigOptions<Int>(defaultValue) {
        override fun value(env: Map<String, String>): Int =
            try {
                // A missing key gives the default. Unparseable text such as "abc" throws
                // NumberFormatException, which is caught, so HPCC_SSM_OUTPUT_MAX_LENGTH returns
                // 24000.
                env[configKey()]?.toInt() ?: defaultValue
            } catch (e: Exception) {
                defaultValue
            }
                ?: throw IllegalArgumentException("Required value was null.")

        object HPCC_SSM_OUTPUT_MAX_LENGTH : HpcIntConfigOptions(defaultValue = 24000)
    }

    sealed class HpcBooleanConfigOptions(val defaultValue: Boolean? = false) : HpcConfigOptions<Boolean>(defaultValue) {
        override fun value(env: Map<String, String>): Boolean =
            try {
                // toBoolean does not fail on other text, so "yes" yields false rather than the
                // default.
                env[configKey()]?.toBoolean() ?: defaultValue
            } catch (e: Exception) {
                defaultValue
            }
                ?: throw IllegalArgumentException("Required value was null.")

        object HPCC_USE_INSTANCE_PROFILE : HpcBooleanConfigOptions(defaultValue = false)
        object EF_RUNNING_ON_EC2 : HpcBooleanConfigOptions(defaultValue = false)
    }

    sealed class HpcDurationConfigOptions(val defaultValue: Duration? = null) : HpcConfigOptions<Duration>(defaultValue) {
        override fun value(env: Map<String, String>): Duration =
            try {
                // Text must be ISO-8601 duration syntax. Malformed input is caught and replaced by
                // the default.
                env[configKey()]?.let { Duration.parse(it) } ?: defaultValue
            } catch (e: Exception) {
                defaultValue
            }
                ?: throw IllegalArgumentException("Required value was null.")

        /**
         * "P1D" parses to one day, and the P7D defaults below to seven days.
         */
        object HPCC_DELETED_CLUSTER_TTL : HpcDurationConfigOptions(defaultValue = Duration.parse("P1D"))
        object HPCC_COMPLETED_APPLICATION_TTL : HpcDurationConfigOptions(defaultValue = Duration.parse("P7D"))
        object HPCC_FAILED_APPLICATION_TTL : HpcDurationConfigOptions(defaultValue = Duration.parse("P7D"))
        object HPCC_REFRESH_JOB_TTL : HpcDurationConfigOptions(defaultValue = Duration.parse("PT5m"))
    }
}
