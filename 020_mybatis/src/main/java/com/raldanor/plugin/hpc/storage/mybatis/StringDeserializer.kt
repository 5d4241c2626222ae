/*
 * Gson deserializer for a value encoded as a JSON string: it takes the string content of the
 * element and parses that text again into the requested type.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class StringDeserializer<T> : JsonDeserializer<T> {

    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): T {
        return Gson().fromJson(json.asString, typeOfT)
    }

}
