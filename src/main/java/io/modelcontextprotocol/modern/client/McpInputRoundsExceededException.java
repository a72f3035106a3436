package io.modelcontextprotocol.modern.client;

/**
 * The input round budget ran out while the server still required input.
 */
public class McpInputRoundsExceededException extends McpClientException {

	private final String method;

	private final int maxRounds;

	/**
	 * Creates an exception for an exhausted round budget.
	 */
	public McpInputRoundsExceededException(String method, int maxRounds) {
		// With the default budget this reads "<method> still required input after 10 rounds".
		super(method + " still required input after " + maxRounds + " rounds");
		this.method = method;
		this.maxRounds = maxRounds;
	}

	/**
	 * Returns the wire method whose chain exhausted its budget.
	 */
	public String method() {
		return this.method;
	}

	/**
	 * Returns the configured round budget.
	 */
	public int maxRounds() {
		return this.maxRounds;
	}

}
