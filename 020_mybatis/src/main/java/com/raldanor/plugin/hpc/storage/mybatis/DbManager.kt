package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager

/**
 * DbManager is an object singleton that returns a new instance of DBManager<HpcStorageMapper>
 * on every call.
 */
internal object DbManager: () -> DBManager<HpcStorageMapper> {
    /**
     * Connection settings are read from MyBatisStorage on each call, so every manager uses the
     * values it holds at that moment.
     */
    override fun invoke() =
        HpcStorageManagerFactory(MyBatisStorage.log)
            .createDBManager(
                ConnectionParameters(
                    MyBatisStorage.dbUrl,
                    MyBatisStorage.username,
                    MyBatisStorage.password,
                    MyBatisStorage.driver)
            )
}
