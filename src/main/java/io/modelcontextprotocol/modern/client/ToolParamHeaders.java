package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpException;
import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.ToolParamHeaderAnnotations;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * Sends {@code tools/call} rounds with the tool's {@code x-mcp-header} annotations
 * projected into parameter headers. The annotations come from the given tool descriptor
 * when it names the called tool, otherwise from the {@link ToolCatalog}. On a
 * {@code -32020} header mismatch the catalog is re-listed and the round retried once.
 */
final class ToolParamHeaders implements MultiRoundTripRequest.RoundSender {

	private final JsonRpcRequestSender sender;

	private final ToolCatalog catalog;

	private final String name;

	private final CallSettings<?> settings;

	private final McpSchema.@Nullable Tool tool;

	/** The resolved annotations, reused by later rounds. */
	private @Nullable List<ToolParamHeaderAnnotations.Annotation> annotations;

	/**
	 * Only one re-list and retry is made per call across all its rounds, so repeated mismatches
	 * can't loop.
	 */
	private boolean retried;

	ToolParamHeaders(JsonRpcRequestSender sender, ToolCatalog catalog, String name, CallSettings<?> settings,
			McpSchema.@Nullable Tool tool) {
		this.sender = sender;
		this.catalog = catalog;
		this.name = name;
		this.settings = settings;
		this.tool = tool;
	}

	@Override
	public Mono<Object> send(Map<String, Object> params, @Nullable Duration roundTimeout) {
		return annotations()
			.flatMap(annotations -> send(params, annotations, roundTimeout))
			.onErrorResume(error -> isHeaderMismatch(error) && !this.retried, error -> {
				this.retried = true;
				// re-list the catalog and retry once with the refreshed annotations
				return this.catalog.refreshed(this.name, this::list)
					.doOnNext(annotations -> this.annotations = annotations)
					.flatMap(annotations -> send(params, annotations, roundTimeout));
			});
	}

	private Mono<List<ToolParamHeaderAnnotations.Annotation>> annotations() {
		if (this.annotations != null) {
			return Mono.just(this.annotations);
		}
		Mono<List<ToolParamHeaderAnnotations.Annotation>> annotations = this.tool != null
				&& this.tool.name().equals(this.name) ? Mono.fromCallable(() -> ToolCatalog.annotations(this.tool))
						: this.catalog.annotations(this.name, this::list);
		// Caching on the instance makes later input-required rounds of this call reuse the
		// annotations without another listing.
		return annotations.doOnNext(found -> this.annotations = found);
	}

	private Mono<Object> send(Map<String, Object> params, List<ToolParamHeaderAnnotations.Annotation> annotations,
			@Nullable Duration roundTimeout) {
		return this.sender
			.send("tools/call", this.name, params, this.settings.meta(),
					ToolCatalog.paramHeaders(annotations, params), this.settings.capabilities(), roundTimeout,
					this.settings.progress());
	}

	private Mono<McpSchema.ListToolsResult> list(@Nullable String cursor) {
		String method = "tools/list";
		return this.sender
			.send(method, null, this.sender.params(new McpSchema.PaginatedRequest(cursor, null)), Map.of(), Map.of(),
					this.settings.capabilities(), this.settings.roundTimeout(), null)
			.map(raw -> (McpSchema.ListToolsResult) ResultDecoding.bindComplete(this.sender.jsonMapper(), method, raw,
					McpSchema.ListToolsResult.class));
	}

	/** {@code -32020}: the server rejected the mirrored parameter headers. */
	private static boolean isHeaderMismatch(Throwable error) {
		return error instanceof McpException mcpException && mcpException.error() != null
				&& mcpException.error().code() == -32_020;
	}

}
