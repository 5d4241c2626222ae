/*
 * Expansion contract whose nullable expand returns null for null and hands every other key to
 * expandNotNull.
 */
package com.raldanor.util

interface StringExpander {
    fun expand(key: String?): String? =key?.let { expandNotNull(it) }
    fun expandNotNull(key: String): String
}
