/*
 * Fills $(name) and ${name} placeholders from the map; the name "/" becomes the platform file
 * separator, and unknown names are left as written.
 */
package com.raldanor.util

import java.io.File

class MapBasedStringExpander(private val map: Map<String, String>) : StringExpander {
    override fun expandNotNull(key: String): String {
        // The $(...) pass runs first, so a value it inserts may hold ${...} placeholders that the
        // outer pass then fills.
        return expand(Regex("""\$\{(.+?)}"""), expand(Regex("""\$\((.+?)\)"""), key))
    }

    private fun expand(regex: Regex, value: String) = regex.replace(value) {
        when (val group = it.groupValues[1]) {
            "/" -> fileSeparator()
            else -> map[group] ?: it.value
        }
    }

    private fun fileSeparator(): String {
        return File.separatorChar.toString()
    }
}
