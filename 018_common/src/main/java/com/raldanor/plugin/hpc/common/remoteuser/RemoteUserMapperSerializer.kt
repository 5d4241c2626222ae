/*
 * Encodes any mapper as a builder record that holds its runtime class name plus its own field
 * JSON.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

class RemoteUserMapperSerializer : JsonSerializer<RemoteUserMapper> {

	override fun serialize(mapper: RemoteUserMapper?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
		val it = mapper!!
		val gson = Gson()
		// This plain Gson has no adapter registered, so the inner toJson encodes the mapper's
		// fields without calling this serializer again.
		return gson.toJsonTree(RemoteUserMapperBuilder(it::class.java.name, gson.toJson(it)))
	}
}
