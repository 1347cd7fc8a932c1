/*
 * Runs the library's jobs once against a freshly deleted file database. Costs are loaded and their
 * PROB_DIST bars printed; then one parameter row is stored and the CONFIDENCE_ELLIPSE points are
 * summarised per level. Finally a backup is written, and the example shows that closeByURL closes
 * the connection that was opened at the start.
 */
package com.dradalia.h2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.h2.tools.DeleteDbFiles;

/**
 * Runs each job of the library once on a new file database under target/ and prints the results.
 */
public class Example {
	public static void main(String[] args) throws SQLException {
		DeleteDbFiles.execute("./target", "example", true);
		final String db = "./target/example";
		// INIT runs the schema script on connect, which creates the parameter tables used below.
		final Connection connection = ConnectionFactory.getConnection(ConnectionFactory.H2_URL_PREFIX + db
				+ ";INIT=RUNSCRIPT FROM 'classpath:com/dradalia/h2/schema.sql'");
		final Statement statement = connection.createStatement();

		statement.execute("CREATE TABLE Costs (Val DOUBLE)");
		final PreparedStatement cost = connection.prepareStatement("INSERT INTO Costs VALUES (?)");
		// The same ten values as in ProceduresTest, so the five bars printed match that test.
		for (double value : new double[] { 6, 1, 2, 2, 3, 4, 5, 5, 6, 10 }) {
			cost.setDouble(1, value);
			cost.executeUpdate();
		}
		System.out.println("PROB_DIST('Costs') bars (val, prob):");
		try (ResultSet rs = statement.executeQuery("SELECT * FROM PROB_DIST('Costs')")) {
			while (rs.next()) {
				System.out.printf("  %.2f, %.2f%n", rs.getDouble(1), rs.getDouble(2));
			}
		}

		final PreparedStatement params = connection.prepareStatement(
				"INSERT INTO EllipseICEScatterParamsEstimatedTable VALUES (?, ?, ?, ?, ?, ?, ?)");
		// In the order of the table's columns; ProceduresTest checks this row against means 10 and
		// 5, standard errors 2 and 1, and correlation 0.5.
		final double[] row = { 1, 0, 10, 2, 5, 1, 0.5 };
		for (int i = 0; i < row.length; i++) {
			params.setDouble(i + 1, row[i]);
		}
		params.executeUpdate();
		// Points per level, and the first point of each level
		final Map<Double, Integer> counts = new TreeMap<>();
		final Map<Double, String> firsts = new TreeMap<>();
		try (ResultSet rs = statement.executeQuery("SELECT * FROM CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, TRUE, 0)")) {
			while (rs.next()) {
				final double level = rs.getDouble("PERCENTILE");
				counts.merge(level, 1, Integer::sum);
				// putIfAbsent keeps only the first row met for each level.
				firsts.putIfAbsent(level, String.format("step %.3f, x %.4f, y %.4f", rs.getDouble("STEP"),
						rs.getDouble("X"), rs.getDouble("Y")));
			}
		}
		System.out.println("CONFIDENCE_ELLIPSE(0.95, 0.5, 1, 0, TRUE, 0):");
		for (double level : counts.keySet()) {
			System.out.println("  level " + level + ": " + counts.get(level) + " points, first " + firsts.get(level));
		}

		// backup returns the zip path it wrote.
		System.out.println("Backup written to " + ConnectionFactory.backup(db));

		// Takes the plain path, without the URL prefix or the INIT setting.
		ConnectionFactory.closeByURL(db);
		System.out.println("After closeByURL, the connection is closed: " + connection.isClosed());
	}
}
