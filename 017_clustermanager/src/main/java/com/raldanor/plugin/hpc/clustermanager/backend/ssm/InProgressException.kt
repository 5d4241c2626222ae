package com.raldanor.plugin.hpc.clustermanager.backend.ssm

/**
 * The SSM command has not reached a final status yet.
 */
class InProgressException : Exception("SSM command still in progress")
