package io.modelcontextprotocol.client.transport;

import io.modelcontextprotocol.util.Assert;

import java.util.List;
import java.util.Map;

/**
 * How to start a stdio server: the command, its arguments, and the environment
 * variables added to the inherited ones.
 */
public final class ServerParameters {

	private final String command;

	private final List<String> args;

	private final Map<String, String> env;

	public ServerParameters(String command, List<String> args, Map<String, String> env) {
		Assert.hasText(command, "command must not be empty");
		this.command = command;
		this.args = List.copyOf(args);
		this.env = Map.copyOf(env);
	}

	public String getCommand() {
		return this.command;
	}

	public List<String> getArgs() {
		return this.args;
	}

	public Map<String, String> getEnv() {
		return this.env;
	}

}
