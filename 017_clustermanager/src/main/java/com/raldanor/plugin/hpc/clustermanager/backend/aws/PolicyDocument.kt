/*
 * Models an AWS policy document and serializes it to JSON with Gson, whose field names come
 * straight from the capitalized property names.
 */
package com.raldanor.plugin.hpc.clustermanager.backend.aws

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonSerializer

data class PolicyDocument(val Version: String = "2012-10-17", val Statement: List<PolicyStatement>) {

    companion object {
        /**
         * Nested pairs recurse through this adapter, so ("StringEquals" to ("k" to "v")) becomes
         * {"StringEquals":{"k":"v"}}.
         */
        val gson: Gson = GsonBuilder().also {
            // a Pair is written as a single-entry JSON object: { first: second }
            it.registerTypeAdapter(Pair::class.java, JsonSerializer<Pair<String, Any>> { src, _, context ->
                JsonObject().also { obj ->
                    src?.let { pair ->
                        obj.add(pair.first, context!!.serialize(pair.second))
                    }
                }
            })
        }.create()

    }

    /**
     * Gson skips null fields by default, so an unset Condition or Sid is left out.
     */
    fun toJson(): String = gson.toJson(this)
}
