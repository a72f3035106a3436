package io.modelcontextprotocol.server.transport;

/**
 * Validates headers on incoming server HTTP requests.
 */
@FunctionalInterface
public interface ServerHttpHeaderValidator {

	/**
	 * Validator that accepts every request without checks.
	 */
	ServerHttpHeaderValidator NOOP = headerAccessor -> {
	};

	/**
	 * Validates zero or more headers on the provided request.
	 * @param headerAccessor the platform-agnostic accessor over the request headers
	 * @throws ServerTransportSecurityException If header validation failed
	 */
	void validate(HeaderAccessor headerAccessor) throws ServerTransportSecurityException;

}
