package com.brimeria.general;

/**
 * Stand-in for the content server's client library: string helpers.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/** Escapes &amp;, &lt;, &gt; and both quotes for HTML text and attributes; null stays null. */
	public static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
