package io.modelcontextprotocol.modern.server.transport;

import io.modelcontextprotocol.modern.server.McpHeaders;
import io.modelcontextprotocol.server.transport.HeaderAccessor;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/** Decodes request-header values before they are exposed on {@link McpHeaders}. */
public final class McpHeaderDecoder {

	private McpHeaderDecoder() {
	}

	/**
	 * Decodes one header value. Canonically-encoded Base64 UTF-8 values under
	 * {@code =?base64?...?=} are decoded; other values must be visible US-ASCII or
	 * SPACE/TAB. Returns {@code null} for values that fail either check.
	 */
	public static @Nullable String decodeValue(String raw) {
		String prefix = "=?base64?";
		String suffix = "?=";
		// The length check rejects "=?base64?=", where prefix and suffix would overlap; values too
		// short to hold both fall through to the ASCII check.
		if (raw.length() >= prefix.length() + suffix.length() && raw.startsWith(prefix)
				&& raw.endsWith(suffix)) {
			String encoded = raw.substring(prefix.length(), raw.length() - suffix.length());
			byte[] decoded;
			try {
				decoded = Base64.getDecoder().decode(encoded);
			}
			catch (IllegalArgumentException ex) {
				return null;
			}
			// Re-encoding and comparing rejects non-canonical Base64 that the decoder still
			// accepts, such as nonzero trailing bits, so each decoded value has exactly one
			// accepted encoding.
			if (!Base64.getEncoder().encodeToString(decoded).equals(encoded)) {
				return null;
			}
			try {
				// REPORT makes malformed or unmappable bytes throw instead of being replaced with
				// U+FFFD, so invalid UTF-8 yields null rather than altered text.
				return StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(decoded))
					.toString();
			}
			catch (CharacterCodingException ex) {
				return null;
			}
		}
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c < 0x21 || c > 0x7E) {
				if (c == 0x20 || c == 0x09) {
					continue;
				}
				return null;
			}
		}
		return raw;
	}

	/**
	 * Collects the {@code Mcp-Name} and {@code Mcp-Param-*} headers from a
	 * transport-specific {@link HeaderAccessor}. Names differing only in case are
	 * merged; a header with more than one value is recorded as {@code null}.
	 */
	public static McpHeaders headers(HeaderAccessor headers) {
		Map<String, Set<String>> names = new LinkedHashMap<>();
		for (String name : headers.getHeaderNames()) {
			if (name.equalsIgnoreCase("Mcp-Name")
					|| name.regionMatches(true, 0, "Mcp-Param-", 0, "Mcp-Param-".length())) {
				// Keying on the lower-cased name merges case variants; the set keeps each distinct
				// spelling once, so its values are fetched only once.
				names.computeIfAbsent(name.toLowerCase(Locale.ROOT), k -> new LinkedHashSet<>()).add(name);
			}
		}
		McpHeaders.Builder builder = McpHeaders.builder();
		for (Set<String> variants : names.values()) {
			List<String> values = new ArrayList<>();
			for (String name : variants) {
				values.addAll(headers.getHeader(name));
			}
			// Zero values or more than one value, even across case variants, record null instead
			// of picking one.
			String decoded = values.size() == 1 ? decodeValue(values.get(0)) : null;
			// The first spelling seen supplies the parameter suffix, keeping its original case.
			String headerName = variants.iterator().next();
			if (headerName.equalsIgnoreCase("Mcp-Name")) {
				builder.header("Mcp-Name", decoded);
			}
			else {
				builder.paramHeader(headerName.substring("Mcp-Param-".length()), decoded);
			}
		}
		return builder.build();
	}

}
