/*
 * Covers three utilities: plugin properties merged from a version folder and a global conf folder,
 * a map-based string expander, and TTL duration parsing.
 */
package com.raldanor.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class UtilTest {

    @Test
    fun pluginPropertiesReadVersionThenGlobalConf(@TempDir root: File) {
        // Only files ending in .efconf are read; notes.txt sits in the same folder, and its key C
        // must stay absent.
        File(root, "ef/plugins/hpc/conf").apply { mkdirs() }.let {
            File(it, "a.efconf").writeText("A=version\nB=version\n")
            File(it, "notes.txt").writeText("C=ignored\n")
        }
        // The global folder also sets B, and the assertions expect its value to win over the
        // version folder's.
        File(root, "conf/plugins/hpc").apply { mkdirs() }.let { File(it, "b.efconf").writeText("B=global\n") }

        val props = RaldaNorPluginProperties.getProperties("$root/ef", "$root/conf", "hpc")

        assertEquals("version", props.getProperty("A"))
        assertEquals("global", props.getProperty("B"))
        assertNull(props.getProperty("C"))
        // A plugin with no folders yields an empty set rather than an error.
        assertEquals(0, RaldaNorPluginProperties.getProperties("$root/ef", "$root/conf", "none").size)
    }

    @Test
    fun expanderRunsParenthesesBeforeBraces() {
        val expander = MapBasedStringExpander(mapOf("a" to "\${b}", "b" to "x"))
        // $(a) expands to ${b}, which the later brace pass turns into x. $(/) gives the file
        // separator, and the unknown $(c) is left as written.
        assertEquals("x${File.separator}x\$(c)", expander.expandNotNull("\$(a)\$(/)\${b}\$(c)"))
        assertNull(expander.expand(null))
    }

    @Test
    fun ttlSumsUnitsAndKeepsShortcuts() {
        // 1d2h is 93,600,000 ms and 1m30s is 90,000 ms; the parts are summed.
        assertEquals(93_600_000L + 90_000L, TTL.getTime("1d2h1m30s"))
        assertEquals(-5_400_000L, TTL.getTime("-1h30m"))
        assertEquals(-1L, TTL.getTime("-1"))
        assertEquals(Long.MAX_VALUE, TTL.getTime("forever"))
        // A bare positive number gives 0, while "-1" is kept as -1, and blank input gives null.
        assertEquals(0L, TTL.getTime("10"))
        assertNull(TTL.getTime(" "))
    }
}
