/*
 * Maps every local user name to the one fixed remote user given at construction.
 */
package com.raldanor.plugin.hpc.common.remoteuser

data class SingleUserAsRemoteUserMapper(val user: String): RemoteUserMapper {
	override fun mapToRemoteUser(localUser: String): String {
		return user
	}

	override fun description(): String {
		return "Single User ($user)"
	}
}
