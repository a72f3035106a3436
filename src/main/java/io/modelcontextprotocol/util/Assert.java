package io.modelcontextprotocol.util;

import java.util.Collection;

import org.jspecify.annotations.Nullable;

/**
 * Argument checks that fail with an {@link IllegalArgumentException} carrying the given
 * message.
 */
public final class Assert {

	private Assert() {
	}

	public static void notNull(@Nullable Object object, String message) {
		if (object == null) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void isTrue(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

	/** Fails on null, empty and whitespace-only text. */
	public static void hasText(@Nullable String text, String message) {
		if (text == null || text.isBlank()) {
			throw new IllegalArgumentException(message);
		}
	}

	public static void notEmpty(@Nullable Collection<?> collection, String message) {
		if (collection == null || collection.isEmpty()) {
			throw new IllegalArgumentException(message);
		}
	}

}
