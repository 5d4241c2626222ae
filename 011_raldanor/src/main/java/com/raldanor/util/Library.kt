/*
 * Small extensions: Boolean side effects that return the receiver for chaining, a fallback for
 * null or blank text, and truth-word parsing.
 */
package com.raldanor.util

inline fun Boolean.ifTrueAlso(
    block: () -> Unit
): Boolean {
    if (this) {
        block()
    }
    return this
}

inline fun Boolean.ifFalseAlso(
    block: () -> Unit
): Boolean {
    if (!this) {
        block()
    }
    return this
}

inline fun String?.ifNullOrBlank(block: () -> String): String {
    return if (this==null || this.isBlank()) block() else this
}

/**
 * Trims and lowercases first, so " Yes " counts as true; null and any unlisted word give false.
 */
fun String?.isTrue(): Boolean = listOf("true","yes","on").contains(this?.trim()?.toLowerCase())
