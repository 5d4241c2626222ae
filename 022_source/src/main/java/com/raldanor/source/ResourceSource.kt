/*
 * Wraps a URL as a source, opening a connection at construction to confirm that it can be read and
 * to record its last-modified time. Later checks open a fresh connection to read that time again,
 * and fall back to the stored value if the connection fails, so an I/O error counts as no change.
 */
package com.raldanor.source

import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.net.URLConnection

class ResourceSource : AbstractSource {

    private val itsResource: URL

    @Throws(SourceFactory.SourceCreateException::class)
    public constructor(resource: String) : this(SourceUtils.toURL(resource))

    public constructor(resource: URL): super() {
        itsResource = resource

        val conn:URLConnection

        try {
            conn = resource.openConnection()
            val inStream = conn.getInputStream()
            inStream.close()
        } catch (ioe: IOException) {
            throw SourceFactory.SourceCreateException(
                    "Unable to open I/O connection to URL (" + itsResource + ')',
                    ioe
            )
        }
        // URLConnection reports 0 when the time is unknown; if it stays 0, wasModified keeps
        // returning false.
        lastModified = conn.lastModified
    }

    override fun toString(): String {
        return "ResourceSource[" + itsResource + ']'
    }

    override fun inputStream(): InputStream {
        return itsResource.openStream()
    }

    override protected fun getCurrentModified(): Long {
        return try {
            val conn:URLConnection = itsResource.openConnection()
            val modified = conn.getLastModified()
            try {
                conn.getInputStream().close()
            } catch (ignored: IOException) {
            }
            modified
        } catch (ex: IOException) {
            this.lastModified
        }
    }

    override protected fun resourceName(): String {
        return itsResource.toExternalForm()
    }
}
