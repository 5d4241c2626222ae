/*
 * Resolves resource strings to URLs, trying the context class loader, or this object's loader,
 * before parsing the string as a URL.
 */
package com.raldanor.source

import java.net.MalformedURLException
import java.net.URL

object SourceUtils {

    private fun classLoader(): ClassLoader = Thread.currentThread().contextClassLoader ?: javaClass.classLoader

    // Classpath resource first, otherwise the string is taken as a URL
    @Throws(SourceFactory.SourceCreateException::class)
    fun toURL(resource: String): URL = classLoader().getResource(resource)
            ?: try {
                newUrl(resource)
            } catch (ex: MalformedURLException) {
                // A string that is neither a classpath resource nor a valid URL fails with the
                // parse error as cause.
                throw SourceFactory.SourceCreateException("The resource ($resource) is not valid", ex)
            }

    @Throws(MalformedURLException::class)
    private fun newUrl(resource: String) = URL(resource)
}
