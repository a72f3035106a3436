package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.server.McpRequestContext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server-side enforcement of a feature registration's declared
 * {@code requiredCapabilities}.
 *
 * <p>
 * A feature registered with required client capabilities is only available to clients
 * that declared the capabilities it needs, resolved via
 * {@link McpRequestContext#clientCapabilities()}. A call from a client that hasn't
 * declared them gets a missing-client-capability error carrying the missing
 * capabilities.
 * </p>
 *
 * <p>
 * Set-typed capabilities ({@code experimental}, {@code extensions}) are compared
 * key-by-key; the reported missing set keeps only the keys the client did not declare.
 * </p>
 */
final class RequiredCapabilities {

	private RequiredCapabilities() {
	}

	/**
	 * Checks {@code required} against the current request's client capabilities.
	 * @return the missing-client-capability error to reject the request with, or null
	 * when the client declared everything required.
	 */
	static McpException check(McpSchema.ClientCapabilities required, McpRequestContext ctx) {
		// Declared capabilities are read from the request context for each call, so the same
		// registration can pass for one client and fail for another.
		McpSchema.ClientCapabilities missing = missing(required, ctx.clientCapabilities());
		return missing != null ? McpException.missingClientCapability(missing) : null;
	}

	private static McpSchema.ClientCapabilities missing(McpSchema.ClientCapabilities required,
			McpSchema.ClientCapabilities declared) {
		// A flag counts as missing only when it is required and the client did not declare it;
		// anything the client declares beyond the requirement is ignored.
		boolean roots = required.supportsRoots() && !declared.supportsRoots();
		boolean sampling = required.supportsSampling() && !declared.supportsSampling();
		// Elicitation form and URL modes are checked separately, so a client declaring only one
		// mode is still missing the other.
		boolean form = required.supportsElicitationForm() && !declared.supportsElicitationForm();
		boolean url = required.supportsElicitationUrl() && !declared.supportsElicitationUrl();
		Map<String, Object> experimental = missingKeys(required.experimental(), declared.experimental());
		Map<String, Map<String, Object>> extensions = missingKeys(required.extensions(), declared.extensions());
		// Null means nothing is missing; check() relies on this to return no error.
		if (!roots && !sampling && !form && !url && experimental == null && extensions == null) {
			return null;
		}
		// The result lists only what is missing, so the error tells the client exactly which
		// capabilities to add.
		var builder = McpSchema.ClientCapabilities.builder().experimental(experimental).extensions(extensions);
		if (roots) {
			builder.roots();
		}
		if (sampling) {
			builder.sampling();
		}
		if (form || url) {
			// Only the missing elicitation modes are set; the mode the client already declared
			// stays null.
			builder.elicitation(new McpSchema.ClientCapabilities.Elicitation(
					form ? new McpSchema.ClientCapabilities.Elicitation.Form() : null,
					url ? new McpSchema.ClientCapabilities.Elicitation.Url() : null));
		}
		return builder.build();
	}

	private static <V> Map<String, V> missingKeys(Map<String, V> required, Map<String, V> declared) {
		if (required == null) {
			return null;
		}
		// Copied into a LinkedHashMap so that removing keys never changes the caller's map and the
		// required key order is kept.
		Map<String, V> missing = new LinkedHashMap<>(required);
		if (declared != null) {
			// Only key presence is compared. For example, required {a, b} against declared {b}
			// leaves {a}, whatever the values are.
			missing.keySet().removeAll(declared.keySet());
		}
		// An empty result becomes null, so a fully satisfied map counts as nothing missing.
		return missing.isEmpty() ? null : missing;
	}

}
