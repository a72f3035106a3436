package io.modelcontextprotocol.modern.client;

import java.time.Duration;

/** Monotonic deadline arithmetic. */
final class Deadlines {

	/**
	 * Half of Long.MAX_VALUE keeps nanoTime() plus the capped span from overflowing for any
	 * realistic nanoTime reading.
	 */
	private static final long MAX_NANOS = Long.MAX_VALUE >> 1;

	private Deadlines() {
	}

	/** The {@link System#nanoTime()} deadline after the duration, capped at {@code MAX_NANOS}. */
	static long after(Duration duration) {
		// Durations above the cap, such as a very large TTL, are clamped instead of overflowing in
		// toNanos().
		long nanos = duration.compareTo(Duration.ofNanos(MAX_NANOS)) > 0 ? MAX_NANOS : duration.toNanos();
		return System.nanoTime() + nanos;
	}

}
