/*
 * Passes each local user name through unchanged as the remote user name.
 */
package com.raldanor.plugin.hpc.common.remoteuser

data class LocalUserAsRemoteUserMapper(val nothing: Void? = null) : RemoteUserMapper {
	override fun mapToRemoteUser(localUser: String): String {
		return localUser
	}

	override fun description(): String {
		return "Multi User 1:1"
	}
}
