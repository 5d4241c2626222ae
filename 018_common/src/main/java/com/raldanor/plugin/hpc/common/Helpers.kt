package com.raldanor.plugin.hpc.common

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.apache.avalon.framework.logger.Logger
import java.io.ByteArrayInputStream
import java.util.Base64
import java.util.zip.GZIPInputStream

/**
 * Runs block and logs at debug level how long it took and whether it threw.
 */
inline fun <T> measureTime(log: Logger, description: String, block: () -> T): T {
    val start = System.currentTimeMillis()
    var failure: Exception? = null
    try {
        return block()
    } catch (e: Exception) {
        failure = e
        throw e
    } finally {
        val outcome = failure?.let { "FAILURE, exception ${it::class} and error message ${it.message}" } ?: "SUCCESS"
        log.debug("MONITORING: $description executed in ${System.currentTimeMillis() - start} msec with outcome $outcome")
    }
}

/**
 * Runs block; an exception is logged as an error with message and gives null.
 */
inline fun <T> tryAndLog(log: Logger, message: String, block: () -> T): T? =
    try {
        block()
    } catch (e: Exception) {
        log.error(message, e)
        null
    }

/**
 * Maps the elements concurrently, keeping their order.
 */
suspend fun <A, B> Iterable<A>.pmap(f: suspend (A) -> B): List<B> = coroutineScope {
    map { async { f(it) } }.awaitAll()
}

/**
 * Decodes base64 text; line breaks and spaces inside it (wrapped command output) are ignored.
 */
fun String.base64decode(): ByteArray = Base64.getMimeDecoder().decode(this)

/**
 * Unzips gzip data into UTF-8 text.
 */
fun ByteArray.gunzip(): String =
    GZIPInputStream(ByteArrayInputStream(this)).use { it.readBytes().toString(Charsets.UTF_8) }
