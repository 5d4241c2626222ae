/*
 * Parses and formats rule ids written as a factory name, a slash and that factory's rule id.
 */
package com.raldanor.plugin.hpc.clustermanager.rules

data class RuleId(val factoryName: String, val id: String) {
    fun stringValue(): String  = "$factoryName/$id"

    companion object {
        fun fromString(stringValue: String): RuleId {
            // Limit 2 keeps later slashes in the id: "a/b/c" gives id "b/c".
            val parts = stringValue.split("/", limit = 2)

            if (parts.size != 2) {
                throw IllegalArgumentException("Invalid rule id $stringValue: expected pattern <<name/id>>")
            }

            return RuleId(parts[0], parts[1])
        }
    }

}
