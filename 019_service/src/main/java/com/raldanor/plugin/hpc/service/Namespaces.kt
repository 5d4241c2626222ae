/*
 * Groups five namespace URI strings as compile-time constants in a companion object, reachable as
 * Namespaces.GRID and so on without an instance.
 */
package com.raldanor.plugin.hpc.service

class Namespaces {
    companion object {
        const val GRID = "http://www.raldanor.com/2000/GRID"
        const val RALDANOR = "http://www.raldanor.com/2000/RaldaNor"
        const val CHART = "http://www.raldanor.com/2010/chart"
        const val EFACTIONS = "http://www.raldanor.com/2009/efactions"
        const val FM = "http://www.raldanor.com/2009/fm"
    }
}
