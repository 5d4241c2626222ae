/*
 * Keeps an environment entry unless its name starts with a drop prefix or is a dropped name; a
 * name in keepVariables is always kept.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.pcluster

class VariablesFilter(private val dropPrefixes: List<String>,
                      private val dropVariables: List<String>,
                      private val keepVariables: List<String>) : (Map.Entry<String, String>) -> Boolean {

    override fun invoke(entry: Map.Entry<String, String>): Boolean =
            (dropPrefixes.none{ entry.key.startsWith(it) } && !dropVariables.contains(entry.key)) || keepVariables.contains(entry.key)
}
