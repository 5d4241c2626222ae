/*
 * Stores any Map as JSON text and reads it back as a raw map.
 */
package com.raldanor.plugin.hpc.storage.mybatis

class MapHandler : JsonTypeHandler<Map<*, *>>(Map::class.java)
