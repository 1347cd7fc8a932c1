package com.dradalia.h2;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.util.JdbcUtils;
import org.h2.util.Utils;
import org.slf4j.LoggerFactory;

/**
 * Creates H2 connections and keeps track of them per database URL,
 * so that all connections of a database can be closed together.
 */
public final class ConnectionFactory {
	/**
	 * Every connection uses these credentials, both in the URL and on the data source.
	 */
	public static final String H2_URL_PREFIX = "jdbc:h2:";
	public static final String DB_USERNAME = "sa";
	public static final String DB_PASSWORD = "sa";

	static {
		// Lets H2 resolve exactly Procedures' class name to this class, so SQL can reach its
		// static methods. It runs once, when this class is first loaded.
		JdbcUtils.addClassFactory(new Utils.ClassFactory() {

			@Override
			public boolean match(String className) {
				return Procedures.class.getName().equals(className);
			}

			@Override
			public Class<?> loadClass(String className) {
				return Procedures.class;
			}

		});
	}

	// Open connections per database URL
	private static final LoadingCache<String, Set<Connection>> CONNECTIONS = CacheBuilder.newBuilder()
	.build(CacheLoader.from(() -> new CopyOnWriteArraySet<>()));

	/**
	 * The URL is given without the "jdbc:h2:" prefix. The cache key must match exactly, and
	 * getConnection stores keys with any ";" settings removed.
	 */
	public static void closeByURL(String url) {
		closeConnections(H2_URL_PREFIX + url);
	}

	/**
	 * This runs on a shared open connection (reuseOpen = true) and writes dbName + ".zip",
	 * e.g. "data" gives "data.zip".
	 */
	public static String backup(String dbName) {
		final String backupZipFile = dbName + ".zip";
		final String jdbcFullURL = H2_URL_PREFIX + dbName;
		try {
			final Connection connection = getConnection(jdbcFullURL, true);
			final Statement statement = connection.createStatement();
			// Quotes in the file name are doubled to keep the SQL literal intact
			statement.execute("BACKUP TO '" + backupZipFile.replace("'", "''") + "'");
			statement.close();
		} catch (SQLException e) {
			throw new RuntimeException("Couldn't create a backup file: " + backupZipFile, e);
		}
		return backupZipFile;
	}

	/**
	 * A connection that fails to close is logged and skipped, so the rest still get closed. The
	 * whole set is then dropped.
	 */
	private static void closeConnections(String jdbcFullURL) {
		final Set<Connection> connections = CONNECTIONS.getIfPresent(jdbcFullURL);
		if (connections != null) {			
			for (Connection connection : connections) {
				try {
					connection.close();
				} catch (SQLException e) {
					LoggerFactory.getLogger(ConnectionFactory.class).error("", e);
				}
			}
			// Forget connections, recreate on the next get
			CONNECTIONS.invalidate(jdbcFullURL);
		}		
	}

	public static Connection getConnection(String jdbcFullURL) throws SQLException {
		return getConnection(jdbcFullURL, false);
	}

	/**
	 * Drops closed connections. A connection whose isClosed check throws is dropped as well. An
	 * empty set is removed from the cache.
	 */
	private static void validate(String jdbcFullURL) {
		final Set<Connection> connections = CONNECTIONS.getUnchecked(jdbcFullURL);
		connections.removeIf(c->{
			try {
				return c.isClosed();
			} catch (SQLException e) {
				LoggerFactory.getLogger(ConnectionFactory.class).error("", e);
			}
			return true;
		});
		if (connections.isEmpty()) {
			CONNECTIONS.invalidate(jdbcFullURL);
		}		
	}

	/**
	 * With reuseOpen true, an existing open connection is reused and a new one is opened only
	 * if none is left. With false, a new connection is always opened and tracked.
	 */
	public static Connection getConnection(String jdbcFullURL, boolean reuseOpen) throws SQLException {
		// Settings after the first ";" are left out of the key, so "jdbc:h2:mem:x;MODE=MySQL" and
		// "jdbc:h2:mem:x" share one set. The full URL is still used to open the connection.
		final String jdbcURL = jdbcFullURL.split("\\;")[0];
		if (reuseOpen) {			
			validate(jdbcURL);
		}
		final Set<Connection> connections = CONNECTIONS.getUnchecked(jdbcURL);
		if (reuseOpen && !connections.isEmpty()) {
			// return arbitrary connection
			return connections.iterator().next();
		}
		final Connection conn = createDataSource(jdbcFullURL).getConnection();
		connections.add(conn);
		return conn;
	}

	private static JdbcDataSource createDataSource(String jdbcFullURL) {
		final JdbcDataSource ds = new JdbcDataSource();
		ds.setURL(jdbcFullURL+ ";USER=" + DB_USERNAME + ";PASSWORD=" + DB_PASSWORD);
		ds.setUser(DB_USERNAME);
		ds.setPassword(DB_PASSWORD);
		return ds;
	}
}
