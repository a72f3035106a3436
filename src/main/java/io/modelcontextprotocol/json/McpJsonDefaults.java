/*
 * Holds one Jackson-backed mapper, built once when the class loads, and getMapper hands out that
 * same instance on every call. The private record wraps an ObjectMapper that skips unknown
 * properties when reading, writes beans without properties instead of failing, and leaves null
 * fields out. Each of its methods passes straight to the matching Jackson call.
 */
package io.modelcontextprotocol.json;

import java.io.IOException;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * The default {@link McpJsonMapper}: Jackson, ignoring unknown properties and leaving
 * null fields out.
 */
public final class McpJsonDefaults {

	private static final McpJsonMapper MAPPER = new JacksonMcpJsonMapper(new ObjectMapper()
		.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
		.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
		.setSerializationInclusion(JsonInclude.Include.NON_NULL));

	private McpJsonDefaults() {
	}

	public static McpJsonMapper getMapper() {
		return MAPPER;
	}

	private record JacksonMcpJsonMapper(ObjectMapper objectMapper) implements McpJsonMapper {

		@Override
		public String writeValueAsString(Object value) throws IOException {
			return this.objectMapper.writeValueAsString(value);
		}

		@Override
		public <T> T readValue(String content, Class<T> type) throws IOException {
			return this.objectMapper.readValue(content, type);
		}

		@Override
		public <T> T convertValue(Object fromValue, Class<T> type) {
			return this.objectMapper.convertValue(fromValue, type);
		}

		@Override
		public <T> T convertValue(Object fromValue, TypeRef<T> type) {
			// constructType turns the reflected Type held by the TypeRef, such as Map<String,
			// Object>, into a Jackson JavaType, so the type arguments reach the conversion instead
			// of being erased.
			return this.objectMapper.convertValue(fromValue, this.objectMapper.constructType(type.getType()));
		}

	}

}
