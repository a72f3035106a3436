package io.modelcontextprotocol.modern;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The {@code x-mcp-header} annotations found in a tool's {@code inputSchema}, split into
 * usable mappings of arguments to headers and invalid ones together with their problems.
 */
public final class ToolParamHeaderAnnotations {

	/**
	 * The schema keyword that maps an argument to a header name.
	 */
	public static final String KEYWORD = "x-mcp-header";

	// RFC 9110 token
	private static final Pattern TOKEN = Pattern.compile("[!#$%&'*+\\-.^_`|~0-9A-Za-z]+");

	// keywords whose value is a subschema or a list of subschemas
	private static final Set<String> SUBSCHEMA_KEYWORDS = Set.of("items", "prefixItems", "additionalItems", "contains",
			"unevaluatedItems", "additionalProperties", "unevaluatedProperties", "propertyNames", "not", "if", "then",
			"else", "allOf", "anyOf", "oneOf");

	private static final Set<String> SCHEMA_MAP_KEYWORDS = Set.of("patternProperties", "dependentSchemas",
			"dependencies", "$defs", "definitions");

	private static final String UNREACHABLE = "not statically reachable from the schema root through properties";

	/** The mapped parameters, in the order found. */
	private final List<Annotation> valid;

	/** The mappings that are unusable, in the order found. */
	private final List<InvalidAnnotation> invalid;

	private ToolParamHeaderAnnotations(List<Annotation> valid, List<InvalidAnnotation> invalid) {
		this.valid = List.copyOf(valid);
		this.invalid = List.copyOf(invalid);
	}

	/**
	 * A mapped parameter.
	 *
	 * @param path the property names leading to the argument
	 */
	public record Annotation(String name, List<String> path, Type type) {

		public Annotation {
			path = List.copyOf(path);
		}

		public String argument() {
			return String.join(".", path);
		}

	}

	/**
	 * An unusable mapping, kept as declared.
	 *
	 * @param name the declared name, untyped as found
	 */
	public record InvalidAnnotation(Object name, List<String> path, List<String> problems) {

		public InvalidAnnotation {
			path = List.copyOf(path);
			problems = List.copyOf(problems);
		}

		public String argument() {
			return String.join(".", path);
		}

		public String describe() {
			return ToolParamHeaderAnnotations.describe(name, path) + " (" + String.join(", ", problems) + ")";
		}

	}

	public enum Type {

		STRING, INTEGER, BOOLEAN

	}

	public static ToolParamHeaderAnnotations parse(McpSchema.Tool tool) {
		var candidates = new ArrayList<Candidate>();
		collect(tool.inputSchema(), List.of(), List.of(), candidates);
		flagCollisions(candidates);

		var valid = new ArrayList<Annotation>();
		var invalid = new ArrayList<InvalidAnnotation>();
		for (var candidate : candidates) {
			if (candidate.problems().isEmpty()) {
				// The cast holds because a candidate with no problems always has a string name.
				valid.add(new Annotation((String) candidate.name(), candidate.path(), candidate.type()));
			}
			else {
				invalid.add(new InvalidAnnotation(candidate.name(), candidate.path(), candidate.problems()));
			}
		}
		return new ToolParamHeaderAnnotations(valid, invalid);
	}

	public List<Annotation> valid() {
		return this.valid;
	}

	public List<InvalidAnnotation> invalid() {
		return this.invalid;
	}

	public boolean isValid() {
		return this.invalid.isEmpty();
	}

	/**
	 * Collects annotations on properties at any depth below the root, flagging one on the
	 * root itself as unreachable.
	 */
	private static void collect(Map<?, ?> schema, List<String> parent, List<String> pointer,
			List<Candidate> candidates) {
		// Only the true root is checked here; a keyword on nested schemas is picked up by the
		// property loop or unreachableIn instead.
		if (pointer.isEmpty() && schema.containsKey(KEYWORD)) {
			candidates.add(unreachable(List.of(), schema));
		}
		if (schema.get("properties") instanceof Map<?, ?> properties) {
			for (var entry : properties.entrySet()) {
				// Properties with a non-string name or a non-object schema are skipped silently
				// and yield no mapping at all.
				if (!(entry.getKey() instanceof String name) || !(entry.getValue() instanceof Map<?, ?> property)) {
					continue;
				}
				var path = new ArrayList<>(parent);
				path.add(name);
				if (property.containsKey(KEYWORD)) {
					candidates.add(candidate(List.copyOf(path), property));
				}
				// Recursion carries both the argument path (property names only) and a pointer of
				// schema keywords; a non-empty pointer keeps nested schemas from being treated as
				// the root.
				collect(property, path, append(pointer, "properties", name), candidates);
			}
		}
		// Runs after the properties walk, so unreachable findings for a schema follow its
		// reachable ones in the result order.
		collectUnreachable(schema, pointer, candidates);
	}

	/**
	 * Flags annotations inside subschemas other than {@code properties}, which cannot be
	 * mapped to an argument.
	 */
	private static void collectUnreachable(Map<?, ?> schema, List<String> location, List<Candidate> candidates) {
		for (var entry : schema.entrySet()) {
			if (!(entry.getKey() instanceof String keyword)) {
				continue;
			}
			if (SUBSCHEMA_KEYWORDS.contains(keyword)) {
				// A list-valued keyword such as allOf gets an index segment, giving locations like
				// allOf.0.
				if (entry.getValue() instanceof List<?> list) {
					for (int i = 0; i < list.size(); i++) {
						unreachableIn(list.get(i), append(location, keyword, String.valueOf(i)), candidates);
					}
				}
				else {
					unreachableIn(entry.getValue(), append(location, keyword), candidates);
				}
			}
			else if (SCHEMA_MAP_KEYWORDS.contains(keyword) && entry.getValue() instanceof Map<?, ?> schemas) {
				for (var named : schemas.entrySet()) {
					unreachableIn(named.getValue(), append(location, keyword, String.valueOf(named.getKey())),
							candidates);
				}
			}
		}
	}

	private static void unreachableIn(Object value, List<String> location, List<Candidate> candidates) {
		if (!(value instanceof Map<?, ?> schema)) {
			return;
		}
		if (schema.containsKey(KEYWORD)) {
			candidates.add(unreachable(location, schema));
		}
		// properties below an unreachable subschema are unreachable as well
		if (schema.get("properties") instanceof Map<?, ?> properties) {
			for (var entry : properties.entrySet()) {
				unreachableIn(entry.getValue(), append(location, "properties", String.valueOf(entry.getKey())),
						candidates);
			}
		}
		// Recursing via collectUnreachable rather than collect keeps everything below this point
		// flagged unreachable, whatever properties it holds.
		collectUnreachable(schema, location, candidates);
	}

	private static List<String> append(List<String> path, String... keys) {
		var appended = new ArrayList<>(path);
		appended.addAll(List.of(keys));
		return List.copyOf(appended);
	}

	private static Candidate unreachable(List<String> location, Map<?, ?> schema) {
		var candidate = candidate(location, schema);
		// The unreachable problem goes first so it leads the description ahead of name and type
		// problems.
		candidate.problems().add(0, UNREACHABLE);
		return candidate;
	}

	private static Candidate candidate(List<String> path, Map<?, ?> property) {
		var name = property.get(KEYWORD);
		var problems = new ArrayList<String>();
		if (name instanceof String candidate) {
			if (candidate.isEmpty()) {
				problems.add("empty name");
			}
			else if (!TOKEN.matcher(candidate).matches()) {
				problems.add("name is not an RFC 9110 token");
			}
		}
		else {
			problems.add("name is not a string");
		}

		var typeKeyword = property.get("type");
		var type = type(typeKeyword);
		if (type == null) {
			// An absent type and a type of the wrong kind get separate messages; a list such as
			// ["string","null"] is unsupported.
			problems.add(typeKeyword == null ? "missing type" : "unsupported type " + escape(typeKeyword));
		}
		return new Candidate(name, path, type, problems);
	}

	private static void flagCollisions(List<Candidate> candidates) {
		var byName = new LinkedHashMap<String, List<Candidate>>();
		for (var candidate : candidates) {
			// Non-string and empty names are left out of collision checks; they are already
			// invalid on their own.
			if (candidate.name() instanceof String name && !name.isEmpty()) {
				// Lowercasing with Locale.ROOT makes "X-Id" and "x-id" collide regardless of the
				// default locale.
				byName.computeIfAbsent(name.toLowerCase(Locale.ROOT), n -> new ArrayList<>()).add(candidate);
			}
		}
		for (var collision : byName.values()) {
			if (collision.size() < 2) {
				continue;
			}
			// every mapping in a collision is rejected
			for (var candidate : collision) {
				var others = new ArrayList<String>();
				for (var other : collision) {
					if (other != candidate) {
						others.add(other.describe());
					}
				}
				candidate.problems()
					.add("name collides ignoring case with " + String.join(" and ", others));
			}
		}
	}

	private static Type type(Object type) {
		return type instanceof String s ? switch (s) {
			case "string" -> Type.STRING;
			case "integer" -> Type.INTEGER;
			case "boolean" -> Type.BOOLEAN;
			default -> null;
		} : null;
	}

	private static String describe(Object name, List<String> path) {
		return "'" + escape(name) + "' on argument '" + escape(String.join(".", path)) + "'";
	}

	/**
	 * Escapes every character outside printable ASCII as {@code \\uXXXX}, so declared names
	 * and paths cannot carry control characters into messages.
	 */
	private static String escape(Object value) {
		var sb = new StringBuilder();
		for (var c : String.valueOf(value).toCharArray()) {
			if (c >= 0x20 && c < 0x7f) {
				sb.append(c);
			}
			else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	// name is kept as declared, even when it is not a string
	private record Candidate(Object name, List<String> path, Type type, List<String> problems) {

		String describe() {
			return ToolParamHeaderAnnotations.describe(name, path);
		}

	}

}
