/*
 * Wraps the system clock, returning the current time in epoch milliseconds.
 */
package com.raldanor.plugin.hpc.common

object CurrentTime {
    fun millis(): Long {return System.currentTimeMillis()}
}
