package com.raldanor.source

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.Charset

class DefaultSourceFactory : SourceFactory {

    private val fileTimestamp: FileTimestamp

    public constructor(fileTimestamp: FileTimestamp) {
        this.fileTimestamp = fileTimestamp
    }

    @Throws(MalformedURLException::class)
    fun newUrl(spec: String): URL {
        return URL(spec)
    }

    @Throws(UnsupportedEncodingException::class)
    fun decode(encoded: String, enc: String = Charset.defaultCharset().name()): String {
        return URLDecoder.decode(encoded, enc)
    }

    fun newFile(path: String): File {
        return File(path)
    }

    fun newResourceSource(resource: String): ResourceSource {
        return ResourceSource(resource)
    }

    fun sdfTreeSource(file: File): SdfTreeSource {
        return SdfTreeSource(file)
    }

    @Throws(SourceFactory.SourceCreateException::class)
    fun fileSource(file: File): FileSource {
        return FileSource(file, fileTimestamp);
    }

    /**
     * Create a Source from a system identifier.
     *
     * @param systemID A system identifier.  This must not be null.
     *
     * @return A new Source object based on the system identifier.
     *
     * @throws SourceFactory.SourceCreateException if the source could not be created.
     */
    @Throws(SourceFactory.SourceCreateException::class)
    override fun create(systemID: String): Source? {
        var source: AbstractSource? = null
        // A blank identifier yields null rather than an exception.
        if (systemID.isBlank()) {
            return source
        }

        try {
            val url = newUrl(systemID);
            val path = url.path
            // The URL path is percent-decoded with the platform default charset by default, e.g.
            // "a%20b.xml" becomes "a b.xml".
            val file = newFile(decode(path))

            // Protocols other than file and sdftree pass the whole identifier to ResourceSource,
            // which throws SourceCreateException if it cannot be opened.
            source = when (url.protocol) {
                "file" -> fileSource(file)
                "sdftree" -> sdfTreeSource(file)
                else -> newResourceSource(systemID) // default resource setup.
            }

        } catch (e: MalformedURLException) {
            // treat this as a file.
            val file: File = newFile(systemID)
            // An identifier without a scheme, such as "conf/app.xml", makes URL throw. It is then
            // used as a local path if that exists, otherwise as a resource name.
            source = when {
                file.exists() -> fileSource(file)
                else -> newResourceSource(systemID)
            }

        }

        return source
    }
}
