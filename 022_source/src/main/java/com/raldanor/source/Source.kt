/*
 * Contract for a readable resource that can report whether it changed.
 */
package com.raldanor.source

import java.io.IOException
import java.io.InputStream

interface Source {

    fun wasModified(): Boolean

    @Throws(IOException::class)
    fun inputStream(): InputStream
}
