package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.GsonBuilder

interface RemoteUserMapper {

	/**
	 * It maps a local user (name) to a remote user (name)
	 *
	 */
	fun mapToRemoteUser(localUser: String): String

	/**
	 * Description of how it maps a local user (name) to a remote user (name) i.e. 1:1, always via a specific user etc.
	 *
	 */
	fun description(): String

	/**
	 * JSON (de)serialisation
	 *
	 */
	companion object {

		/**
		 * Reads that same wrapped shape back through RemoteUserMapperDeserializer.
		 */
		fun readFromString(json: String): RemoteUserMapper {
			val builder = GsonBuilder()
				.also { it.registerTypeAdapter(RemoteUserMapper::class.java, RemoteUserMapperDeserializer()) }
			return builder.create().fromJson(json, RemoteUserMapper::class.java)
		}
	}

	/**
	 * Produces the RemoteUserMapperBuilder shape: the concrete class name plus the mapper's own
	 * fields as a nested JSON string.
	 */
	fun toJsonString(): String {
		val builder = GsonBuilder().also { it.registerTypeAdapter(this::class.java, RemoteUserMapperSerializer()) }
		return builder.create().toJson(this)
	}
}
