package com.dradalia.h2;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

/**
 * Subscript e denotes estimated parameters and Subscript c - observed data
 */
public class Procedures {
	/**
	 * Column list fragment that already ends with the closing parenthesis.
	 */
	public static final String VALUE_DOUBLE_PROB_DOUBLE = " val DOUBLE, prob DOUBLE)";
	public static final String ELLIPSE_ICE_PARAMS_ESTIMATED_TABLE = "EllipseICEScatterParamsEstimatedTable";
	public static final String ELLIPSE_ICE_ESTIMATED_TABLE = "EllipseICEEstimatedTable";
	public static final String ELLIPSE_ICE_PARAMS_ACTUAL_TABLE = "EllipseICEScatterParamsActualTable";
	public static final String ELLIPSE_ICE_ACTUAL_TABLE = "EllipseICEActualTable";

	static {
		HistogramDataBuilder.setHistogramDataBuilder(new EqualWidthHistogramDataBuilder());
	}

	/** To create bars for the table */
	public static abstract class HistogramDataBuilder {
		private static HistogramDataBuilder base;
		/**
		 * Replaces the builder that Procedures registers when it is loaded; run uses it directly.
		 */
		public static final void setHistogramDataBuilder(HistogramDataBuilder base) {
			HistogramDataBuilder.base = base;			
		}

		/** Delegates to the registered builder */
		private final static boolean run(Statement statement, ResultSet rs, String targetBarTableName) {
			return base.fillTable(statement, rs, targetBarTableName);
		}

		/**
		 * Fills the bar table from the base data.
		 * @param statement
		 * @param rs - base data, ordered by Val
		 * @param targetBarTableName
		 * @return true if any data was found and inserted
		 */
		protected abstract boolean fillTable(Statement statement, ResultSet rs, String targetBarTableName);
	}

	/**
	 * @param connection
	 * @param baseTable table with the base data
	 * @return RS of the bar table, or null if no bars were built
	 */
	public static ResultSet probDist(Connection connection, String baseTable) {
		// With no base table, the template table's rows are returned as they are. If that query
		// fails, the template is used as the base table below.
		if (baseTable==null || baseTable.isEmpty()) {
			System.out.println("invalid parameter(s)");
			// Use some fake/default table
			baseTable = "ProbDistTempl";
			try {
				return execute(connection, "SELECT * FROM " + baseTable);
			} catch (SQLException e) {
				LoggerFactory.getLogger(Procedures.class).error("", e);
			}
		}
		ResultSet rs = null;
		try {
			// Scroll-insensitive cursor, so the builder may move back and forth over the base
			// rows.
			final Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			final ResultSet baseRs = statement.executeQuery("SELECT * FROM " + baseTable + " ORDER BY Val");
			final Statement barStatement = createStatement(connection);
			// For example "Costs" gives "Costs_BARS".
			String targetBarTableName = baseTable + "_BARS";
			if (HistogramDataBuilder.run(barStatement, baseRs, targetBarTableName)) {
				rs = execute(connection, "SELECT * FROM " + targetBarTableName + " ORDER BY Val");
			}
			statement.close();
			barStatement.close();
		} catch (SQLException e) {
			LoggerFactory.getLogger(Procedures.class).error("", e);
		}
		return rs;
	}

	/**
	 * Returns null when the query fails or yields no row. Otherwise it returns a new result set
	 * positioned before the first row.
	 */
	private static ResultSet getIfRows(Connection connection, final String SQL) {
		ResultSet rs;
		try {
			rs = execute(connection, SQL);
			if (rs == null || (!rs.first())) {
				return null;
			}
			// Execute again so the caller gets a fresh cursor before the first row
			rs = execute(connection, SQL);
		} catch (SQLException e) {
			rs = null;
		}
		return rs;
	}

	/**
	 * 
	 * @param connection
	 * @param confLevelA - first confidence level
	 * @param confLevelB - second confidence level
	 * @param comparator
	 * @param baseline
	 * @param isEstimated if true, estimated parameters table is selected
	 * @param dummy
	 * @return
	 */
	public static ResultSet confidenceEllipse(Connection connection, double confLevelA, double confLevelB, int comparator, int baseline,
			boolean isEstimated, double dummy) {
		System.out.println("confidenceEllipse parameters: " + confLevelA + ", " + confLevelB + ", " + comparator + ", " + baseline + ", " + isEstimated);
		// Invalid input is only reported; processing continues.
		if (((confLevelA == 0.0) && (confLevelB == 0.0)) || (baseline == comparator)) {
			System.out.println("invalid parameter(s): " + confLevelA + ", " + confLevelB + ", " + comparator + ", " + baseline);
		}

		ResultSet rs = null;
		try {
			int scale = 40;
			// compute the ellipse for A unless it is already stored
			if (confLevelA > 0.0) {
				final String SQLA = "SELECT * FROM " + (isEstimated ? ELLIPSE_ICE_ESTIMATED_TABLE : ELLIPSE_ICE_ACTUAL_TABLE)
						+ " WHERE COMPARATOR=" + comparator + " AND BASELINE=" + baseline + " AND PERCENTILE=" + confLevelA + ";";
				rs = getIfRows(connection, SQLA);
				if (rs == null) {
					ResultSet tmp = execute(connection, "SELECT * FROM " + (isEstimated ? ELLIPSE_ICE_PARAMS_ESTIMATED_TABLE : ELLIPSE_ICE_PARAMS_ACTUAL_TABLE)
							+ " WHERE COMPARATOR=" + comparator + " AND BASELINE=" + baseline	+ ";");
					fillOneEllipseValues(connection, confLevelA, scale, isEstimated, tmp);
					rs = execute(connection, SQLA);					
				}
			}

			// compute the ellipse for B unless it is already stored
			if (confLevelB > 0.0) {
				final String SQL = "SELECT * FROM " + (isEstimated ? ELLIPSE_ICE_ESTIMATED_TABLE : ELLIPSE_ICE_ACTUAL_TABLE)
						+ " WHERE COMPARATOR=" + comparator + " AND BASELINE=" + baseline + " AND PERCENTILE=" + confLevelB + ";";
				rs = getIfRows(connection, SQL);
				if (rs == null) {
					ResultSet tmp = execute(connection, "SELECT * FROM " + (isEstimated ? ELLIPSE_ICE_PARAMS_ESTIMATED_TABLE : ELLIPSE_ICE_PARAMS_ACTUAL_TABLE)
							+ " WHERE COMPARATOR=" + comparator + " AND BASELINE=" + baseline	+ ";");
					fillOneEllipseValues(connection, confLevelB, scale, isEstimated, tmp);
					rs = execute(connection, SQL);					
				}
			}
			
			// Replaces the earlier results with the rows of both levels together.
			rs = execute(connection, "SELECT * FROM " + (isEstimated ? ELLIPSE_ICE_ESTIMATED_TABLE : ELLIPSE_ICE_ACTUAL_TABLE) + " WHERE COMPARATOR="
					+ comparator + " AND BASELINE=" + baseline + " AND (PERCENTILE=" + confLevelA + " OR PERCENTILE=" + confLevelB + ")");
		} catch (SQLException e) {
			LoggerFactory.getLogger(Procedures.class).error("", e);
		}
		return rs;
	}

	/**
	 * 
	 * @param connection
	 * @param confLevel - confidence level A or B
	 * @param scale - 40
	 * @param isEstimated
	 * @param rs - Average and SD
	 * @throws SQLException
	 */	
	private static void fillOneEllipseValues(Connection connection, double confLevel, int scale, boolean isEstimated, ResultSet rs) throws SQLException {
		// Only the first parameter row is used.
		rs.first();
		String stmntInsert = "INSERT INTO " + (isEstimated ? ELLIPSE_ICE_ESTIMATED_TABLE : ELLIPSE_ICE_ACTUAL_TABLE) + 
				" VALUES (" + rs.getInt("COMPARATOR") + ", " + rs.getInt("BASELINE") + ", " + confLevel + ", ";
		// Calculate ellipse coordinates and save them in the estimated or actual table
		// A is the standard deviation multiplier
		final double A = Math.sqrt(-2 * Math.log(1 - confLevel));

		final double correlation = rs.getDouble("CECORREL");// 相関係数
		final double xSD = rs.getDouble("CSE");// Xc方向の標準偏差 => a 
		final double xMean = rs.getDouble("CMEAN");//Xc方向の平均値 => x0
		final double ySD = rs.getDouble("ESE");// Ye方向の標準偏差 => b
		final double yMean = rs.getDouble("EMEAN");// Ye方向の平均値 => y0

		// The 0.001 margin keeps the last step, near 2.0, despite rounding, giving 41 points from
		// 0 to 2π.
		for (double i = 0; i < 2 + 0.001; i += 0.05) {
			// Correlation 0 gives π/4. Correlation 1 gives 0, which puts every point on one line.
			// A value outside [-1, 1] gives NaN.
			final double B = Math.acos(correlation) / 2;
			final double cosX = Math.cos(i * Math.PI - B);
			final double cosY = Math.cos(i * Math.PI + B);
			double x = A * xSD * cosX + xMean; // 公式1の係数をかけて原点シフト✖Xe方向
			double y = A * ySD * cosY + yMean; // 公式1の係数をかけて原点シフト✖Ye方向
			// NaN points are stored as (0, 0).
			if (Double.isNaN(x) || Double.isNaN(y)) {
				x = 0.0;
				y = 0.0;
			}
			String stmnt = stmntInsert;
			// Row columns: comparator, baseline, percentile, angle step, x, y.
			stmnt += i + ", " + x + ", " + y + ");";
			execute(connection, stmnt);
		}
	}

	/**
	 * Null if the statement can't be created.
	 */
	public static Statement createStatement(Connection connection) {
		return new Executor(connection).statement;
	}

	private static class Executor {
		final Statement statement;
		Executor(final Connection connection) {
			Statement statement = null;
			try {
				statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
						ResultSet.CONCUR_READ_ONLY);
			} catch (SQLException e) {
				LoggerFactory.getLogger(Procedures.class).error("", e);
			}
			this.statement = statement;
		}
	}

	/**
	 * Null for statements without a result set, such as INSERT.
	 */
	private static ResultSet execute(final Connection connection, final String SQL) throws SQLException {
		final Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY,
				ResultSet.CONCUR_READ_ONLY);
		if (statement.execute(SQL)) {
			// Closing the returned result set closes the statement as well
			statement.closeOnCompletion();
			return statement.getResultSet();
		}
		statement.close();
		return null;
	}


}
