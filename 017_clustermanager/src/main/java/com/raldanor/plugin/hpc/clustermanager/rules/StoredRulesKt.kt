@file:JvmName("StoredRulesKt")

package com.raldanor.plugin.hpc.clustermanager.rules

import com.google.gson.Gson

/**
 * The [Gson] instance used during json de-serialization of rules.
 */
internal var gson: Gson = Gson()
