/*
 * Turns a scrollable result set of values in column Val, which must be sorted ascending because
 * the last row is taken as the maximum and the first as the minimum, into a table of histogram
 * bars. One pass counts values per bar, then the bar table is dropped, recreated and filled with
 * each bar's midpoint and share of values. Returns false on no rows or an SQL error.
 */
package com.dradalia.h2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.LoggerFactory;

/**
 * Bars of equal width from the smallest to the largest value. Their number follows Sturges' rule,
 * ceil(log2 n) + 1 for n values; all values equal give one bar at that value.
 */
public class EqualWidthHistogramDataBuilder extends Procedures.HistogramDataBuilder {

	@Override
	protected boolean fillTable(Statement statement, ResultSet rs, String targetBarTableName) {
		try {
			// With no rows, false is returned before any table is touched.
			if (!rs.last()) {
				return false;
			}
			final int n = rs.getRow();
			final double max = rs.getDouble("Val");
			rs.first();
			final double min = rs.getDouble("Val");
			// ceil(log2 n) counted in bits, so that a power of two isn't rounded up
			final int bars = max == min ? 1 : 32 - Integer.numberOfLeadingZeros(n - 1) + 1;
			final double width = (max - min) / bars;
			final int[] counts = new int[bars];
			rs.beforeFirst();
			while (rs.next()) {
				// The largest value belongs to the last bar
				final int bar = width == 0 ? 0 : (int) Math.floor((rs.getDouble("Val") - min) / width);
				// Value 10 with min 1 and width 1.8 gives floor(5.0) = 5, clamped to bar 4.
				counts[Math.min(bar, bars - 1)]++;
			}
			statement.execute("DROP TABLE IF EXISTS " + targetBarTableName);
			statement.execute("CREATE TABLE " + targetBarTableName + " (" + Procedures.VALUE_DOUBLE_PROB_DOUBLE);
			try (PreparedStatement insert = statement.getConnection()
					.prepareStatement("INSERT INTO " + targetBarTableName + " VALUES (?, ?)")) {
				for (int i = 0; i < bars; i++) {
					insert.setDouble(1, min + (i + 0.5) * width);
					// Shares over all bars add up to 1.
					insert.setDouble(2, (double) counts[i] / n);
					insert.executeUpdate();
				}
			}
			return true;
		} catch (SQLException e) {
			LoggerFactory.getLogger(EqualWidthHistogramDataBuilder.class).error("", e);
			return false;
		}
	}
}
