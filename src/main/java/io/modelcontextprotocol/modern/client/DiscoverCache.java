package io.modelcontextprotocol.modern.client;

import io.modelcontextprotocol.modern.McpSchema;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;

/** TTL-bounded holder for a discovery result. */
final class DiscoverCache {

	private final AtomicReference<Kept> kept = new AtomicReference<>();

	/** The kept discovery result while within its TTL, else null. */
	McpSchema.@Nullable DiscoverResult fresh() {
		Kept current = this.kept.get();
		// Compares by subtraction rather than with < on the raw values, so the check stays correct
		// if nanoTime wraps.
		return current != null && System.nanoTime() - current.expiresAtNanos < 0 ? current.result : null;
	}

	/**
	 * Keeps the discovery result when it advertises a TTL above zero; the result is
	 * returned either way.
	 */
	McpSchema.DiscoverResult keep(McpSchema.DiscoverResult result) {
		// A TTL of zero or below leaves any previously kept result in place rather than clearing
		// it.
		if (result.ttlMs() > 0) {
			// Example: a ttlMs of 5000 sets the expiry 5 000 000 000 nanoseconds after now.
			this.kept.set(new Kept(result, Deadlines.after(Duration.ofMillis(result.ttlMs()))));
		}
		return result;
	}

	private record Kept(McpSchema.DiscoverResult result, long expiresAtNanos) {
	}

}
