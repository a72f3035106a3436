/*
 * Unit tests for ToolParamHeaderAnnotations.parse, which reads x-mcp-header mappings from a tool's
 * input schema. Parsing sorts them into valid annotations, each with a header name, property path
 * and type, and invalid ones with their problems listed. Two helpers build the schema and each
 * header mapping so that every case differs only in its name, type or position.
 */
package io.modelcontextprotocol.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Reading the x-mcp-header annotations of a tool. */
class ToolParamHeaderAnnotationsTest {

	/**
	 * Builds an object schema around the given properties, then merges extra root keys such as
	 * allOf or $defs; the copy into a LinkedHashMap is needed because Map.of is immutable and
	 * putAll would fail on it.
	 */
	private static ToolParamHeaderAnnotations parse(Map<String, Object> properties, Map<String, Object> extra) {
		Map<String, Object> schema = new java.util.LinkedHashMap<>(Map.of("type", "object", "properties", properties));
		schema.putAll(extra);
		return ToolParamHeaderAnnotations.parse(new McpSchema.Tool("t", null, schema));
	}

	/**
	 * Leaves type out when null, since Map.of rejects null values; this is how case "c" gets a
	 * mapping with no type.
	 */
	private static Map<String, Object> header(Object name, Object type) {
		return type == null ? Map.of("x-mcp-header", name) : Map.of("x-mcp-header", name, "type", type);
	}

	@Test
	void validMappingsWithTheirPathsAndTypes() {
		// Limit sits two levels down, under filter's own properties, to check nested paths.
		ToolParamHeaderAnnotations parsed = parse(Map.of("region", header("Region", "string"), "filter",
				Map.of("type", "object", "properties", Map.of("limit", header("Limit", "integer")))), Map.of());
		assertEquals(List.of(), parsed.invalid());
		assertEquals(List.of(new ToolParamHeaderAnnotations.Annotation("Limit", List.of("filter", "limit"),
				ToolParamHeaderAnnotations.Type.INTEGER)),
				parsed.valid().stream().filter(a -> a.name().equals("Limit")).toList());
		// argument joins the path with dots, so ["filter", "limit"] gives "filter.limit".
		assertEquals("filter.limit", parsed.valid().stream().filter(a -> a.name().equals("Limit")).findFirst()
			.orElseThrow().argument());
		assertEquals(ToolParamHeaderAnnotations.Type.STRING, parsed.valid().stream()
			.filter(a -> a.name().equals("Region")).findFirst().orElseThrow().type());
	}

	@Test
	void invalidMappingsWithTheirProblems() {
		// Each lettered property carries one fault: an empty name, a name with a space, no type,
		// type number, a name equal to another ignoring case, and a name that is the integer 7.
		ToolParamHeaderAnnotations parsed = parse(Map.of("a", header("", "string"), "b", header("a b", "string"), "c",
				header("C", null), "d", header("D", "number"), "e", header("Tenant", "string"), "f",
				header("tenant", "boolean"), "g", header(7, "string")),
				Map.of("allOf", List.of(Map.of("properties", Map.of("h", header("H", "string")))), "$defs",
						Map.of("x", header("X", "string"))));
		assertFalse(parsed.isValid());
		// valid is empty, so f is also rejected even though only e's problem is asserted here.
		assertEquals(List.of(), parsed.valid());
		Map<String, List<String>> problems = new java.util.HashMap<>();
		// Keyed by argument so each problem list can be checked by property name.
		parsed.invalid().forEach(invalid -> problems.put(invalid.argument(), invalid.problems()));
		assertEquals(List.of("empty name"), problems.get("a"));
		assertEquals(List.of("name is not an RFC 9110 token"), problems.get("b"));
		assertEquals(List.of("missing type"), problems.get("c"));
		assertEquals(List.of("unsupported type number"), problems.get("d"));
		// The collision is reported on e and names the other argument, f.
		assertEquals(List.of("name collides ignoring case with 'tenant' on argument 'f'"), problems.get("e"));
		assertEquals(List.of("name is not a string"), problems.get("g"));
		// Mappings reached through allOf or $defs are keyed by their full dotted schema path, list
		// index included, and only the first problem is checked.
		assertEquals("not statically reachable from the schema root through properties",
				problems.get("allOf.0.properties.h").get(0));
		assertEquals("not statically reachable from the schema root through properties",
				problems.get("$defs.x").get(0));
	}

}
