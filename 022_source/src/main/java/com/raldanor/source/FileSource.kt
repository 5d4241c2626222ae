/*
 * Exposes a readable file as a source, reading it through a file stream and taking change times
 * from the supplied FileTimestamp.
 */
package com.raldanor.source

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

class FileSource : AbstractSource {
    private val file:File
    private val fileTimestamp:FileTimestamp

    constructor(file: File, fileTimestamp: FileTimestamp): super() {
        // Make sure we have access to the file
        if (!file.exists()) {
            // Failures here surface as SourceCreateException when the source is created rather
            // than at first read.
            throw SourceFactory.SourceCreateException("The file[" + file.absolutePath + "] does not exist.");
        }
        if (!file.canRead()) {
            throw SourceFactory.SourceCreateException("The file[" + file.absolutePath + "] is not readable.");
        }
        this.file = file;
        this.fileTimestamp = fileTimestamp;
        // Seeding lastModified makes the first wasModified call return false unless the file
        // changed after construction.
        val timeStamp = fileTimestamp.getTimestamp(file)
        if(timeStamp != null) {
            lastModified = timeStamp
        }
    }

    override fun toString(): String {
        return "FileSource[" + file + ']'
    }

    override fun inputStream(): InputStream {
        return FileInputStream(file)
    }

    override protected fun getCurrentModified(): Long? {
        return fileTimestamp.getTimestamp(file)
    }

    override fun resourceName(): String {
        return file.name
    }
}
