package com.raldanor.plugin.hpc.common.remoteuser

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.lang.reflect.Type

/**
 * Reads the {"type": class name, "config": mapper JSON} shape written by RemoteUserMapperSerializer,
 * given as JSON or as a string holding it.
 */
class RemoteUserMapperDeserializer : JsonDeserializer<RemoteUserMapper> {

	override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): RemoteUserMapper {
		// A stored column gives the JSON as a string value.
		val o = if (json!!.isJsonPrimitive) JsonParser.parseString(json.asString).asJsonObject else json.asJsonObject
		// config is normally a JSON text; a nested object is taken as its text.
		val config = o.get("config")?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
		return RemoteUserMapperBuilder(o.get("type").asString, config).build()
	}
}
