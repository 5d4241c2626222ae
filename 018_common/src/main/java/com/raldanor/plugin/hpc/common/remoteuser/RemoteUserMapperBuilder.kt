/*
 * Recreates a mapper by loading the class named by type and filling its fields from the config
 * JSON through Gson.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson

data class RemoteUserMapperBuilder(val type: String, val config: String?) {

	@Suppress("UNCHECKED_CAST")
	fun build(): RemoteUserMapper {
		val gson = Gson()
		// A null config is read as an empty JSON object.
		val config: String = config ?: "{}"
		val c = Class.forName(type) as Class<RemoteUserMapper>
		return gson.fromJson(config, c)
	}
}
