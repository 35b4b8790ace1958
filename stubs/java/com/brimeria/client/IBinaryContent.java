package com.brimeria.client;

import java.io.InputStream;

/**
 * Stand-in for the content server's client library: the binary content of an item.
 */
public interface IBinaryContent {

	InputStream getContentStream();
}
