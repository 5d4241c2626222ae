/*
 * Reads one S3 object as UTF-8 text and then deletes it. Each call builds a short-lived client
 * whose temporary credentials come from the connection parameters plus a session policy scoped to
 * that bucket and key, and the client is closed when the call ends.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.s3

import com.raldanor.plugin.hpc.clustermanager.backend.aws.TemporaryCredentialsProvider
import com.raldanor.plugin.hpc.clustermanager.backend.pcluster.S3SessionPoliciesProvider
import com.raldanor.plugin.hpc.common.api.PluginContainer
import software.amazon.awssdk.arns.Arn
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.s3.S3Client
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest
import software.amazon.awssdk.services.s3.model.GetObjectRequest

class S3Backend(private val container: PluginContainer, private val connectionParams: S3ConnectionParams) {

    /**
     * A new client is built on every call, so its credentials are limited to the policy passed in.
     */
    private fun client(policy: String) : S3Client {
        return S3Client.builder()
            .credentialsProvider(credentialsProvider(policy))
            .region(Region.of(this.connectionParams.region))
            .build()
    }

    private fun credentialsProvider(policy : String) : TemporaryCredentialsProvider {
        return TemporaryCredentialsProvider(this.container, this.connectionParams.profileName, this.connectionParams.region, this.connectionParams.roleArn, policy)
    }

    /**
     * Expects a full bucket ARN; S3 is given only its resource part, e.g. "arn:aws:s3:::data"
     * gives "data".
     */
    fun readTextAndDelete(bucketArn: String, key: String): String? {
        val policy = S3SessionPoliciesProvider().createS3GetDeleteObjectSessionPolicy1(bucketArn, key)
        client(policy).use { s3Client ->
            val arn = Arn.fromString(bucketArn)
            val bucketName = arn.resourceAsString()
            val getRequest = GetObjectRequest.builder()
                .bucket(bucketName)
                .key(key)
                .build()

            // A failed read throws out of this method, and nothing is deleted in that case.
            val responseBytes = s3Client.getObjectAsBytes(getRequest).asByteArray()
            val text = String(responseBytes, Charsets.UTF_8)

            // A failed delete is only logged, and the text already read is still returned.
            try {
                val deleteRequest = DeleteObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build()

                s3Client.deleteObject(deleteRequest)
            } catch (e: Exception) {
                this.container.log().error("Failed to delete S3 object $key from bucket $bucketArn", e)
            }

            // Returning from inside use still closes the client.
            return text;
        }
    }

}
