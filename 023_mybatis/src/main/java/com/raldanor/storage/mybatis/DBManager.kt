package com.raldanor.storage.mybatis

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mchange.v2.c3p0.ComboPooledDataSource

import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.sql.Clob
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

import org.apache.avalon.framework.logger.Logger
import org.apache.ibatis.datasource.pooled.PooledDataSource
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource
import org.apache.ibatis.session.SqlSession
import org.apache.ibatis.session.SqlSessionFactory
import org.apache.ibatis.session.SqlSessionFactoryBuilder

/**
 * Manages the lifecycle of a storage DB
 * @param[Mapper] Type of MyBatis mapper actually supported
 * @param[log] EF Logger
 * @param[dbSystem] Target DB system
 * @param[prm] Connection parameters
 */
abstract class DBManager<Mapper>(
    protected val log: Logger,
    private val dbSystem: DBSystem<out Mapper>,
    protected val prm: ConnectionParameters
) {
    /**
     * Built in the base constructor, so configStream() and other overrides run before subclass
     * properties are initialized.
     */
    protected val sessionFactory: SqlSessionFactory = createSessionFactory()

    private fun createSessionFactory(): SqlSessionFactory =
        InputStreamReader(configStream(), Charset.defaultCharset()).use { reader ->
        val sessionFactory = SqlSessionFactoryBuilder().build(reader)
        val environment = sessionFactory.configuration.environment
        // Driver, URL and credentials from prm override any set in the XML configuration; any
        // other data source type fails construction.
        when (val dataSource = environment.dataSource) {
            is PooledDataSource -> {
                log.debug("Setting up DBMS Pooled Datasource")
                dataSource.driver = dbSystem.driverClassname(log, prm)
                dataSource.url = prm.dbUrl
                dataSource.username = prm.username
                dataSource.password = prm.password
            }
            is UnpooledDataSource -> {
                log.debug("Setting up DBMS Unpooled Datasource")
                dataSource.driver = dbSystem.driverClassname(log, prm)
                dataSource.url = prm.dbUrl
                dataSource.username = prm.username
                dataSource.password = prm.password
            }
            is ComboPooledDataSource -> {
                log.debug("Setting up DBMS C3P0 Datasource")
                dataSource.driverClass = dbSystem.driverClassname(log, prm)
                dataSource.jdbcUrl = prm.dbUrl
                dataSource.user = prm.username
                dataSource.password = prm.password
            }
            else -> throw RuntimeException("Unknown DataSource type ${dataSource::class.java}")
        }
        sessionFactory
    }

    /**
     * Initialize DB schema, retrying on failure
     */
    fun tryInitDBSchema(): DBManager<Mapper> {
        // Makes at most CONNECTION_ATTEMPTS_DBMS attempts, sleeping between them: with 2 attempts
        // and 3000 ms, at most one 3 s wait. The last failure is rethrown.
        for (i in 1..maxInitRetries()) try {
            initDBSchema()
            break
        } catch (exc: Exception) {
            if (i < maxInitRetries()) {
                log.warn("[..$i] DB initialization failed")
                Thread.sleep(initRetryInterval())
                continue
            }
            throw exc
        }
        return this
    }

    protected fun initRetryInterval(): Long = SLEEP_CONNECTION_ATTEMPTS_DBMS.toLong()

    protected fun maxInitRetries(): Int = CONNECTION_ATTEMPTS_DBMS

    /**
     * Schema creation is left to the subclass; the connection is closed afterwards even if that
     * fails.
     */
    private fun initDBSchema() {
        log.info("Init DBMS schema, connecting to URL (${prm.dbUrl}) with user (${prm.username})")
        connection().use { initDBSchema(it) }
        log.info("Database (${prm.dbUrl}) and its tables exist")
    }

    /**
     * Initialize database schema when it does not exist
     */
    abstract fun initDBSchema(connection: Connection)

    /**
     * Returns the MyBatis XML configuration for the database system
     */
    abstract fun configStream(): InputStream

    /**
     * Returns true when tables matching tableNamePattern exist
     */
    protected fun hasTables(connection: Connection, tableNamePattern: String): Boolean =
        tables(connection, tableNamePattern).use { it.next() }

    /**
     * Returns tables by tableNamePattern
     */
    protected fun tables(connection: Connection, tableNamePattern: String): ResultSet =
        connection.metaData.getTables(null, null, tableNamePattern, arrayOf("TABLE"))

    /**
     * Returns a JDBC connection, falling back to the database creation URL when the first attempt fails
     */
    protected fun connection(): Connection = try {
        // Only an SQLException triggers the creation URL fallback; if that second connection also
        // fails, its exception propagates.
        DriverManager.getConnection(prm.dbUrl, prm.username, prm.password)
    } catch (e: SQLException) {
        val createUrl = dbSystem.createDatabaseUrl(prm)
        log.warn("Connection to Database URL (${prm.dbUrl}) failed, trying to create the Database using url ($createUrl)")
        DriverManager.getConnection(createUrl, prm.username, prm.password)
    }

    /**
     * Returns MyBatis Mapper
     */
    protected fun mapper(session: SqlSession): Mapper = session.getMapper(dbSystem.mapper)

    /**
     * Executes the function in a session and commits it
     */
    fun <T> execute(function: Mapper.() -> T): T = sessionFactory.openSession().use { session ->
        mapper(session).function().also { session.commit() }
    }

    /**
     * Called while the base constructor runs, so an override must not depend on subclass state.
     */
    open fun gsonBuilder(): GsonBuilder = GsonBuilder()

    private val gson: Gson = gsonBuilder().create()

    /**
     * Converts the single row returned by the function into the given type using Gson
     */
    fun <Result> find(type: Class<Result>, function: Mapper.() -> Map<String, Any>?): Result? =
        sessionFactory.openSession().use { session ->
            val map: Map<String, Any?>? = function(mapper(session))?.mapValues { readValue(it.value) }
            // A null row becomes a JSON null, so find returns null. Unlike execute, find, select
            // and list never commit.
            gson.fromJson(gson.toJsonTree(map), type)
        }

    /**
     * Any MyBatis statement without hard requirements to return result
     */
    fun <Result> select(function: Mapper.() -> Result?): Result? = sessionFactory.openSession().use { session ->
        mapper(session).function()
    }

    /**
     * Returns result of kotlin List<Map<String, Any>> as a list of provided Java where each property
     * will be serialized from Map<String, Any> using Gson
     */
    fun <Result> list(type: Class<Result>, function: Mapper.() -> List<Map<String, Any?>>): List<Result> =
        sessionFactory.openSession().use { session ->
            mapper(session).function()
                .map { map -> map.mapValues { readValue(it.value) } }
                .map { gson.fromJson(gson.toJsonTree(it), type) }
        }

    /**
     * CLOBs are read into a String while the session is still open, because Gson cannot serialize
     * a Clob and it may be unreadable after close.
     */
    private fun readValue(value: Any?): Any? = when (value) {
        is Clob -> value.characterStream.use { it.buffered().readText() }
        else -> value
    }

    companion object {
        private const val CONNECTION_ATTEMPTS_DBMS = 2
        private const val SLEEP_CONNECTION_ATTEMPTS_DBMS = 3000
    }
}
