package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

import java.util.Map;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Builds the multi-round-trip requests of a client, sending them through the shared
 * request sender and consulting the shared tool catalog.
 */
final class ClientRequestFactory {

	private final JsonRpcRequestSender sender;

	private final ToolCatalog catalog;

	private final int maxInputRounds;

	private final int maxListPages;

	ClientRequestFactory(JsonRpcRequestSender sender, ToolCatalog catalog, int maxInputRounds, int maxListPages) {
		this.sender = sender;
		this.catalog = catalog;
		this.maxInputRounds = maxInputRounds;
		this.maxListPages = maxListPages;
	}

	int maxListPages() {
		return this.maxListPages;
	}

	/** The {@code subscriptions/listen} stream for the given client capabilities. */
	SubscriptionStream subscriptions(McpSchema.ClientCapabilities capabilities) {
		// The stream shares this factory's sender and catalog, so subscription events and tool
		// calls see the same tool catalog.
		return new SubscriptionStream(this.sender, capabilities, this.catalog);
	}

	<R extends McpSchema.Result> MultiRoundTripRequest<R> request(String method, @Nullable String targetName,
			Object params, CallSettings<?> settings, Class<R> completeType) {

		// Every round goes through the sender with the settings' meta, capabilities and progress,
		// and no extra headers; the round sender receives each round's own params and timeout.
		return request(method, params, settings, completeType, (roundParams, roundTimeout) -> this.sender.send(method,
				targetName, roundParams, settings.meta(), Map.of(), settings.capabilities(), roundTimeout,
				settings.progress()));
	}

	/**
	 * Builds a tool call request. When the catalog mirrors tool parameters, the rounds are
	 * sent through {@link ToolParamHeaders}; otherwise as a plain request.
	 */
	MultiRoundTripRequest<McpSchema.CallToolResult> toolCall(String name, Object params, CallSettings<?> settings,
			McpSchema.@Nullable Tool tool) {

		// Without mirroring, the tool is sent as a plain request named by its tool name, and the
		// tool definition is not consulted.
		if (!this.catalog.mirrorsToolParams()) {
			return request("tools/call", name, params, settings, McpSchema.CallToolResult.class);
		}
		return request("tools/call", params, settings, McpSchema.CallToolResult.class,
				new ToolParamHeaders(this.sender, this.catalog, name, settings, tool));
	}

	/** Passes a listed {@code tools/list} page to the catalog. */
	McpSchema.ListToolsResult listedTools(McpSchema.ListToolsResult result) {
		return this.catalog.accept(result);
	}

	/** The {@code tools/list} result kept by the catalog, else null. */
	McpSchema.@Nullable ListToolsResult keptTools() {
		return this.catalog.listing();
	}

	/** Lists all tool pages through the catalog. */
	Mono<McpSchema.ListToolsResult> listAllTools(Function<String, Mono<McpSchema.ListToolsResult>> firstPage) {
		return this.catalog.listAll(firstPage);
	}

	private <R extends McpSchema.Result> MultiRoundTripRequest<R> request(String method, Object params,
			CallSettings<?> settings, Class<R> completeType, MultiRoundTripRequest.RoundSender roundSender) {

		// Params are converted once here; every round of the request starts from this converted
		// form, and maxInputRounds caps how many input rounds it answers.
		return new MultiRoundTripRequest<>(method, this.sender.params(params), settings.roundTimeout(), completeType,
				this.sender.jsonMapper(), this.maxInputRounds, roundSender);
	}

}
