/*
 * Reports whether a source changed by comparing the subclass's current timestamp with the last
 * recorded one.
 */
package com.raldanor.source

abstract class AbstractSource : Source {
    protected var lastModified: Long = 0L

    override fun wasModified(): Boolean {
        val curTime = getCurrentModified()

        if (curTime == null) {
            // Assume the source was modified if we lose
            // the current timestamp.
            return true
        }
        // Storing the new time means later calls return false until the timestamp moves again.
        return if (curTime != lastModified) {
            lastModified = curTime
            true
        } else {
            false
        }
    }

    abstract protected fun getCurrentModified(): Long?
    abstract protected fun resourceName(): String?
}
