package io.modelcontextprotocol.modern.client.transport;

import io.modelcontextprotocol.util.Assert;

import java.net.http.HttpHeaders;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;

/**
 * The mutable HTTP headers of an outbound request.
 */
public final class McpHttpRequestHeaders {

	/**
	 * Lower-cased because checkName compares lower-cased names; the transport owns these headers
	 * and the Mcp-Param- prefix.
	 */
	private static final Set<String> RESERVED = Set.of(
			"Content-Type".toLowerCase(Locale.ROOT),
			"Content-Length".toLowerCase(Locale.ROOT),
			"Accept".toLowerCase(Locale.ROOT),
			"Mcp-Method".toLowerCase(Locale.ROOT),
			"Mcp-Name".toLowerCase(Locale.ROOT),
			"MCP-Protocol-Version".toLowerCase(Locale.ROOT));

	/**
	 * Case-insensitive keys so "accept" and "Accept" address the same entry, as HTTP header names
	 * require.
	 */
	private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private McpHttpRequestHeaders() {
	}

	public static McpHttpRequestHeaders forRequest(McpTransportRequest request) {
		Assert.notNull(request, "request must not be null");

		McpHttpRequestHeaders headers = new McpHttpRequestHeaders();
		headers.headers.put("Content-Type", List.of("application/json"));
		headers.headers.put("Accept", List.of("application/json, text/event-stream"));
		// Mirroring writes straight into the map, bypassing checkName, so reserved names can be
		// set here but not by customizers.
		McpHeaderMirror.mirror(request, headers.headers);
		return headers;
	}

	/**
	 * Adds a value to a header.
	 * @param name the name
	 * @param value the value
	 * @return this headers
	 */
	public McpHttpRequestHeaders add(String name, String value) {
		checkName(name);
		Assert.notNull(value, "value must not be null");

		List<String> values = new ArrayList<>(this.headers.getOrDefault(name, List.of()));
		values.add(value);
		// Stored values are kept immutable; each add replaces the list instead of mutating it.
		this.headers.put(name, List.copyOf(values));
		return this;
	}

	/**
	 * Sets a header, replacing its values.
	 * @param name the name
	 * @param value the value
	 * @return this headers
	 */
	public McpHttpRequestHeaders set(String name, String value) {
		checkName(name);
		Assert.notNull(value, "value must not be null");
		this.headers.put(name, List.of(value));
		return this;
	}

	/**
	 * Removes a header.
	 * @param name the name
	 * @return this headers
	 */
	public McpHttpRequestHeaders remove(String name) {
		checkName(name);
		this.headers.remove(name);
		return this;
	}

	/**
	 * Returns the values of a header, possibly empty.
	 * @param name the name
	 * @return the values
	 */
	public List<String> get(String name) {
		// Reading is not restricted, so customizers can inspect reserved headers they cannot
		// change.
		return this.headers.getOrDefault(name, List.of());
	}

	/**
	 * Iterates all name-value pairs.
	 * @param action the callback
	 */
	public void forEach(BiConsumer<String, String> action) {
		Assert.notNull(action, "action must not be null");
		this.headers.forEach((name, values) -> values.forEach(value -> action.accept(name, value)));
	}

	public HttpHeaders asHttpHeaders() {
		// Takes a snapshot of the current values; later changes are not reflected in the returned
		// headers.
		return HttpHeaders.of(this.headers, (name, value) -> true);
	}

	private static void checkName(String name) {
		Assert.hasText(name, "name must not be empty");
		String lower = name.toLowerCase(Locale.ROOT);
		Assert.isTrue(!RESERVED.contains(lower)
				&& !lower.startsWith("Mcp-Param-".toLowerCase(Locale.ROOT)),
				name + " is set by the transport");
	}

}
