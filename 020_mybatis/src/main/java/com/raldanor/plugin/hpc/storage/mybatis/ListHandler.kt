/*
 * Stores any List as JSON text and reads it back as a raw list.
 */
package com.raldanor.plugin.hpc.storage.mybatis

class ListHandler : JsonTypeHandler<List<*>>(List::class.java)
