/*
 * Converts between the generic ClusterData record and a typed ParallelCluster view, where backend
 * settings travel as a JSON string in ClusterData.options. A cluster is built either from stored
 * data, decoding that JSON with Gson, or from a flat string map of input. clusterData() re-encodes
 * the options with Gson, so a stored record can be rebuilt later. The connection methods turn the
 * options into SSM and S3 parameter objects. The SSM parameters need instanceId to be set in the
 * options first.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.Scheduler
import com.raldanor.plugin.hpc.clustermanager.backend.s3.S3ConnectionParams
import com.raldanor.plugin.hpc.clustermanager.backend.ssm.SsmConnectionParams
import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.ClusterData
import com.raldanor.plugin.hpc.common.model.ClusterState
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.google.gson.Gson
import software.amazon.awssdk.arns.Arn

data class ParallelCluster(
    val id: String,
    val label: String,
    val state: ParallelClusterState,
    val backendName: String,
    val scheduler: Scheduler,
    val queues: List<String>,
    val acl: AclData,
    val remoteUserMapper: RemoteUserMapper,
    val options: ParallelClusterOptions
) {

    /**
     * Scheduler.valueOf throws unless the stored scheduler string exactly matches a constant name.
     */
    constructor(cluster: ClusterData) : this(
        id = cluster.id,
        label = cluster.label,
        state = ParallelClusterState.from(cluster),
        backendName = cluster.backendName,
        scheduler = Scheduler.valueOf(cluster.scheduler),
        queues = cluster.queues,
        acl = cluster.acl,
        remoteUserMapper = cluster.remoteUserMapper,
        options = Gson().fromJson(cluster.options, ParallelClusterOptions::class.java)
    )

    /**
     * Keeps the identity, state and ACL from the stored cluster but ignores its JSON options,
     * replacing them entirely with options parsed from input.
     */
    constructor(cluster: ClusterData, input: Map<String, String>) : this(
        id = cluster.id,
        label = cluster.label,
        state = ParallelClusterState.from(cluster),
        backendName = cluster.backendName,
        scheduler = Scheduler.valueOf(cluster.scheduler),
        queues = cluster.queues,
        acl = cluster.acl,
        remoteUserMapper = cluster.remoteUserMapper,
        options = ParallelClusterOptions(input)
    )

    fun commonState(): ClusterState = state.commonState()

    /**
     * The options are written back as JSON, the same form the first secondary constructor reads.
     */
    fun clusterData(): ClusterData = ClusterData(
        id,
        label,
        commonState(),
        backendName,
        scheduler.name,
        queues,
        acl,
        remoteUserMapper,
        Gson().toJson(options)
    )

    fun connectionParams(): ParallelClusterConnectionParams {

        // Checked when the method is called, so a cluster without a known instanceId fails here
        // with this message.
        val masterInstanceId = requireNotNull(options.instanceId) {
            "ParallelCluster master node instanceId must be set before using an SSM Connection"
        }

        return object : ParallelClusterConnectionParams {
            override val profileName: String
                get() = options.profileName
            override val region: String
                get() = options.region
            override val instanceId: String = masterInstanceId
            override val ssmRoleArn: String
                get() = options.ssmRoleArn
        }
    }

    fun s3ConnectionParameters(): S3ConnectionParams = object : S3ConnectionParams {
        override val region: String
            get() = options.region
        override val profileName: String
            get() = options.profileName
        // Evaluated once, when the object is created; a bucket ARN such as arn:aws:s3:::my-bucket
        // yields my-bucket, and a malformed ARN makes s3ConnectionParameters() throw.
        override val bucketName = Arn.fromString(options.bucketArn).resourceAsString()
        override val roleArn: String
            get() = options.s3RoleArn
    }

    data class ParallelClusterOptions(
        // EngineFrame Configuration
        val profileName: String,
        val region: String,
        val config: String? = null,
        val bucketArn: String,
        val ssmRoleArn: String,
        val s3RoleArn: String,
        val pclusterRoleArn: String,
        val cloudformationStackArn: String? = null,
        // Runtime info
        val instanceId: String? = null
    ) {
        /**
         * Any missing required key makes requireNotNull throw IllegalArgumentException; absent
         * optional keys become null, and unknown keys are ignored.
         */
        constructor(input: Map<String, String>) : this(
            profileName = requireNotNull(input["profileName"]),
            region = requireNotNull(input["region"]),
            config = input["config"],
            bucketArn = requireNotNull(input["bucketArn"]),
            instanceId = input["instanceId"],
            cloudformationStackArn = input["cloudformationStackArn"],
            ssmRoleArn = requireNotNull(input["ssmRoleArn"]),
            s3RoleArn = requireNotNull(input["s3RoleArn"]),
            pclusterRoleArn = requireNotNull(input["pclusterRoleArn"])
        )
    }

    /**
     * Connection parameters for this cluster; they add no members to SsmConnectionParams.
     */
    interface ParallelClusterConnectionParams : SsmConnectionParams

}
