package com.raldanor.storage.mybatis

/**
 * Connection parameters required to initiate a database connection
 */

data class ConnectionParameters(
    val dbUrl: String,
    val username: String,
    val password: String,
    val driver: String? = null
)
