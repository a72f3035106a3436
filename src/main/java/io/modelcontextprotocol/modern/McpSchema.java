/*
 * Models the protocol's request params and results as records that Jackson reads and writes under
 * their wire names. Sealed interfaces with type annotations pick the concrete record from a
 * discriminator in the JSON: a type, method or mode property, or, for resource contents, the
 * fields present. A tool call, resource read or prompt get ends either in a final result or in an
 * InputRequiredResult, which the client answers by retrying. ClientCapabilities records what a
 * client declares, built through its Builder and tested by its supports methods.
 * SubscriptionFilter keeps a field map that can be copied with one change and compared against
 * what a server honoured.
 */
package io.modelcontextprotocol.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.jspecify.annotations.Nullable;

/**
 * The protocol's params and results (version 2026-07-28), with the JSON names of the wire.
 */
public final class McpSchema {

	private McpSchema() {
	}

	/** A request's result. */
	public interface Result {
	}

	/** A result the client may keep for {@code ttlMs}. */
	public interface CacheableResult extends Result {

		/**
		 * Null when the JSON has no ttlMs field; the boxed Long is what lets it be absent.
		 */
		@Nullable Long ttlMs();

		@Nullable CacheScope cacheScope();

	}

	public enum CacheScope {

		@JsonProperty("public")
		PUBLIC, @JsonProperty("private")
		PRIVATE

	}

	public record Implementation(String name, String version) {
	}

	// ---------------------------------------------------------------- discovery

	public record DiscoverResult(List<String> supportedVersions, @Nullable Map<String, Object> capabilities,
			@Nullable Implementation serverInfo, @Nullable String instructions, long ttlMs) implements Result {
	}

	// ---------------------------------------------------------------- listings

	public record PaginatedRequest(@Nullable String cursor, @JsonProperty("_meta") @Nullable Map<String, Object> meta) {
	}

	/**
	 * inputSchema stays an untyped map, so any schema the server sends is kept as parsed JSON
	 * maps, lists and scalars.
	 */
	public record Tool(String name, @Nullable String description, Map<String, Object> inputSchema) {
	}

	public record Prompt(String name, @Nullable String description, @Nullable List<PromptArgument> arguments) {
	}

	public record PromptArgument(String name, @Nullable String description, @Nullable Boolean required) {
	}

	public record Resource(String uri, String name, @Nullable String description, @Nullable String mimeType) {
	}

	public record ResourceTemplate(String uriTemplate, String name, @Nullable String description,
			@Nullable String mimeType) {
	}

	/**
	 * The ttlMs and cacheScope components are the accessors that implement CacheableResult, and
	 * meta maps to the _meta JSON field; the three listing results below repeat this shape.
	 */
	public record ListToolsResult(List<Tool> tools, @Nullable String nextCursor, @Nullable Long ttlMs,
			@Nullable CacheScope cacheScope, @Nullable String resultType,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) implements CacheableResult {
	}

	public record ListPromptsResult(List<Prompt> prompts, @Nullable String nextCursor, @Nullable Long ttlMs,
			@Nullable CacheScope cacheScope, @Nullable String resultType,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) implements CacheableResult {
	}

	public record ListResourcesResult(List<Resource> resources, @Nullable String nextCursor, @Nullable Long ttlMs,
			@Nullable CacheScope cacheScope, @Nullable String resultType,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) implements CacheableResult {
	}

	public record ListResourceTemplatesResult(List<ResourceTemplate> resourceTemplates, @Nullable String nextCursor,
			@Nullable Long ttlMs, @Nullable CacheScope cacheScope, @Nullable String resultType,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) implements CacheableResult {
	}

	// ---------------------------------------------------------------- tools, resources, prompts

	public record CallToolRequest(String name, @Nullable Map<String, Object> arguments,
			@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) {
	}

	/**
	 * Sealed, so a pattern switch over a tool call's outcome is exhaustive once it covers
	 * CallToolResult and InputRequiredResult.
	 */
	public sealed interface CallToolOutcome extends Result permits CallToolResult, InputRequiredResult {
	}

	public record CallToolResult(List<Content> content, @Nullable Object structuredContent,
			@Nullable Boolean isError) implements CallToolOutcome {
	}

	public record ReadResourceRequest(String uri, @Nullable Map<String, Object> inputResponses,
			@Nullable String requestState, @JsonProperty("_meta") @Nullable Map<String, Object> meta) {
	}

	/**
	 * Sealed in the same way: a resource read ends in ReadResourceResult or InputRequiredResult.
	 */
	public sealed interface ReadResourceOutcome extends Result permits ReadResourceResult, InputRequiredResult {
	}

	public record ReadResourceResult(List<ResourceContents> contents) implements ReadResourceOutcome {
	}

	public record GetPromptRequest(String name, @Nullable Map<String, String> arguments,
			@Nullable Map<String, Object> inputResponses, @Nullable String requestState,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta) {
	}

	/**
	 * A prompt get ends in GetPromptResult or InputRequiredResult, and nothing else can implement
	 * this.
	 */
	public sealed interface GetPromptOutcome extends Result permits GetPromptResult, InputRequiredResult {
	}

	public record GetPromptResult(@Nullable String description, List<PromptMessage> messages)
			implements GetPromptOutcome {
	}

	/**
	 * Read and written as the lowercase names user and assistant.
	 */
	public enum Role {

		@JsonProperty("user")
		USER, @JsonProperty("assistant")
		ASSISTANT

	}

	public record PromptMessage(Role role, Content content) {
	}

	/**
	 * Jackson writes a type property naming the variant and reads it back to pick the record; for
	 * example {"type":"text","text":"hi"} becomes TextContent("hi").
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
	@JsonSubTypes({ @JsonSubTypes.Type(value = TextContent.class, name = "text"),
			@JsonSubTypes.Type(value = ImageContent.class, name = "image"),
			@JsonSubTypes.Type(value = AudioContent.class, name = "audio"),
			@JsonSubTypes.Type(value = ResourceLink.class, name = "resource_link"),
			@JsonSubTypes.Type(value = EmbeddedResource.class, name = "resource") })
	public sealed interface Content permits TextContent, ImageContent, AudioContent, ResourceLink, EmbeddedResource {
	}

	public record TextContent(String text) implements Content {
	}

	public record ImageContent(String data, String mimeType) implements Content {
	}

	public record AudioContent(String data, String mimeType) implements Content {
	}

	public record ResourceLink(String uri, String name, @Nullable String description, @Nullable String mimeType)
			implements Content {
	}

	public record EmbeddedResource(ResourceContents resource) implements Content {
	}

	/**
	 * DEDUCTION picks the record from the fields present, with no type property: a text field
	 * yields TextResourceContents and a blob field BlobResourceContents, since those are the only
	 * fields that differ.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.DEDUCTION)
	@JsonSubTypes({ @JsonSubTypes.Type(TextResourceContents.class), @JsonSubTypes.Type(BlobResourceContents.class) })
	public sealed interface ResourceContents permits TextResourceContents, BlobResourceContents {

		// Shared by both variants, so code can read the URI without knowing which one it holds.
		String uri();

	}

	public record TextResourceContents(String uri, @Nullable String mimeType, String text) implements ResourceContents {
	}

	public record BlobResourceContents(String uri, @Nullable String mimeType, String blob) implements ResourceContents {
	}

	// ---------------------------------------------------------------- input rounds

	/**
	 * A round that needs the client's input: answered by a retry carrying
	 * {@code inputResponses} and {@code requestState}. No {@code inputRequests} makes it a
	 * state-only round.
	 */
	public record InputRequiredResult(@Nullable Map<String, InputRequest> inputRequests,
			@Nullable String requestState) implements CallToolOutcome, ReadResourceOutcome, GetPromptOutcome {
	}

	/**
	 * The method property chooses the variant, and elicitation/create is the only name listed.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "method")
	@JsonSubTypes(@JsonSubTypes.Type(value = ElicitInputRequest.class, name = "elicitation/create"))
	public sealed interface InputRequest permits ElicitInputRequest {

		String method();

	}

	/**
	 * method() returns the same name that the JsonSubTypes entry gives, keeping the accessor and
	 * the JSON type id in step.
	 */
	public record ElicitInputRequest(ElicitRequest params) implements InputRequest {

		@Override
		public String method() {
			return "elicitation/create";
		}

	}

	/**
	 * The mode property chooses between form and url, and each record's mode() returns the
	 * matching name.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "mode")
	@JsonSubTypes({ @JsonSubTypes.Type(value = ElicitFormRequest.class, name = "form"),
			@JsonSubTypes.Type(value = ElicitUrlRequest.class, name = "url") })
	public sealed interface ElicitRequest permits ElicitFormRequest, ElicitUrlRequest {

		String mode();

		String message();

	}

	/**
	 * requestedSchema stays an untyped map of the parsed JSON schema and may be null.
	 */
	public record ElicitFormRequest(String message, @Nullable Map<String, Object> requestedSchema)
			implements ElicitRequest {

		@Override
		public String mode() {
			return "form";
		}

	}

	public record ElicitUrlRequest(String message, String url, @Nullable String elicitationId)
			implements ElicitRequest {

		@Override
		public String mode() {
			return "url";
		}

	}

	/**
	 * The Action constants read and write as accept, decline and cancel.
	 */
	public record ElicitResult(Action action, @Nullable Map<String, Object> content) {

		public enum Action {

			@JsonProperty("accept")
			ACCEPT, @JsonProperty("decline")
			DECLINE, @JsonProperty("cancel")
			CANCEL

		}

	}

	// ---------------------------------------------------------------- completion

	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
	@JsonSubTypes({ @JsonSubTypes.Type(value = PromptReference.class, name = "ref/prompt"),
			@JsonSubTypes.Type(value = ResourceReference.class, name = "ref/resource") })
	public sealed interface CompleteReference permits PromptReference, ResourceReference {
	}

	public record PromptReference(String name) implements CompleteReference {
	}

	/** A resource template, by its URI template. */
	public record ResourceReference(String uri) implements CompleteReference {
	}

	/**
	 * ref is written with a type of ref/prompt or ref/resource, taken from CompleteReference's
	 * annotations, and meta maps to the _meta JSON field.
	 */
	public record CompleteRequest(CompleteReference ref, CompleteArgument argument,
			@JsonProperty("_meta") @Nullable Map<String, Object> meta, @Nullable CompleteContext context) {

		public record CompleteArgument(String name, String value) {
		}

		/** The values of the arguments already chosen. */
		public record CompleteContext(Map<String, String> arguments) {
		}

	}

	public record CompleteResult(Completion completion) implements Result {

		public record Completion(List<String> values, @Nullable Integer total, @Nullable Boolean hasMore) {
		}

	}

	// ---------------------------------------------------------------- notifications

	public record ProgressParams(Object progressToken, double progress, @Nullable Double total,
			@Nullable String message) {
	}

	/**
	 * requestId is an Object because JSON-RPC ids may be either strings or numbers.
	 */
	public record CancelledNotificationParams(Object requestId, @Nullable String reason) {
	}

	// ---------------------------------------------------------------- errors

	/** The data of a {@code -32022} error. */
	public record UnsupportedProtocolVersionData(@Nullable List<String> supported, @Nullable String requested) {
	}

	/** The data of a {@code -32021} error. */
	public record MissingRequiredClientCapabilityData(@Nullable ClientCapabilities requiredCapabilities) {
	}

	// ---------------------------------------------------------------- capabilities and subscriptions

	/**
	 * What a client can answer; a {@code null} part is not declared.
	 */
	public record ClientCapabilities(@Nullable Map<String, Object> experimental,
			@Nullable Map<String, Map<String, Object>> extensions, @Nullable Roots roots, @Nullable Sampling sampling,
			@Nullable Elicitation elicitation) {

		/** Declares nothing. */
		public static final ClientCapabilities NONE = new ClientCapabilities(null, null, null, null, null);

		/**
		 * An empty record: declaring the capability means setting a non-null instance, which the
		 * supports methods test.
		 */
		public record Roots() {
		}

		public record Sampling() {
		}

		/**
		 * Form and URL elicitation are declared on their own, so either part may be null while the
		 * other is set.
		 */
		public record Elicitation(@Nullable Form form, @Nullable Url url) {

			public record Form() {
			}

			public record Url() {
			}

		}

		public boolean supportsRoots() {
			return this.roots != null;
		}

		public boolean supportsSampling() {
			return this.sampling != null;
		}

		/**
		 * Needs both an elicitation part and a form inside it; for example, Elicitation(null, new
		 * Url()) gives false here and true from supportsElicitationUrl.
		 */
		public boolean supportsElicitationForm() {
			return this.elicitation != null && this.elicitation.form() != null;
		}

		public boolean supportsElicitationUrl() {
			return this.elicitation != null && this.elicitation.url() != null;
		}

		public static Builder builder() {
			return new Builder();
		}

		/**
		 * Every field starts null, so build() on a fresh builder gives a value equal to NONE;
		 * roots() and sampling() take no argument and can't be unset once called.
		 */
		public static final class Builder {

			private @Nullable Map<String, Object> experimental;

			private @Nullable Map<String, Map<String, Object>> extensions;

			private @Nullable Roots roots;

			private @Nullable Sampling sampling;

			private @Nullable Elicitation elicitation;

			public Builder experimental(@Nullable Map<String, Object> experimental) {
				this.experimental = experimental;
				return this;
			}

			public Builder extensions(@Nullable Map<String, Map<String, Object>> extensions) {
				this.extensions = extensions;
				return this;
			}

			public Builder roots() {
				this.roots = new Roots();
				return this;
			}

			public Builder sampling() {
				this.sampling = new Sampling();
				return this;
			}

			public Builder elicitation(@Nullable Elicitation elicitation) {
				this.elicitation = elicitation;
				return this;
			}

			public ClientCapabilities build() {
				return new ClientCapabilities(this.experimental, this.extensions, this.roots, this.sampling,
						this.elicitation);
			}

		}

	}

	/**
	 * The {@code notifications} of a {@code subscriptions/listen} request: what a client
	 * asks for, or what a server acknowledges it honours.
	 */
	public record SubscriptionFilter(Map<String, Object> fields) {

		/**
		 * Holds no fields, so isEmpty is true and every wants method returns false.
		 */
		public static final SubscriptionFilter EMPTY = new SubscriptionFilter(Map.of());

		/**
		 * Copies into a LinkedHashMap, keeping the given order, and wraps it read-only, so later
		 * changes to the caller's map don't reach the filter.
		 */
		public SubscriptionFilter {
			fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
		}

		/**
		 * The constructor still copies the map, so the filter keeps a snapshot of the fields as
		 * they are at this call.
		 */
		public static SubscriptionFilter of(Map<String, ?> fields) {
			return new SubscriptionFilter(Collections.unmodifiableMap(fields));
		}

		/** A copy with the field set to the value. */
		public SubscriptionFilter with(String field, Object value) {
			// Copies before putting, so this filter stays unchanged and the new field goes last
			// unless it was already present.
			Map<String, Object> fields = new LinkedHashMap<>(this.fields);
			fields.put(field, value);
			return new SubscriptionFilter(fields);
		}

		public boolean isEmpty() {
			return this.fields.isEmpty();
		}

		public boolean wantsToolsListChanged() {
			// Only a Boolean true counts; a missing field, false, or the string "true" all give
			// false.
			return Boolean.TRUE.equals(this.fields.get("toolsListChanged"));
		}

		public boolean wantsPromptsListChanged() {
			return Boolean.TRUE.equals(this.fields.get("promptsListChanged"));
		}

		public boolean wantsResourcesListChanged() {
			return Boolean.TRUE.equals(this.fields.get("resourcesListChanged"));
		}

		/** The subscribed resource URIs, empty when there are none. */
		public List<String> resourceSubscriptionsOrEmpty() {
			// Any non-list value under resourceSubscriptions gives an empty list, and each element
			// is turned into text with String.valueOf, so a null element becomes the string null.
			return this.fields.get("resourceSubscriptions") instanceof List<?> list
					? list.stream().map(String::valueOf).toList() : List.of();
		}

		/**
		 * The parts of this filter that {@code honoured} lacks: each field it doesn't hold
		 * as asked, and of the resource subscriptions the URIs it leaves out.
		 */
		public SubscriptionFilter missingFrom(SubscriptionFilter honoured) {
			// For example, asking {toolsListChanged: true, resourceSubscriptions: [a, b]} against
			// honoured {toolsListChanged: true, resourceSubscriptions: [a]} leaves
			// {resourceSubscriptions: [b]}.
			Map<String, Object> missing = new LinkedHashMap<>();
			this.fields.forEach((field, value) -> {
				if ("resourceSubscriptions".equals(field)) {
					// removeAll drops every occurrence, so duplicate URIs all vanish once honoured
					// holds that URI, and the comparison ignores order.
					List<String> uris = new ArrayList<>(resourceSubscriptionsOrEmpty());
					uris.removeAll(honoured.resourceSubscriptionsOrEmpty());
					if (!uris.isEmpty()) {
						missing.put(field, List.copyOf(uris));
					}
				}
				else if (!Objects.equals(value, honoured.fields().get(field))) {
					missing.put(field, value);
				}
			});
			// When everything was honoured the map is empty, so the returned filter's isEmpty is
			// true.
			return new SubscriptionFilter(missing);
		}

	}

}
