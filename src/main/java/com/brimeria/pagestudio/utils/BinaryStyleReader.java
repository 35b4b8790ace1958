/*
 * Turns the stylesheet item at itemPath into one StyleEntry per CSS rule. readStyleSheet supplies
 * the text; here it decodes the item's binary content as UTF-8, and subclasses such as
 * ItemFieldStyleReader replace it. Comments are removed first. Each selector{body} match with a
 * non-blank selector is then rebuilt with both parts trimmed.
 */
package com.brimeria.pagestudio.utils;

import com.brimeria.client.IHost;
import com.brimeria.client.IItem;
import com.brimeria.client.Mediasurface;
import com.brimeria.datatypes.SecurityContextHandle;
import com.brimeria.general.AuthorizationException;
import com.brimeria.general.ResourceException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the CSS rules of a stylesheet item from its binary content.
 */
public class BinaryStyleReader implements IStylesReader {

	/**
	 * Non-greedy with DOTALL, so a comment may span lines and two comments never swallow the rules
	 * between them.
	 */
	private static final Pattern COMMENT = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
	/**
	 * A selector is any run of text without braces, and a body ends at the first "}". For example,
	 * "h1, h2 { color: red; }" becomes "h1, h2{color: red;}".
	 */
	private static final Pattern RULE = Pattern.compile("([^{}]+)\\{([^}]*)\\}");

	private final String itemPath;

	public BinaryStyleReader(String itemPath) {
		this.itemPath = itemPath;
	}

	public List<StyleEntry> getSiteOverlayStyles(Mediasurface ms, SecurityContextHandle ctx, IHost host)
		throws AuthorizationException, ResourceException {
		List<StyleEntry> styles = new ArrayList<StyleEntry>();
		String css = readStyleSheet(host.getItem(itemPath));
		// A null text, which an overriding readStyleSheet may return, gives an empty list.
		if (css == null) {
			return styles;
		}
		Matcher rule = RULE.matcher(COMMENT.matcher(css).replaceAll(""));
		while (rule.find()) {
			String selector = rule.group(1).trim();
			// Skips a "{...}" block that has only whitespace before it.
			if (selector.length() > 0) {
				styles.add(new StyleEntry(selector + "{" + rule.group(2).trim() + "}"));
			}
		}
		return styles;
	}

	/**
	 * @return the CSS text of the stylesheet item
	 */
	protected String readStyleSheet(IItem item) throws AuthorizationException, ResourceException {
		try {
			InputStream in = item.getBinaryContent().getContentStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1, collecting every byte before decoding. A multi-byte
			// UTF-8 character split across two buffers therefore still decodes correctly.
			for (int read; (read = in.read(buffer)) != -1; ) {
				bytes.write(buffer, 0, read);
			}
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			throw new ResourceException("Could not read the stylesheet " + itemPath + ": " + e.getMessage());
		}
	}
}
