/*
 * Holds one SSM command record and inserts it as a log entry when invoked with a mapper.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.SsmCommandData

internal class AddSsmCommandLog(private val ssmCommandData: SsmCommandData) : (HpcStorageMapper) -> Unit {
    override fun invoke(it: HpcStorageMapper) = it.insertSsmCommandLog(ssmCommandData)
}
