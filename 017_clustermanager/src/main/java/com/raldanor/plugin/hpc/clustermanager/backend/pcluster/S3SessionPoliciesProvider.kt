package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyDocument
import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyEffect
import com.raldanor.plugin.hpc.clustermanager.backend.aws.PolicyStatement

class S3SessionPoliciesProvider {

  /**
   * Policy allowing PutObject under each of the given paths
   */
  fun createS3PutObjectSessionPolicyDocument(bucketArn: String, vararg paths: String) =
          PolicyDocument(
                  Statement = listOf(PolicyStatement(
                                  Effect = PolicyEffect.Allow,
                                  Action = listOf("s3:PutObject"),
                                  Resource = paths.map { "${bucketArn}/$it/*" }
                          ).apply { Sid = "AllowAllS3ActionsInUserFolder" }))

  /**
   * The spread passes the paths on unchanged; with no paths, the statement's Resource list is
   * empty.
   */
  fun createS3PutObjectSessionPolicy(bucketArn: String, vararg paths: String) =
          createS3PutObjectSessionPolicyDocument(bucketArn, *paths).toJson()

  /**
   * Policy allowing listing of the given prefixes and get/delete of objects under them
   */
  fun  createS3GetDeleteObjectSessionPolicyDocument(bucketArn: String, vararg paths: String) =
          PolicyDocument(
                  Statement = listOf(
                          PolicyStatement(
                                  Effect = PolicyEffect.Allow,
                                  Action = listOf("s3:ListBucket"),
                                  Resource = listOf(bucketArn),
                                  Condition = ("StringLike" to ("s3:prefix" to paths.toList()))
                          ),
                          PolicyStatement(
                                  Effect = PolicyEffect.Allow,
                                  Action = listOf(
                                          "s3:GetObject",
                                          "s3:DeleteObject"
                                  ),
                                  Resource = paths.map { "$bucketArn/$it/*" }
                          )
                  )
          )

  /**
   * In the underlying document, ListBucket is granted on the bucket ARN itself, guarded by
   * StringLike on s3:prefix against the paths as given, so a listing request must use one of those
   * exact prefix strings unless a path holds wildcards.
   */
  fun createS3GetDeleteObjectSessionPolicy(bucketArn: String, vararg paths: String) =
          createS3GetDeleteObjectSessionPolicyDocument(bucketArn, *paths ).toJson()

  /**
   * Unlike the vararg version, this takes one key, sets no Sid, and grants Get/Delete on
   * "<bucketArn>/<key>" itself rather than on keys beneath it.
   */
  fun createS3GetDeleteObjectSessionPolicy1(bucketArn: String, key: String): String {
    // trimIndent strips the common leading indentation and drops the blank first and last lines.
    return """
       {
         "Version": "2012-10-17",
         "Statement": [
           { 
             "Effect": "Allow",
             "Action": ["s3:ListBucket"],
             "Resource": ["$bucketArn"],
             "Condition": {
               "StringLike": {
                    "s3:prefix": "$key"
               }
             }
           },
           {
             "Effect": "Allow",
             "Action": [
                  "s3:GetObject",
                  "s3:DeleteObject"
             ],
             "Resource": ["$bucketArn/$key"]
           }
         ]
       }
      """.trimIndent()
  }
}
