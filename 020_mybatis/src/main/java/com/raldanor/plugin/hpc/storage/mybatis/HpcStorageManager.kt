/*
 * Sets up the HPC plugin's MyBatis database by supplying the Gson setup and the config stream that
 * the base manager asks for. On schema initialization it looks for tables whose names start with
 * HPC_, in either name case. If none are found, createTables runs every create statement in one
 * session, passing a dialect string taken from the mapper's type, and then commits.
 */
package com.raldanor.plugin.hpc.storage.mybatis

import com.raldanor.plugin.hpc.common.model.AclData
import com.raldanor.plugin.hpc.common.model.JobInputData
import com.raldanor.plugin.hpc.common.model.JobStatus
import com.raldanor.plugin.hpc.common.model.SpoolerData
import com.raldanor.plugin.hpc.common.model.SubmittedJobData
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapper
import com.raldanor.plugin.hpc.common.remoteuser.RemoteUserMapperDeserializer
import com.raldanor.storage.mybatis.ConnectionParameters
import com.raldanor.storage.mybatis.DBManager
import com.raldanor.storage.mybatis.DBSystem
import com.google.gson.GsonBuilder

import java.io.InputStream
import java.sql.Connection

import org.apache.avalon.framework.logger.Logger

class HpcStorageManager(log: Logger,
                        dbSystem: DBSystem<out HpcStorageMapper>,
                        prm: ConnectionParameters)
    : DBManager<HpcStorageMapper>(log, dbSystem, prm) {

    companion object {
        /**
         * A table name pattern in which % matches any suffix, so any table whose name starts with
         * HPC_ counts as existing.
         */
        private const val TABLES_NAME_PATTERN = "HPC_%"
    }

    /**
     * Registers a deserializer for each stored model type, for raw Map and List, and a dedicated
     * one for RemoteUserMapper.
     */
    override fun gsonBuilder(): GsonBuilder =
            GsonBuilder()
                    .apply {
                        registerTypeAdapter(SubmittedJobData::class.java, StringDeserializer<SubmittedJobData>())
                        registerTypeAdapter(JobInputData::class.java, StringDeserializer<JobInputData>())
                        registerTypeAdapter(AclData::class.java, StringDeserializer<AclData>())
                        registerTypeAdapter(SpoolerData::class.java, StringDeserializer<SpoolerData>())
                        registerTypeAdapter(JobStatus::class.java, StringDeserializer<JobStatus>())
                        registerTypeAdapter(Map::class.java, StringDeserializer<Map<String, String>?>())
                        registerTypeAdapter(List::class.java, StringDeserializer<List<String>>())
                        registerTypeAdapter(RemoteUserMapper::class.java, RemoteUserMapperDeserializer())
                    }

    override fun initDBSchema(connection: Connection) {
        // Tables are created only when no matching table is found, so an existing schema is left
        // untouched.
        if (!hasTables(connection)) {
            log.warn("Database (${prm.dbUrl}) exists but has no tables, trying to create the Database tables")
            createTables()
            populateTables()
        }
    }

    override fun configStream(): InputStream =
            HpcStorageManager::class.java.getResourceAsStream("mybatis-config.xml")

            /**
             * Tries the pattern in upper case and then in lower case (HPC_% and hpc_%), because
             * the database may report table names in either case.
             */
            private fun hasTables(connection: Connection): Boolean =
        hasTables(connection, TABLES_NAME_PATTERN) || hasTables(connection, TABLES_NAME_PATTERN.toLowerCase())

    /**
     * Runs the create statements in the listed order and commits explicitly, because openSession()
     * starts a session without auto-commit.
     */
    private fun createTables(): Unit =
            sessionFactory.openSession().use { session ->
                log.info("Creating DB Tables")
                mapper(session).run {
                    lang(this).also {
                        createRulesTable(it)
                        createClustersTable(it)
                        createApplicationsTable(it)
                        createJobsTable(it)
                        createTemplateTable(it)
                        createEventsTable(it)
                        createSsmCommandTable(it)
                    }
                }
                session.commit()
            }

    /**
     * Picks the lang string by mapper type: DerbyMapper gives derby, MySqlMapper gives mysql, and
     * every other mapper, such as the Oracle or custom one, gives default.
     */
    private fun lang(mapper: HpcStorageMapper) =
        when (mapper) {
            is DerbyMapper -> "derby"
            is MySqlMapper -> "mysql"
            else -> "default"
        }

    /**
     * Runs an empty block through execute, so no rows are inserted after the tables are created.
     */
    private fun populateTables(): Unit =
            execute {
                // no initial data is inserted
            }
}
