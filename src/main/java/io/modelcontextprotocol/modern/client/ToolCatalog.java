package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;
import io.modelcontextprotocol.modern.ToolParamHeaderAnnotations;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

/**
 * The client's view of the tools the server lists: the folded {@code tools/list}
 * listing (held while its TTL lasts), and, when tool parameters are mirrored into
 * headers, one entry per listed tool with its {@code x-mcp-header} annotations. Tools
 * with invalid annotations are logged and left out of the returned pages. All state
 * lives in one immutable snapshot; {@link #invalidate()} advances its generation, and a
 * sweep publishes only if the generation is still the one it started under.
 */
final class ToolCatalog {

	private static final Logger logger = LoggerFactory.getLogger(ToolCatalog.class);

	private final AtomicReference<State> state = new AtomicReference<>(new State(0, Map.of(), null));

	private final boolean mirrorsToolParams;

	private final int maxPages;

	/**
	 * @param mirrorsToolParams whether tool parameters are mirrored into headers; when
	 * {@code false} the catalog lists and paginates but keeps no entries
	 * @param maxPages the bound on {@code tools/list} pages folded per listing
	 */
	ToolCatalog(boolean mirrorsToolParams, int maxPages) {
		this.mirrorsToolParams = mirrorsToolParams;
		this.maxPages = maxPages;
	}

	/** Whether tool parameters are mirrored into headers. */
	boolean mirrorsToolParams() {
		return this.mirrorsToolParams;
	}

	/**
	 * Merges the entries of one listed page into the catalog and returns the page
	 * without its tools with invalid {@code x-mcp-header} annotations, which are logged.
	 * Without parameter mirroring the page is returned unchanged.
	 */
	McpSchema.ListToolsResult accept(McpSchema.ListToolsResult page) {
		if (!this.mirrorsToolParams) {
			return page;
		}
		Map<String, Entry> pageEntries = entries(page);
		// getAndUpdate may retry the lambda under contention, so it only merges maps; logging
		// happens afterwards, against the snapshot before the merge.
		Map<String, Entry> previous = this.state.getAndUpdate(current -> {
			Map<String, Entry> merged = new LinkedHashMap<>(current.entries());
			merged.putAll(pageEntries);
			// A page merge keeps the generation, so a sweep already running can still publish over
			// these entries.
			return new State(current.generation(), Collections.unmodifiableMap(merged), current.listing());
		}).entries();
		// Comparing with the previous entry keeps a tool that is re-listed unchanged from logging
		// the same warning again.
		pageEntries.forEach((name, entry) -> warnIfNewlyInvalid(previous.get(name), entry));
		return withoutInvalid(page, pageEntries);
	}

	/**
	 * Advances the generation and drops every entry and the held listing, so a sweep
	 * still running publishes nothing.
	 */
	void invalidate() {
		this.state.updateAndGet(current -> new State(current.generation() + 1, Map.of(), null));
	}

	/**
	 * The held full listing, or {@code null} when none is held or the held one is past
	 * its TTL.
	 */
	McpSchema.@Nullable ListToolsResult listing() {
		Listing listing = this.state.get().listing();
		return listing != null && listing.isFresh() ? listing.result() : null;
	}

	/** Lists the whole catalog under the page bound, refreshing entries. */
	Mono<McpSchema.ListToolsResult> listAll(Function<String, Mono<McpSchema.ListToolsResult>> lister) {
		return listAllEntries(lister).map(Listed::result);
	}

	/**
	 * The annotations of one tool: the held entry when it is valid or still fresh,
	 * otherwise a full sweep.
	 */
	Mono<List<ToolParamHeaderAnnotations.Annotation>> annotations(String name,
			Function<String, Mono<McpSchema.ListToolsResult>> lister) {
		return Mono.defer(() -> {
			Entry entry = this.state.get().entries().get(name);
			// An invalid entry is served from the cache only while it is fresh, so the
			// invalid-annotation error is thrown from it; once stale, a new sweep gets a chance to
			// find it fixed.
			if (entry != null && (entry.problem() == null || entry.isFresh())) {
				return Mono.just(entry.annotations());
			}
			return refreshed(name, lister);
		});
	}

	/**
	 * Sweeps the catalog and returns one tool's annotations, failing with
	 * {@link IllegalArgumentException} when the tool isn't listed or its annotations
	 * are invalid.
	 */
	Mono<List<ToolParamHeaderAnnotations.Annotation>> refreshed(String name,
			Function<String, Mono<McpSchema.ListToolsResult>> lister) {
		return listAllEntries(lister).map(listed -> {
			Entry entry = listed.entries().get(name);
			if (entry == null) {
				throw new IllegalArgumentException("Tool '" + name
						+ "' isn't listed by the server, so it can't be called by name over this transport");
			}
			return entry.annotations();
		});
	}

	/**
	 * The annotations of a single tool descriptor, failing with
	 * {@link IllegalArgumentException} when they are invalid.
	 */
	static List<ToolParamHeaderAnnotations.Annotation> annotations(McpSchema.Tool tool) {
		return Entry.of(tool, 0).annotations();
	}

	/**
	 * Projects the tool arguments onto headers: each annotation's path is walked through
	 * {@code params.arguments}, and missing, null, object and array values produce no
	 * header. Integer-typed numbers render in plain, non-exponent form.
	 */
	static Map<String, String> paramHeaders(List<ToolParamHeaderAnnotations.Annotation> annotations,
			Map<String, Object> params) {
		if (annotations.isEmpty()) {
			return Map.of();
		}
		Object arguments = params.get("arguments");
		Map<String, String> headers = new LinkedHashMap<>();
		for (ToolParamHeaderAnnotations.Annotation annotation : annotations) {
			Object value = resolve(arguments, annotation.path());
			if (value == null || value instanceof Map<?, ?> || value instanceof List<?>) {
				continue;
			}
			headers.put(annotation.name(), headerValue(annotation.type(), value));
		}
		return Collections.unmodifiableMap(headers);
	}

	/**
	 * Sweeps the full listing and publishes it, with the entries when parameters are
	 * mirrored, unless the catalog was invalidated meanwhile.
	 */
	private Mono<Listed> listAllEntries(Function<String, Mono<McpSchema.ListToolsResult>> lister) {
		return Mono.defer(() -> {
			// The generation is read when the sweep is subscribed, not when it is assembled, so
			// each subscription compares against its own starting point.
			long generation = this.state.get().generation();
			return Listings
				.pages("tools/list", lister, McpSchema.ListToolsResult::nextCursor, this.maxPages)
				.map(pages -> {
					Map<String, Entry> listed = new LinkedHashMap<>();
					List<McpSchema.ListToolsResult> returned = new ArrayList<>();
					for (McpSchema.ListToolsResult page : pages) {
						Map<String, Entry> pageEntries = entries(page);
						listed.putAll(pageEntries);
						returned.add(this.mirrorsToolParams ? withoutInvalid(page, pageEntries) : page);
					}
					McpSchema.ListToolsResult result = Listings.allTools(returned);
					// entries are kept only when parameters are mirrored; the listing is
					// held either way
					Map<String, Entry> kept = this.mirrorsToolParams ? Collections.unmodifiableMap(listed) : Map.of();
					Listing discovered = Listing.of(result);
					State previous = this.state.getAndUpdate(
							current -> current.generation() == generation
									? new State(generation + 1, kept, discovered)
									: current);
					if (this.mirrorsToolParams) {
						listed.forEach(
								(name, entry) -> warnIfNewlyInvalid(previous.entries().get(name), entry));
					}
					return new Listed(listed, result);
				});
		});
	}

	private static Map<String, Entry> entries(McpSchema.ListToolsResult page) {
		// A missing ttlMs gives 0, which makes entries stale at once; valid ones are still served,
		// invalid ones trigger a new sweep.
		long ttlMs = page.ttlMs() == null ? 0 : page.ttlMs().longValue();
		Map<String, Entry> entries = new LinkedHashMap<>();
		for (McpSchema.Tool tool : page.tools()) {
			entries.put(tool.name(), Entry.of(tool, ttlMs));
		}
		return entries;
	}

	/** The page minus its invalid-annotation tools, or the page itself when none are. */
	private static McpSchema.ListToolsResult withoutInvalid(McpSchema.ListToolsResult page, Map<String, Entry> entries) {
		List<McpSchema.Tool> valid = page.tools()
			.stream()
			.filter(tool -> entries.get(tool.name()).problem() == null)
			.toList();
		if (valid.size() == page.tools().size()) {
			return page;
		}
		return new McpSchema.ListToolsResult(valid, page.nextCursor(), page.ttlMs(), page.cacheScope(),
				page.resultType(), page.meta());
	}

	/** Warns about an invalid entry unless the same tool descriptor was already known. */
	private static void warnIfNewlyInvalid(@Nullable Entry previous, Entry entry) {
		if (entry.problem() == null) {
			return;
		}
		if (previous != null && previous.tool().equals(entry.tool())) {
			return;
		}
		logger.warn("Leaving out tool '{}': {}", entry.tool().name(), entry.problem());
	}

	private static @Nullable Object resolve(@Nullable Object arguments, List<String> path) {
		Object value = arguments;
		for (String key : path) {
			if (value instanceof Map<?, ?> object) {
				value = object.get(key);
			}
			else {
				return null;
			}
		}
		return value;
	}

	private static String headerValue(ToolParamHeaderAnnotations.Type type, Object value) {
		if (type == ToolParamHeaderAnnotations.Type.INTEGER && value instanceof Number number) {
			BigDecimal decimal = decimal(number);
			if (decimal != null) {
				// stripTrailingZeros plus toPlainString renders 1.0E3 as "1000" and 42.0 as "42",
				// where String.valueOf would give "1000.0".
				return decimal.stripTrailingZeros().toPlainString();
			}
		}
		return String.valueOf(value);
	}

	private static @Nullable BigDecimal decimal(Number number) {
		if (number instanceof BigDecimal decimal) {
			return decimal;
		}
		if (number instanceof BigInteger integer) {
			return new BigDecimal(integer);
		}
		if (number instanceof Double || number instanceof Float) {
			double value = number.doubleValue();
			// NaN and infinity have no BigDecimal form, so they fall back to String.valueOf.
			return Double.isFinite(value) ? BigDecimal.valueOf(value) : null;
		}
		// Remaining Number types, such as Integer, Long or Short, are taken through longValue.
		return BigDecimal.valueOf(number.longValue());
	}

	/** The published snapshot; the generation invalidates in-flight sweeps atomically. */
	private record State(long generation, Map<String, Entry> entries, @Nullable Listing listing) {
	}

	/**
	 * The sweep's own result: the folded listing handed to the caller next to the
	 * entries of every listed tool.
	 */
	private record Listed(Map<String, Entry> entries, McpSchema.ListToolsResult result) {
	}

	/** A held full listing, fresh until its advertised TTL elapses. */
	private record Listing(McpSchema.ListToolsResult result, long expiresAtNanos) {

		static @Nullable Listing of(McpSchema.ListToolsResult result) {
			long ttlMs = result.ttlMs() == null ? 0 : result.ttlMs().longValue();
			// A listing with no TTL, or a TTL of zero or less, is never held.
			return ttlMs > 0 ? new Listing(result, Deadlines.after(Duration.ofMillis(ttlMs))) : null;
		}

		boolean isFresh() {
			// Subtracting before comparing keeps the freshness check correct when nanoTime wraps
			// around.
			return System.nanoTime() - this.expiresAtNanos < 0;
		}
	}

	/**
	 * One listed tool: its valid annotations, its annotation problem (if any), and the
	 * freshness window taken from the listing page's {@code ttlMs}.
	 */
	private record Entry(McpSchema.Tool tool, List<ToolParamHeaderAnnotations.Annotation> valid,
			@Nullable String problem, long expiresAtNanos) {

		static Entry of(McpSchema.Tool tool, long ttlMs) {
			ToolParamHeaderAnnotations parsed = ToolParamHeaderAnnotations.parse(tool);
			String problem = parsed.isValid() ? null
					: "invalid x-mcp-header annotations: " + parsed.invalid()
						.stream()
						.map(ToolParamHeaderAnnotations.InvalidAnnotation::describe)
						.collect(Collectors.joining("; "));
			// A negative TTL is clamped to 0, so the entry is stale from the start rather than
			// getting an expiry in the past.
			return new Entry(tool, parsed.valid(), problem, Deadlines.after(Duration.ofMillis(Math.max(ttlMs, 0))));
		}

		List<ToolParamHeaderAnnotations.Annotation> annotations() {
			if (this.problem != null) {
				throw new IllegalArgumentException(
						"Tool '" + this.tool.name() + "' can't be called over this transport: " + this.problem);
			}
			return this.valid;
		}

		boolean isFresh() {
			return System.nanoTime() - this.expiresAtNanos < 0;
		}

	}

}
