package com.raldanor.plugin.hpc.clustermanager.backend.s3

/**
 * Where and as whom S3 is reached: the bucket and the role assumed with the named local profile.
 */
interface S3ConnectionParams {
    val region: String
    val profileName: String
    val bucketName: String
    val roleArn: String
}
