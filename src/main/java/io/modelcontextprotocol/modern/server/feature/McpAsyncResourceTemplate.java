package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.util.Assert;

/**
 * A resource template served by a {@link McpAsyncResourceRepository}. Templates themselves
 * are plain data; their reads still go through {@link McpAsyncResourceRepository#find}.
 *
 */
public final class McpAsyncResourceTemplate {

	/**
	 * Immutable; the definition is always non-null while the completion handler may be null.
	 */
	private final McpSchema.ResourceTemplate definition;

	private final McpAsyncCompletionHandler completionHandler;

	private McpAsyncResourceTemplate(McpSchema.ResourceTemplate definition,
			McpAsyncCompletionHandler completionHandler) {
		// Only the definition is required; a template without a completion handler is valid.
		Assert.notNull(definition, "definition must not be null");
		this.definition = definition;
		this.completionHandler = completionHandler;
	}

	/**
	 * Create a resource template definition.
	 * @param definition the template definition exposed in {@code resources/templates/list};
	 * must not be {@code null}
	 * @return the resource template
	 */
	public static McpAsyncResourceTemplate of(McpSchema.ResourceTemplate definition) {
		// Null here means no completions until withCompletionHandler is called.
		return new McpAsyncResourceTemplate(definition, null);
	}

	/**
	 * Returns a copy of this template that serves {@code completion/complete} for template
	 * arguments via the given handler.
	 * @param completionHandler the completion handler; must not be {@code null}
	 * @return a new template with completions enabled, leaving this instance unchanged
	 */
	public McpAsyncResourceTemplate withCompletionHandler(McpAsyncCompletionHandler completionHandler) {
		// Checked here because the constructor accepts null, which would otherwise disable
		// completions on the copy.
		Assert.notNull(completionHandler, "completionHandler must not be null");
		// A new instance, so templates already registered keep their earlier handler.
		return new McpAsyncResourceTemplate(this.definition, completionHandler);
	}

	public McpSchema.ResourceTemplate definition() {
		return this.definition;
	}

	/**
	 * The completion handler for template arguments, or {@code null} if template-argument
	 * completions aren't served.
	 * @return the completion handler, or {@code null}
	 */
	public McpAsyncCompletionHandler completionHandler() {
		// May be null; callers must check before invoking.
		return this.completionHandler;
	}

}
