/*
 * Builds a Source from a system identifier, reporting failures through the nested exception, which
 * carries a message, a cause or both.
 */
package com.raldanor.source

interface SourceFactory {

    @Throws(SourceCreateException::class)
    fun create(systemID: String): Source?

    class SourceCreateException : Exception {
        constructor(message: String?) : super(message)
        constructor(throwable: Throwable?) : super(throwable)
        constructor(message: String?, throwable: Throwable?) : super(message, throwable)
    }
}
