/*
 * Wraps replacing a cluster's ACL as a mapper function; a null acl is passed straight to the
 * mapper.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData

internal class UpdateClusterAclAction (private val clusterId: String, private val acl: AclData?) : (HpcStorageMapper) -> Unit {

    override fun invoke(it: HpcStorageMapper) {
        it.updateClusterAcl(clusterId, acl)
    }

}
