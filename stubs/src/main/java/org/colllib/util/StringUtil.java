// Stand-in for org.colllib, which no registry serves: written from the calls that de.raldavia makes.
package org.colllib.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class StringUtil {

	/**
	 * Splits one CSV line at each unquoted delimiter. Quoted parts may hold the
	 * delimiter; a doubled quote inside quotes stands for one quote.
	 */
	public static List<String> splitCsv(String line, char split, char quote) {
		List<String> res = new ArrayList<>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == quote && quoted && i + 1 < line.length() && line.charAt(i + 1) == quote) {
				field.append(quote);
				i++;
			} else if (c == quote) {
				quoted = !quoted;
			} else if (c == split && !quoted) {
				res.add(field.toString());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		res.add(field.toString());
		return res;
	}

	/** toString of the object; "" for null. */
	public static String safeToString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static String nullIfEmpty(String s) {
		return s == null || s.isEmpty() ? null : s;
	}

	public static String defaultIfNullOrEmpty(String s, String defaultValue) {
		return s == null || s.isEmpty() ? defaultValue : s;
	}

	/** The elements' strings joined by the separator. */
	public static String asString(Iterable<?> elements, String separator) {
		StringJoiner res = new StringJoiner(separator);
		for (Object o : elements) {
			res.add(String.valueOf(o));
		}
		return res.toString();
	}
}
