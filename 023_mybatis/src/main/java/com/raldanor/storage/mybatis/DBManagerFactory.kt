/*
 * Selects a DBSystem for given connection parameters and lets a subclass build the matching
 * DBManager.
 */
package com.raldanor.storage.mybatis

import org.apache.avalon.framework.logger.Logger

abstract class DBManagerFactory<Mapper>(val log: Logger) {

    fun createDBManager(prm: ConnectionParameters, dbSystems: List<DBSystem<out Mapper>>): DBManager<Mapper> {
        // Takes the earliest accepting system in list order; throws NoSuchElementException when
        // none accepts.
        val system = dbSystems.first { it.accepts(prm) }
        return dbManager(log, system, prm)
    }

    protected abstract fun dbManager(
        log: Logger,
        dbSystem: DBSystem<out Mapper>,
        prm: ConnectionParameters
    ): DBManager<Mapper>
}
