package io.modelcontextprotocol.json;

import java.io.IOException;

/**
 * The JSON (de)serialization the library relies on. {@link McpJsonDefaults#getMapper()}
 * gives the default implementation.
 */
public interface McpJsonMapper {

	/** Writes the value as a JSON document, leaving out null fields. */
	String writeValueAsString(Object value) throws IOException;

	/** Reads a JSON document into the given type. */
	<T> T readValue(String content, Class<T> type) throws IOException;

	/** Converts an object, such as a parsed JSON tree, into the given type. */
	<T> T convertValue(Object fromValue, Class<T> type);

	/** Converts an object, such as a parsed JSON tree, into the given generic type. */
	<T> T convertValue(Object fromValue, TypeRef<T> type);

}
