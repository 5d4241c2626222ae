/*
 * The message joins entity and id, so "cluster" and "c1" give "cluster c1 not found".
 */
package com.raldanor.plugin.hpc.common.model

class EntityNotFoundException(entity: String, entityId: String) : Exception("$entity $entityId not found")
