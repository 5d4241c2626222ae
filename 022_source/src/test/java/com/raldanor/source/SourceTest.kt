/*
 * Checks that DefaultSourceFactory picks FileSource, ResourceSource or SdfTreeSource from the form
 * of the string and returns null for a blank one. It also checks that a FileSource reports a
 * changed timestamp once. The second test opens an sdftree URL directly and inspects the XML
 * rendered for a folder.
 */
package com.raldanor.source

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URL

/** Needs -Djava.protocol.handler.pkgs=com.raldanor.common.utils.xml.handlers, as the host sets it. */
class SourceTest {

    private val factory = DefaultSourceFactory(object : FileTimestamp {
        // A lastModified of 0 becomes null.
        override fun getTimestamp(file: File): Long? = file.lastModified().takeIf { it != 0L }
    })

    @Test
    fun createsFileResourceAndSdfTreeSources(@TempDir dir: File) {
        // toURI percent-encodes the space in the name, so the read below also resolves an encoded
        // file URI.
        val file = File(dir, "conf a.xml").apply { writeText("<a/>") }

        val fileSource = factory.create(file.toURI().toString())
        assertTrue(fileSource is FileSource)
        assertEquals("<a/>", fileSource!!.inputStream().use { String(it.readBytes()) })
        assertFalse(fileSource.wasModified())
        file.setLastModified(file.lastModified() + 5000)
        assertTrue(fileSource.wasModified())
        // The second call returns false, so a detected change is reported only once.
        assertFalse(fileSource.wasModified())

        assertTrue(factory.create("java/lang/Object.class") is ResourceSource)
        assertTrue(factory.create("sdftree://" + dir.absolutePath) is SdfTreeSource)
        assertTrue(factory.create(" ") == null)
    }

    @Test
    fun sdftreeFolderRendersDescriptorAndIgnores(@TempDir dir: File) {
        File(dir, ".effolder").writeText("name=Services\nid=svc\nclass=big\n")
        // The .effolder lines supply the id, class and name checked below, and the skip.* pattern
        // keeps skip.xml out of the listing.
        File(dir, ".efignore").writeText("skip.*\n")
        File(dir, "b.xml").writeText("<b/>")
        File(dir, "skip.xml").writeText("<s/>")
        File(dir, "sub").mkdir()

        val xml = URL("sdftree://" + dir.absolutePath).openStream().use { String(it.readBytes()) }

        assertTrue(xml.contains("id=\"svc\""), xml)
        assertTrue(xml.contains("class=\"big\""), xml)
        assertTrue(xml.contains("<ef:name>Services</ef:name>"), xml)
        // The subfolder's sdftree entry comes before the file entry.
        assertTrue(xml.indexOf("sdftree://" + File(dir, "sub").absolutePath) < xml.indexOf("file://" + File(dir, "b.xml").absolutePath), xml)
        assertFalse(xml.contains("skip.xml"), xml)
    }
}
