/*
 * Keeps one MyBatis session open on the job cache database from construction until close. The JDBC
 * URL prefix picks the job and grid-error mapper classes once, and getMapper resolves each
 * DatabaseTable to its mapper on that session. Opening builds a session factory from the bundled
 * mybatis-config.xml with driver, URL and credentials as properties, creates each of the three
 * tables that is missing, and commits. A failed attempt closes whatever it opened before the next
 * try, so getStoredVersion, deleteTables and emptyTable always work on a session that opened
 * completely.
 */
package com.ef.grid.jobcache;

import com.ef.EfUtils;
import com.ef.grid.jobcache.data.DatabaseMapper;
import com.ef.grid.jobcache.data.DefaultGridErrorMapper;
import com.ef.grid.jobcache.data.DefaultJobMapper;
import com.ef.grid.jobcache.data.GridErrorMapper;
import com.ef.grid.jobcache.data.JobMapper;
import com.ef.grid.jobcache.data.OracleGridErrorMapper;
import com.ef.grid.jobcache.data.OracleJobMapper;
import com.ef.grid.jobcache.data.SQLServerJobMapper;
import com.ef.grid.jobcache.data.VersionMapper;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;

/**
 * The job cache database through MyBatis: one session for the manager's life. The JDBC URL picks the mappers
 * (Oracle, SQL Server, or the default SQL for Derby and the others); missing tables are created, and a new schema
 * stores the current version. A failed opening is tried again {@code retries} times, a second apart.
 */
public class DatabaseManager implements AutoCloseable {

	/**
	 * Maps each table to the name used for the metadata lookup and error messages; values() order
	 * drives deleteTables.
	 */
	public enum DatabaseTable {
		JOBS_TABLE("JOBCACHE_JOBS"),
		GRID_ERRORS_TABLE("JOBCACHE_GRID_ERRORS"),
		VERSION_TABLE("JOBCACHE_VERSION");

		private final String tableName;

		DatabaseTable(final String tableName) {
			this.tableName = tableName;
		}
	}

	/**
	 * Two retries mean up to three attempts, so a database that never answers costs about two
	 * seconds of waiting before the exception.
	 */
	private static final int DEFAULT_RETRIES = 2;
	private static final long RETRY_INTERVAL_MILLIS = 1000;

	/**
	 * Both are fixed in the constructor from the URL; the version mapper is the same for every
	 * database.
	 */
	private final Class<? extends JobMapper> jobMapper;
	private final Class<? extends GridErrorMapper> gridErrorMapper;
	/**
	 * Not final because open assigns it and close clears it; it is null after close.
	 */
	private SqlSession session;

	public DatabaseManager(final String dbUrl, final String username, final String password) throws JobcacheException {
		this(dbUrl, null, username, password, DEFAULT_RETRIES);
	}

	public DatabaseManager(final String dbUrl, final String username, final String password, final int retries)
			throws JobcacheException {
		this(dbUrl, null, username, password, retries);
	}

	public DatabaseManager(final String dbUrl, final String customDBDriver, final String username, final String password)
			throws JobcacheException {
		this(dbUrl, customDBDriver, username, password, DEFAULT_RETRIES);
	}

	public DatabaseManager(final String dbUrl, final String customDBDriver, final String username, final String password,
			final int retries) throws JobcacheException {
		if (dbUrl.startsWith("jdbc:oracle:")) {
			jobMapper = OracleJobMapper.class;
			gridErrorMapper = OracleGridErrorMapper.class;
		} else if (dbUrl.startsWith("jdbc:sqlserver:") || dbUrl.startsWith("jdbc:jtds:sqlserver:")) {
			jobMapper = SQLServerJobMapper.class;
			gridErrorMapper = DefaultGridErrorMapper.class;
		} else {
			jobMapper = DefaultJobMapper.class;
			gridErrorMapper = DefaultGridErrorMapper.class;
		}
		// attempt starts at 0, so retries 2 runs attempts 0, 1 and 2 and throws on the failure of
		// attempt 2; retries 0 or less gives a single attempt.
		for (int attempt = 0; ; attempt++) {
			try {
				open(dbUrl, customDBDriver, username, password);
				return;
			} catch (final Exception e) {
				// Discards any session the failed attempt opened; close is a no-op when none was.
				close();
				if (attempt >= retries) {
					// Only the last attempt's error is reported; earlier failures are dropped.
					throw new JobcacheException("Cannot open the job cache database (" + dbUrl + "): " + e.getMessage(), e);
				}
			}
			try {
				Thread.sleep(RETRY_INTERVAL_MILLIS);
			} catch (final InterruptedException e) {
				// Restores the interrupt flag before wrapping, so callers further up can still see
				// the interruption.
				Thread.currentThread().interrupt();
				throw new JobcacheException("Interrupted while opening the job cache database (" + dbUrl + ")", e);
			}
		}
	}

	private void open(final String dbUrl, final String customDBDriver, final String username, final String password)
			throws Exception {
		final Properties properties = new Properties();
		// Without a custom driver, the class of whichever driver DriverManager finds for the URL
		// is named; when none accepts the URL, getDriver throws SQLException and the attempt
		// fails.
		properties.setProperty("driver", EfUtils.isVoid(customDBDriver)
				? DriverManager.getDriver(dbUrl).getClass().getName() : customDBDriver);
		properties.setProperty("url", dbUrl);
		// Properties, being a Hashtable, rejects null values, so missing credentials become empty
		// strings.
		properties.setProperty("username", username == null ? "" : username);
		properties.setProperty("password", password == null ? "" : password);
		// The configuration is loaded from DatabaseManager's package, and its placeholders are
		// filled from these properties by MyBatis.
		try (Reader config = new InputStreamReader(DatabaseManager.class.getResourceAsStream("mybatis-config.xml"),
				StandardCharsets.UTF_8)) {
			// openSession() without arguments does not auto-commit, so the work below only lasts
			// through the commit at the end.
			session = new SqlSessionFactoryBuilder().build(config, properties).openSession();
		}
		final Connection connection = session.getConnection();
		// The indexes are created only with a new jobs table; an existing table is left as it is.
		final boolean newJobsTable = createTableIfAbsent(connection, DatabaseTable.JOBS_TABLE);
		if (newJobsTable) {
			getMapper(DatabaseTable.JOBS_TABLE).createArrayIndex();
			getMapper(DatabaseTable.JOBS_TABLE).createQueueIndex();
		}
		createTableIfAbsent(connection, DatabaseTable.GRID_ERRORS_TABLE);
		// A schema made before the version table existed keeps no version, which the version check refuses.
		if (createTableIfAbsent(connection, DatabaseTable.VERSION_TABLE) && newJobsTable) {
			((VersionMapper) getMapper(DatabaseTable.VERSION_TABLE)).addVersion(Version.getCurrent());
		}
		// Commits the table creation and the stored version made on this session.
		session.commit();
	}

	private boolean createTableIfAbsent(final Connection connection, final DatabaseTable table) throws Exception {
		// The table is looked up by its exact name in the connection's current schema, so the
		// match depends on the name being stored as written here.
		try (ResultSet tables = connection.getMetaData().getTables(null, connection.getSchema(), table.tableName,
				new String[] {"TABLE"})) {
			if (tables.next()) {
				return false;
			}
		}
		getMapper(table).createTable();
		return true;
	}

	/** The version stored in the database, or null when none is. */
	public String getStoredVersion() throws JobcacheException {
		try {
			return ((VersionMapper) getMapper(DatabaseTable.VERSION_TABLE)).getVersion();
		} catch (final Exception e) {
			throw new JobcacheException("Error reading the job cache version: " + e.getMessage(), e);
		}
	}

	/** Drops the job cache tables. */
	public void deleteTables() throws JobcacheException {
		try {
			// Drops in enum order: jobs, grid errors, version; the first failure stops the loop
			// before the commit.
			for (final DatabaseTable table : DatabaseTable.values()) {
				getMapper(table).deleteTable();
			}
			session.commit();
		} catch (final Exception e) {
			throw new JobcacheException("Error deleting the job cache tables: " + e.getMessage(), e);
		}
	}

	/** Removes every row of the table. */
	public void emptyTable(final DatabaseTable table) throws JobcacheException {
		try {
			getMapper(table).emptyTable();
			session.commit();
		} catch (final Exception e) {
			throw new JobcacheException("Error emptying table (" + table.tableName + "): " + e.getMessage(), e);
		}
	}

	/**
	 * VERSION_TABLE takes the default branch.
	 */
	protected DatabaseMapper getMapper(final DatabaseTable table) {
		switch (table) {
			case JOBS_TABLE:
				return session.getMapper(jobMapper);
			case GRID_ERRORS_TABLE:
				return session.getMapper(gridErrorMapper);
			default:
				return session.getMapper(VersionMapper.class);
		}
	}

	/**
	 * Protected so subclasses can commit work they did through getMapper.
	 */
	protected SqlSession getSession() {
		return session;
	}

	@Override
	public void close() {
		// Safe to call twice: the second call finds session null and does nothing.
		if (session != null) {
			session.close();
			session = null;
		}
	}
}
