/*
 * Binds AclData columns to JSON text through the generic Gson-based handler.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData

class AclDataTypeHandler : JsonTypeHandler<AclData>(AclData::class.java)
