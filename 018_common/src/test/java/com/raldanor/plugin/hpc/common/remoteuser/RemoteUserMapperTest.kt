/*
 * Checks that user-mode JSON reads back through RemoteUserMapper.readFromString, including JSON
 * whose config is a nested object or is missing.
 */
package com.raldanor.plugin.hpc.common.remoteuser

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RemoteUserMapperTest {

    @Test
    fun `user mode JSON is read back into the mapper it names`() {
        val single = SingleUserAsRemoteUserMapper("ec2-user")
        // Round trip: the mapper written by toJsonString reads back as an equal mapper.
        assertEquals(single, RemoteUserMapper.readFromString(single.toJsonString()))
        // as sent by the import form: config as a nested object, or missing
        val nested = """{"type":"${SingleUserAsRemoteUserMapper::class.java.name}","config":{"user":"centos"}}"""
        // The nested config's user replaces the portal user.
        assertEquals("centos", RemoteUserMapper.readFromString(nested).mapToRemoteUser("alice"))
        val local = """{"type":"${LocalUserAsRemoteUserMapper::class.java.name}"}"""
        // With no config, the local-user mapper keeps the portal user.
        assertEquals("alice", RemoteUserMapper.readFromString(local).mapToRemoteUser("alice"))
    }
}
