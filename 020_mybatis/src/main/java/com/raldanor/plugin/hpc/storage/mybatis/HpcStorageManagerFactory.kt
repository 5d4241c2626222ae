/*
 * Builds the HPC storage manager by offering the base factory four database systems, each paired
 * with its own mapper interface. The manager it returns has already had tryInitDBSchema called on
 * it.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager
import com.raldanor.storage.mybatis.DBManagerFactory
import com.raldanor.storage.mybatis.DBSystem
import com.raldanor.storage.mybatis.DBSystem.CustomSystem
import com.raldanor.storage.mybatis.DBSystem.DerbySystem
import com.raldanor.storage.mybatis.DBSystem.MySqlSystem
import com.raldanor.storage.mybatis.DBSystem.OracleSystem

import org.apache.avalon.framework.logger.Logger

class HpcStorageManagerFactory(log: Logger) : DBManagerFactory<HpcStorageMapper>(log) {

    fun createDBManager(prm: ConnectionParameters): DBManager<HpcStorageMapper> =
            super.createDBManager(prm,
                    listOf(
                            DerbySystem(DerbyMapper::class.java),
                            OracleSystem(OracleMapper::class.java),
                            MySqlSystem(MySqlMapper::class.java),
                            CustomSystem(CustomMapper::class.java)
                    ))

    /**
     * Each new manager is returned only after tryInitDBSchema has run, so schema setup is
     * attempted before any caller uses it.
     */
    override fun dbManager(log: Logger, dbSystem: DBSystem<out HpcStorageMapper>, prm: ConnectionParameters): DBManager<HpcStorageMapper> =
            HpcStorageManager(log, dbSystem, prm).tryInitDBSchema()
}
