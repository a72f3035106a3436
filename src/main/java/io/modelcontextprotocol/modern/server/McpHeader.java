package io.modelcontextprotocol.modern.server;

import org.jspecify.annotations.Nullable;

/**
 * One MCP request header as received: its decoded value, or none when it was malformed
 * (undecodable, or sent more than once).
 */
public record McpHeader(@Nullable String value) {

	public boolean isMalformed() {
		return this.value == null;
	}

}
