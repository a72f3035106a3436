package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.json.McpJsonMapper;

import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Reads and binds the {@code resultType} a result may carry to the classes the client
 * decodes it into.
 */
final class ResultDecoding {

	private ResultDecoding() {
	}

	/**
	 * The {@code resultType} a result carries: {@code null} from a result that doesn't
	 * carry one, the string otherwise. A missing field and an explicit {@code null} read
	 * the same.
	 * @throws McpInvalidResultException when {@code raw} is no JSON object, or the
	 * {@code resultType} is not a string
	 */
	static @Nullable String resultType(String requestMethod, @Nullable Object raw) {
		// A null raw fails this check too, so it reads as not a JSON object.
		if (!(raw instanceof Map<?, ?> map)) {
			throw new McpInvalidResultException(requestMethod, null,
					"The result of " + requestMethod + " is not a JSON object");
		}
		Object resultType = map.get("resultType");
		if (resultType != null && !(resultType instanceof String)) {
			throw new McpInvalidResultException(requestMethod, null,
					"The result of " + requestMethod + " has a non-string resultType: " + resultType);
		}
		// Absent and explicit null both end up as null here, since Map.get can't tell them apart.
		return (String) resultType;
	}

	/**
	 * Converts the already-parsed {@code raw} result into {@code type}; a shape mismatch
	 * is a protocol violation, not an application error.
	 * @throws McpInvalidResultException when {@code raw} is not a valid {@code type}
	 */
	static <T> T bind(McpJsonMapper jsonMapper, String requestMethod, @Nullable String resultType, Object raw,
			Class<T> type) {
		try {
			return jsonMapper.convertValue(raw, type);
		}
		catch (RuntimeException ex) {
			McpInvalidResultException invalid = new McpInvalidResultException(requestMethod, resultType,
					"The result of " + requestMethod + " is not a valid " + type.getSimpleName() + ": "
							+ ex.getMessage());
			// Keeps the mapper's exception as the cause, so the binding failure stays visible in
			// the trace.
			invalid.initCause(ex);
			throw invalid;
		}
	}

	/**
	 * The complete-result path of a request: reads the {@code resultType} and binds
	 * {@code raw} to {@code type} when it reads as a complete result.
	 * @throws McpInvalidResultException when the result has another {@code resultType} or
	 * doesn't bind
	 */
	static <T> T bindComplete(McpJsonMapper jsonMapper, String requestMethod, Object raw, Class<T> type) {
		String resultType = resultType(requestMethod, raw);
		// Null counts as complete, so results that carry no resultType still bind.
		if (resultType != null && !"complete".equals(resultType)) {
			throw unaccepted(requestMethod, resultType);
		}
		return bind(jsonMapper, requestMethod, resultType, raw, type);
	}

	/**
	 * The violation a request raises for a result whose {@code resultType} the client can't
	 * take for the method.
	 */
	static McpInvalidResultException unaccepted(String requestMethod, String resultType) {
		return new McpInvalidResultException(requestMethod, resultType,
				"The result of " + requestMethod + " has a resultType the client doesn't accept: " + resultType);
	}

}
