package com.brimeria.pagestudio.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * String helpers shared by the configuration, layout and servlet code.
 */
public class StringUtils {

	/**
	 * Encodes a value for use in XML text or a quoted attribute. Null gives "".
	 */
	public static String htmlEncode(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Escapes a value for use inside a double-quoted JSON string: quotes, backslashes, control
	 * characters and the two line separators that end a JavaScript line.
	 */
	public static String escapeJSON(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\').append(c);
			} else if (c < ' ' || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Joins the values with the delimiter between them.
	 */
	public static String join(String[] values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

	public static String join(List<String> values, String delimiter) {
		return join(values.toArray(new String[values.size()]), delimiter);
	}

	/**
	 * Wraps "key" : {...} members in one JSON object; an empty list gives "{}".
	 */
	public static String joinJSON(List<String> members) {
		return "{" + join(members, ",") + "}";
	}

	/**
	 * Encodes a value as JavaScript's encodeURIComponent does, in UTF-8.
	 */
	public static String encodeURIComponent(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8")
					.replace("+", "%20")
					.replace("%21", "!")
					.replace("%27", "'")
					.replace("%28", "(")
					.replace("%29", ")")
					.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			// every Java platform supports UTF-8
			throw new IllegalStateException(e);
		}
	}
}
