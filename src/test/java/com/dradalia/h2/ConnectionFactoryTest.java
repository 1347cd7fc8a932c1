/*
 * Checks that ConnectionFactory opens a new connection on each plain call but reuses an open one
 * for the same database when asked, even if the URL carries other settings. It also checks that
 * closed connections are never reused and that closeByURL closes every connection of one database
 * path whatever its settings. Lastly, backup must write a zip beside the database and return its
 * path, and the rows must stay readable from it.
 */
package com.dradalia.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.h2.tools.DeleteDbFiles;
import org.junit.jupiter.api.Test;

class ConnectionFactoryTest {

	@Test
	void getConnectionOpensNewOrReusesOpenOne() throws SQLException {
		final String url = "jdbc:h2:./target/cf-get";
		final Connection first = ConnectionFactory.getConnection(url);
		final Connection second = ConnectionFactory.getConnection(url);
		assertNotSame(first, second);
		assertFalse(first.isClosed());

		// The added setting after ";" does not stop a match with the same database.
		final Connection reused = ConnectionFactory.getConnection(url + ";MODE=MySQL", true);
		assertTrue(reused == first || reused == second);

		first.close();
		second.close();
		// Both open ones are closed, so reuse must open a fresh connection.
		final Connection fresh = ConnectionFactory.getConnection(url, true);
		assertNotSame(first, fresh);
		assertNotSame(second, fresh);
		assertFalse(fresh.isClosed());
		// The fresh connection is open now, so it is handed back again.
		assertSame(fresh, ConnectionFactory.getConnection(url, true));
		fresh.close();
	}

	@Test
	void closeByURLClosesOnlyThatDatabase() throws SQLException {
		final Connection a1 = ConnectionFactory.getConnection("jdbc:h2:./target/cf-close-a");
		final Connection a2 = ConnectionFactory.getConnection("jdbc:h2:./target/cf-close-a;MODE=MySQL");
		final Connection b = ConnectionFactory.getConnection("jdbc:h2:./target/cf-close-b");

		// The path is given without the jdbc:h2: prefix and matches both URLs of database a.
		ConnectionFactory.closeByURL("./target/cf-close-a");
		assertTrue(a1.isClosed());
		assertTrue(a2.isClosed());
		assertFalse(b.isClosed());
		ConnectionFactory.closeByURL("./target/cf-close-b");
		assertTrue(b.isClosed());
	}

	@Test
	void backupWritesZipWithTheRows() throws SQLException {
		// Old files are deleted so CREATE TABLE does not fail when the test runs again.
		DeleteDbFiles.execute("./target", "cf-backup", true);
		final Connection connection = ConnectionFactory.getConnection("jdbc:h2:./target/cf-backup");
		final Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE T (ID INT)");
		statement.execute("INSERT INTO T VALUES (1), (2), (3)");

		assertEquals("./target/cf-backup.zip", ConnectionFactory.backup("./target/cf-backup"));
		ConnectionFactory.closeByURL("./target/cf-backup");

		// H2's zip: URL opens the database named after "!/" inside the archive.
		try (Connection zip = ConnectionFactory.getConnection("jdbc:h2:zip:./target/cf-backup.zip!/cf-backup");
				ResultSet rs = zip.createStatement().executeQuery("SELECT COUNT(*) FROM T")) {
			rs.next();
			assertEquals(3, rs.getInt(1));
		}
	}
}
