/*
 * Supplies AWS session credentials by assuming `roleArn` through STS, optionally narrowed by an
 * inline `policy`. Each `resolveCredentials` call builds a one-shot assume-role provider, resolves
 * it once and closes it. The STS client it calls comes from a companion map shared by all
 * instances and keyed by profile and region. That client signs its requests with either the EC2
 * instance profile or the named local profile, depending on two boolean config options.
 * `credentialsMap` turns the result into the three standard AWS environment variables.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcBooleanConfigOptions.EF_RUNNING_ON_EC2
import com.raldanor.plugin.hpc.common.HpcConfigOptions.HpcBooleanConfigOptions.HPCC_USE_INSTANCE_PROFILE
import com.raldanor.plugin.hpc.common.api.PluginContainer

import java.io.Closeable
import java.util.concurrent.ConcurrentHashMap

import kotlin.random.Random

import software.amazon.awssdk.auth.credentials.AwsCredentials
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials
import software.amazon.awssdk.auth.credentials.InstanceProfileCredentialsProvider
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.sts.StsClient
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest

class TemporaryCredentialsProvider(
    private val container: PluginContainer,
    private val profileName: String,
    private val region: String,
    private val roleArn: String,
    private val policy: String? = null
) : AwsCredentialsProvider {

    /**
     * A new provider is built on every call, so each call performs a fresh AssumeRole request
     * rather than reusing earlier session credentials.
     */
    override fun resolveCredentials(): AwsCredentials {

        return StsAssumeRoleCredentialsProvider.builder()
            .stsClient(cachedStsClient { stsClient(assumeRoleCredentialsProvider()) } )
            .refreshRequest(
                AssumeRoleRequest.builder()
                    .roleSessionName("ef-hpcc-${Random.nextInt(0,100_000)}")
                    .roleArn(roleArn)
                    .policy(policy)
                    .build()
            )
            .build().use { it.resolveCredentials() }
    }


    /**
     * Data-class equality means every instance with the same profile and region maps to one cached
     * client.
     */
    data class CredentialsKey(private val profileName: String, private val region: String)

    companion object {
        /**
         * Shared by every instance (and the parallel cluster operations); entries are never removed or closed.
         */
        private val cache = ConcurrentHashMap<CredentialsKey, StsClient>()
    }

    /**
     * Caches instances of [StsClient] for different regions/profiles.
     */
    private fun cachedStsClient(f: (key: CredentialsKey) -> StsClient): StsClient {
        val key = CredentialsKey(profileName, region)
        // The factory runs at most once per key, so whichever credentials source was chosen on the
        // first call stays in effect for that key afterwards.
        return cache.computeIfAbsent(key, { f(it) })
    }

    fun credentialsMap(): Map<String, String> {
        // The cast relies on assume-role results being session credentials, since only those carry
        // the token read below.
        val credentials = resolveCredentials() as AwsSessionCredentials
        return mapOf(
            "AWS_ACCESS_KEY_ID" to credentials.accessKeyId(),
            "AWS_SECRET_ACCESS_KEY" to credentials.secretAccessKey(),
            "AWS_SESSION_TOKEN" to credentials.sessionToken()
        )
    }

    private fun assumeRoleCredentialsProvider(): CloseableAwsCredentialsProvider {
        // The wrapper lets the STS client hold either source behind one type.
        return CloseableAwsCredentialsProvider(
            if (runningOnEC2() && useInstanceRole()){
                container.log().debug("RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: Using InstanceProfile identity to assume role and create session credentials")
                instanceProfileCredentialsProvider()
            } else {
                container.log().debug("RunningOnEC2=${runningOnEC2()} && useInstanceRole=${useInstanceRole()}: Using local AWS Profile to assume role and create session credentials.")
                profileCredentialsProvider()
            }
        )
    }

    private fun stsClient(provider: CloseableAwsCredentialsProvider) =
        StsClient.builder()
            .credentialsProvider(provider)
            .region(Region.of(region.toString()))
            .build()

    private fun useInstanceRole() = HPCC_USE_INSTANCE_PROFILE.value(container.environment())
    private fun runningOnEC2() = EF_RUNNING_ON_EC2.value(container.environment())
    private fun instanceProfileCredentialsProvider() = InstanceProfileCredentialsProvider.create()
    private fun profileCredentialsProvider() = ProfileCredentialsProvider.create(profileName)

    /**
     * Delegates `resolveCredentials` to `p`, and `close` only closes `p` when it is itself
     * `Closeable`.
     */
    class CloseableAwsCredentialsProvider(
        val p: AwsCredentialsProvider
    ) : AwsCredentialsProvider by p, Closeable {
        override fun close() {
            if (p is Closeable) {
                this.p.close()
            }
        }
    }
}
