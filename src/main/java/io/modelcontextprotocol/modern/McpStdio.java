package io.modelcontextprotocol.modern;

import io.modelcontextprotocol.json.McpJsonMapper;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared line framing for stdio transports, so they agree on line bounds and JSON id
 * keys.
 */
public final class McpStdio {

	private static final Logger logger = LoggerFactory.getLogger(McpStdio.class);

	/**
	 * Default cap on an inbound message line, in characters.
	 */
	public static final int DEFAULT_INPUT_MAX_SIZE = 16 * 1024 * 1024;

	private McpStdio() {
	}

	/**
	 * Read one inbound message line, bounded to {@code maxSize} characters. Returns the
	 * line without its terminator, and "" for a line over the cap (whose characters are
	 * consumed without accumulating, and logged), or null at end of stream.
	 */
	public static String readLine(Reader reader, int maxSize) throws IOException {
		var line = new StringBuilder();
		int c;
		boolean overflow = false;
		// A "\r\n" pair ends the line at '\r', so the following '\n' reads as an extra empty line
		// on the next call.
		while ((c = reader.read()) != -1 && c != '\n' && c != '\r') {
			// The rest of an oversized line is read and discarded up to its terminator, so the
			// next call starts at the next line.
			if (overflow) {
				continue;
			}
			// Once maxSize characters are held, the next one trips overflow and frees the buffer;
			// with maxSize 3, "abcd" overflows on 'd' and "abc" does not.
			if (line.length() == maxSize) {
				overflow = true;
				line = new StringBuilder();
			}
			else {
				line.append((char) c);
			}
		}
		if (overflow) {
			logger.warn("Dropping inbound message longer than {} characters", maxSize);
			return "";
		}
		// A final line without a terminator is still returned; null comes only when nothing was
		// read before end of stream.
		if (c == -1 && line.isEmpty()) {
			return null;
		}
		return line.toString();
	}

	/**
	 * Encode one outbound message as a single UTF-8, newline-terminated line, with
	 * embedded newlines stripped so the message stays on one line.
	 */
	public static byte[] encodeLine(McpJsonMapper jsonMapper, JsonRpc.JSONRPCMessage message) throws IOException {
		// Newlines inside JSON strings are already escaped by the writer, so stripping raw ones
		// only removes pretty-printing whitespace and cannot change the value.
		var json = jsonMapper.writeValueAsString(message).replace("\n", "").replace("\r", "");
		return (json + "\n").getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Normalize a JSON-RPC id to a canonical map key, so that an integral id and the same
	 * number written as a floating-point value map to the same {@link Long}. Values that
	 * cannot be equal to any integral id keep their own type.
	 */
	public static Object idKey(Object id) {
		// 3.0 becomes 3L and matches an integral 3, while 3.5 fails the check and stays a Double;
		// a huge double equal to its clamped long value also collapses.
		if (id instanceof Number n && n.doubleValue() == n.longValue()) {
			return n.longValue();
		}
		return id;
	}

}
