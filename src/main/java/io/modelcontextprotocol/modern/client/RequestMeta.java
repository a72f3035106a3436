package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * The {@code _meta} entries the client puts on a request: the baseline it adds itself,
 * and the application entries a caller-built request carries, which the baseline is
 * merged over.
 */
final class RequestMeta {

	/**
	 * The prefix {@code io.modelcontextprotocol/} reserves for MCP's own meta keys; the
	 * client stamps the baseline under it and rejects them from the application.
	 */
	private static final String RESERVED_PREFIX = "io.modelcontextprotocol/";

	private RequestMeta() {
	}

	/**
	 * Builds the application {@code _meta} from a caller-built request's entries,
	 * rejecting any key the client reserves: {@code progressToken} and the {@value
	 * RESERVED_PREFIX} prefix are the client's to set.
	 */
	static Map<String, Object> applicationEntries(Map<String, ?> entries) {
		// The caller's map is copied, so later changes to it don't reach the request.
		Assert.notNull(entries, "meta must not be null");
		Map<String, Object> copy = new LinkedHashMap<>();
		entries.forEach((key, value) -> {
			Assert.hasText(key, "meta keys must not be empty");
			// Keys that are exactly progressToken or start with the reserved prefix belong to the
			// client and are refused here.
			Assert.isTrue(!"progressToken".equals(key) && !key.startsWith(RESERVED_PREFIX),
					"meta key '" + key + "' is set by the client");
			copy.put(key, value);
		});
		return Collections.unmodifiableMap(copy);
	}

	/**
	 * Merges the stamped {@code _meta} over the application one: the client entries win
	 * any key the application bound first, and a call without application meta gets the
	 * client map as is.
	 */
	static Map<String, Object> merged(Map<String, Object> applicationEntries, Map<String, Object> clientEntries) {
		if (applicationEntries.isEmpty()) {
			// Returned as is, with no copy; the client map is expected to be unmodifiable already,
			// as of builds it.
			return clientEntries;
		}
		Map<String, Object> meta = new LinkedHashMap<>(applicationEntries);
		// Over the application's own: the client entries are the protocol's
		meta.putAll(clientEntries);
		return Collections.unmodifiableMap(meta);
	}

	/**
	 * Builds the client's own entries; only String, Integer or Long are allowed as a progress
	 * token, matching a string-or-integer token.
	 */
	static Map<String, Object> of(String protocolVersion, McpSchema.ClientCapabilities clientCapabilities,
			McpSchema.@Nullable Implementation clientInfo, @Nullable Object progressToken) {
		Assert.hasText(protocolVersion, "protocolVersion must not be empty");
		Assert.notNull(clientCapabilities, "clientCapabilities must not be null");
		Assert.isTrue(progressToken == null || progressToken instanceof String || progressToken instanceof Integer
				|| progressToken instanceof Long, "progressToken must be a string or an integer");
		Map<String, Object> meta = new LinkedHashMap<>();
		meta.put("io.modelcontextprotocol/protocolVersion", protocolVersion);
		meta.put("io.modelcontextprotocol/clientCapabilities", clientCapabilities);
		// Optional: omitted entirely, not null-valued
		if (clientInfo != null) {
			meta.put("io.modelcontextprotocol/clientInfo", clientInfo);
		}
		if (progressToken != null) {
			meta.put("progressToken", progressToken);
		}
		return Collections.unmodifiableMap(meta);
	}

}
