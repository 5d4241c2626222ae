/*
 * Wraps a value in single quotes after escaping it character by character, so it can sit as a
 * JavaScript string literal inside markup.
 */
package com.raldanor.plugin.hpc.service.actions

internal object ActionRendererQuoteArgument : (String) -> CharSequence {
    override fun invoke(value: String) = "'${escapeJavascriptString(value)}'"

    private fun escapeJavascriptString(value: String): String {
        val builder = StringBuilder(value.length)
        for (c in value) {
            when (c) {
                '\\' -> builder.append("\\\\")
                '\'' -> builder.append("\\'")
                '"' -> builder.append("\\\"")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '<' -> builder.append("\\x3C")
                '>' -> builder.append("\\x3E")
                '&' -> builder.append("\\x26")
                '\u2028' -> builder.append("\\u2028")
                '\u2029' -> builder.append("\\u2029")
                else -> if (c < ' ') builder.append(String.format("\\u%04x", c.toInt())) else builder.append(c)
            }
        }
        return builder.toString()
    }
}
