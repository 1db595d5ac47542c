package com.pb.spectrum.api.cli;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Renders JSON objects as a plain-text table, a column for each header added.
 * 
 */
public class ASCIITableGenerator {

	/**
	 * Column keys and titles are kept in step: index c of each belongs to the same column.
	 */
	private final List<String> keys = new ArrayList<String>();

	private final List<String> titles = new ArrayList<String>();

	/**
	 * Adds a column, after those added before.
	 * 
	 * @param key
	 *            the JSON field that fills the column
	 * @param title
	 *            the column's title
	 */
	public void addHeader(String key, String title) {
		keys.add(key);
		titles.add(title);
	}

	/**
	 * A field that an object lacks leaves its cell empty.
	 * 
	 * @return String - the title row, then a row for each object
	 */
	public String generateTable(JSONArray rows) {
		List<List<String>> cells = new ArrayList<List<String>>();
		// The title row is this very list; the identity check below relies on that to draw a rule
		// under it only.
		cells.add(titles);
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			List<String> line = new ArrayList<String>();
			for (String key : keys) {
				// A field the object lacks gives "", and a number or boolean gives its text, so
				// 8080 becomes "8080".
				line.add(row.optString(key));
			}
			cells.add(line);
		}
		int[] widths = new int[keys.size()];
		for (List<String> line : cells) {
			for (int c = 0; c < widths.length; c++) {
				// Titles count too, so a column is never narrower than its title.
				widths[c] = Math.max(widths[c], line.get(c).length());
			}
		}
		StringBuilder rule = new StringBuilder("+");
		for (int width : widths) {
			// Two more than the widest cell, for a space on either side: a width of 4 gives
			// "------+".
			rule.append(repeat('-', width + 2)).append('+');
		}
		StringBuilder table = new StringBuilder(rule).append('\n');
		for (List<String> line : cells) {
			table.append('|');
			for (int c = 0; c < widths.length; c++) {
				String cell = line.get(c);
				// Pads to the column's width: "one" in a column of width 4 gives "| one  |".
				table.append(' ').append(cell).append(repeat(' ', widths[c] - cell.length())).append(" |");
			}
			table.append('\n');
			// Identity, not equality, so a data row whose text matches the titles gets no rule
			// after it.
			if (line == titles) {
				table.append(rule).append('\n');
			}
		}
		return table.append(rule).toString();
	}

	private static String repeat(char character, int count) {
		// A new char array is all '\0', so each becomes the character; count must not be negative.
		return new String(new char[count]).replace('\0', character);
	}
}
