/*
 * Groups sources so that a change in any member counts as a change, while reads come from the
 * first non-null source added, or an empty stream if there is none.
 */
package com.raldanor.source

import java.io.InputStream

class CompositeSource : Source {

    private val sources = mutableSetOf<Source>()
    private var rootSource: Source? = null

    public constructor() : this(null)

    public constructor(source: Source?) {
        add(source)
    }

    override fun wasModified(): Boolean {
        // The check stops at the first modified source, so the sources after it are not checked on
        // that call.
        return sources.any { it.wasModified() }
    }

    override fun inputStream(): InputStream {
        return rootSource?.inputStream() ?: NullInputStream
    }

    public fun add(source: Source?) {
        source?.also { sources.add(it) }
        if(rootSource == null) {
            rootSource = source
        }
    }

    override fun toString(): String {
        return "CompositeSource($sources)"
    }

}
