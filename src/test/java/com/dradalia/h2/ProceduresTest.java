/*
 * Tests the PROB_DIST and CONFIDENCE_ELLIPSE procedures on fresh file databases built from the
 * schema script. PROB_DIST is checked on bar midpoints and shares, on repeated calls, on the
 * stored bar table, on all-equal input, on empty input and on an empty name. CONFIDENCE_ELLIPSE is
 * checked point by point against the ellipse formula and on the count of points per level. It is
 * also checked for the rows it stores, and for its choice between estimated and actual parameters.
 */
package com.dradalia.h2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.DeleteDbFiles;
import org.junit.jupiter.api.Test;

class ProceduresTest {
	/**
	 * Appended to each URL so every new database gets the schema's tables.
	 */
	static final String SCHEMA = ";INIT=RUNSCRIPT FROM 'classpath:com/dradalia/h2/schema.sql'";

	private static Connection open(String name) throws SQLException {
		// Deleting the files first means no table survives from an earlier run.
		DeleteDbFiles.execute("./target", name, true);
		return ConnectionFactory.getConnection("jdbc:h2:./target/" + name + SCHEMA);
	}

	/** The first two columns of each row, to nine decimals */
	private static List<List<Double>> rows(Statement statement, String sql) throws SQLException {
		final List<List<Double>> rows = new ArrayList<>();
		try (ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				// Rounding hides floating error: the first midpoint, 1 + 0.5 × 1.8, need not equal
				// 1.9 exactly.
				rows.add(List.of(Math.round(rs.getDouble(1) * 1e9) / 1e9, Math.round(rs.getDouble(2) * 1e9) / 1e9));
			}
		}
		return rows;
	}

	private static void insertValues(Connection connection, String table, double... values) throws SQLException {
		// Dropping first lets one name be filled again in the same test.
		connection.createStatement().execute("DROP TABLE IF EXISTS " + table);
		connection.createStatement().execute("CREATE TABLE " + table + " (Val DOUBLE)");
		final PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " VALUES (?)");
		for (double value : values) {
			insert.setDouble(1, value);
			insert.executeUpdate();
		}
	}

	@Test
	void probDistBuildsEqualWidthBars() throws SQLException {
		final Connection connection = open("prob-dist");
		final Statement statement = connection.createStatement();
		// n = 10 gives ceil(log2 10) + 1 = 5 bars of width (10 - 1) / 5 = 1.8 from 1
		insertValues(connection, "Costs", 6, 1, 2, 2, 3, 4, 5, 5, 6, 10);
		final List<List<Double>> bars = List.of(List.of(1.9, 0.3), List.of(3.7, 0.2), List.of(5.5, 0.4),
				List.of(7.3, 0.0), List.of(9.1, 0.1));
		assertEquals(bars, rows(statement, "SELECT * FROM PROB_DIST('Costs')"));
		// A second call must give the same bars, since the bar table is dropped and rebuilt.
		assertEquals(bars, rows(statement, "SELECT * FROM PROB_DIST('Costs')"));
		// Bars are kept in a table named after the base table with _BARS added.
		assertEquals(bars, rows(statement, "SELECT * FROM Costs_BARS ORDER BY Val"));

		insertValues(connection, "Same", 7, 7, 7);
		assertEquals(List.of(List.of(7.0, 1.0)), rows(statement, "SELECT * FROM PROB_DIST('Same')"));

		// No base row builds no bars, so H2 gets no result set
		insertValues(connection, "Empty");
		assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM PROB_DIST('Empty')"));
		// H2 stores unquoted names in upper case, hence EMPTY_BARS; the count comes back as a
		// double through rows.
		assertEquals(0.0, rows(statement, "SELECT COUNT(*), 0 FROM INFORMATION_SCHEMA.TABLES"
				+ " WHERE TABLE_NAME = 'EMPTY_BARS'").get(0).get(0));

		statement.execute("INSERT INTO ProbDistTempl VALUES (0.5, 0.25)");
		// An empty name returns the rows of ProbDistTempl as they stand.
		assertEquals(List.of(List.of(0.5, 0.25)), rows(statement, "SELECT * FROM PROB_DIST('')"));
		ConnectionFactory.closeByURL("./target/prob-dist");
	}

	/** Checks each point against the ellipse formula and counts the points of each level */
	private static Map<Double, Integer> checkEllipse(ResultSet rs, double cMean, double cSe, double eMean, double eSe,
			double correl) throws SQLException {
		final Map<Double, Integer> points = new TreeMap<>();
		// For correl 0.5, acos gives π/3, so b is π/6.
		final double b = Math.acos(correl) / 2;
		while (rs.next()) {
			final double level = rs.getDouble("PERCENTILE");
			final double step = rs.getDouble("STEP");
			// Level 0.95 gives sqrt(-2 ln 0.05) ≈ 2.448, level 0.5 gives sqrt(2 ln 2) ≈ 1.177.
			final double k = Math.sqrt(-2 * Math.log(1 - level));
			assertEquals(k * cSe * Math.cos(step * Math.PI - b) + cMean, rs.getDouble("X"), 1e-9);
			assertEquals(k * eSe * Math.cos(step * Math.PI + b) + eMean, rs.getDouble("Y"), 1e-9);
			points.merge(level, 1, Integer::sum);
		}
		return points;
	}

	@Test
	void confidenceEllipseComputesAndStoresPoints() throws SQLException {
		final Connection connection = open("ellipse");
		final Statement statement = connection.createStatement();
		statement.execute("INSERT INTO EllipseICEScatterParamsEstimatedTable VALUES (1, 0, 10, 2, 5, 1, 0.5)");
		statement.execute("INSERT INTO EllipseICEScatterParamsActualTable VALUES (1, 0, 20, 3, 8, 4, -0.3)");
		// Levels 0.95 and 0.5 come from the first two arguments, with 41 points each.
		final Map<Double, Integer> twoLevels = Map.of(0.5, 41, 0.95, 41);

		final String estimated = "SELECT * FROM CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, TRUE, 0)";
		assertEquals(twoLevels, checkEllipse(statement.executeQuery(estimated), 10, 2, 5, 1, 0.5));
		assertEquals(twoLevels, checkEllipse(statement.executeQuery(estimated), 10, 2, 5, 1, 0.5));
		// After two calls, 82 rows are only one call's output, so each call replaces the stored
		// points.
		assertEquals(82, rows(statement, "SELECT COUNT(*), 0 FROM EllipseICEEstimatedTable").get(0).get(0));

		final String actual = "SELECT * FROM CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, FALSE, 0)";
		// FALSE takes the actual-parameters row, so the means, errors and correlation are 20, 3,
		// 8, 4 and -0.3.
		assertEquals(twoLevels, checkEllipse(statement.executeQuery(actual), 20, 3, 8, 4, -0.3));
		ConnectionFactory.closeByURL("./target/ellipse");
	}
}
