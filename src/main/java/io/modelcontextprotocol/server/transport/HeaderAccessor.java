package io.modelcontextprotocol.server.transport;

import java.util.List;

/**
 * Platform-agnostic accessor over HTTP request headers, providing single and
 * multi-value lookups.
 */
public interface HeaderAccessor {

	/**
	 * Return all values for the given header name.
	 */
	List<String> getHeader(String name);

	/**
	 * Return all header names present in the request.
	 */
	List<String> getHeaderNames();

}
