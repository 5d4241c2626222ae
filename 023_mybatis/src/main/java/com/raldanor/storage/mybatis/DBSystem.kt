/*
 * Maps JDBC connection parameters to a database family. Each nested subclass recognizes URLs by
 * prefix in accepts, builds a URL asking the database to create itself, and supplies a default
 * driver class. driverClassname picks the driver and checks it, failing with a logged
 * IllegalStateException. The private constructor limits subclasses to the nested ones.
 */
package com.raldanor.storage.mybatis

import org.apache.avalon.framework.logger.Logger

abstract class DBSystem<Mapper> private constructor(private val driver: String?, val mapper: Class<Mapper>) {

  abstract fun createDatabaseUrl(prm: ConnectionParameters): String

  abstract fun accepts(prm: ConnectionParameters): Boolean

  fun driverClassname(log: Logger, prm: ConnectionParameters): String {
    // A null or blank prm.driver falls back to the subclass default. For example, CustomSystem
    // with no driver gets null here and fails below.
    val driverClassname = if (prm.driver.isNullOrBlank()) this.driver else prm.driver
    if (driverClassname.isNullOrBlank()) {
      val errorMessage = "Invalid configuration parameter (driver) with value (${prm.driver})"
      log.error(errorMessage)
      throw IllegalStateException(errorMessage)
    }
    log.debug("Loading JDBC driver ($driverClassname)")
    val isDriverLoaded = checkDriverClassAvailable(driverClassname!!)
    if (!isDriverLoaded) {
      val errorMessage = "Driver " + driverClassname + " can not be instantiated."
      log.error(errorMessage)
      throw IllegalStateException(errorMessage)
    }
    return driverClassname
  }

  /**
   * Returns true only if the class loads and a no-argument instance is created; any exception
   * becomes false.
   */
  protected fun checkDriverClassAvailable(driverClassname: String): Boolean {
    try {
      Class.forName(driverClassname).newInstance()
      return true
    } catch (ex: Exception) {
      return false
    }
  }

  class DerbySystem<Mapper>(mapper: Class<Mapper>) : DBSystem<Mapper>("org.apache.derby.jdbc.ClientDriver", mapper) {
    /**
     * For example, "jdbc:derby:sample" becomes "jdbc:derby:sample;create=true".
     */
    override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl};create=true"
    override fun accepts(prm: ConnectionParameters): Boolean = prm.dbUrl.startsWith("jdbc:derby:")
  }

  class OracleSystem<Mapper>(mapper: Class<Mapper>) : DBSystem<Mapper>("oracle.jdbc.OracleDriver", mapper) {
    /**
     * Declared as Nothing because every call throws: the Oracle database must already exist.
     */
    override fun createDatabaseUrl(prm: ConnectionParameters): Nothing =
      throw UnsupportedOperationException("${javaClass.name} requires at least the empty Database to be previously created")

    override fun accepts(prm: ConnectionParameters): Boolean = prm.dbUrl.startsWith("jdbc:oracle:")
  }

  class MySqlSystem<Mapper>(mapper: Class<Mapper>) : DBSystem<Mapper>("com.mysql.jdbc.Driver", mapper) {
    override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl}?createDatabaseIfNotExist=true"
    override fun accepts(prm: ConnectionParameters): Boolean = prm.dbUrl.startsWith("jdbc:mysql:")
  }

  class CustomSystem<Mapper>(mapper: Class<Mapper>) : DBSystem<Mapper>(null, mapper) {
    override fun createDatabaseUrl(prm: ConnectionParameters): String = "${prm.dbUrl};create=true"
    /**
     * Accepts any URL but has no default driver, so prm.driver must be set or driverClassname
     * throws.
     */
    override fun accepts(prm: ConnectionParameters): Boolean = true
  }
}
