package io.modelcontextprotocol.modern.server.feature;

import io.modelcontextprotocol.modern.ToolParamHeaderAnnotations;
import io.modelcontextprotocol.modern.server.McpHeader;
import io.modelcontextprotocol.modern.server.McpHeaders;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a {@code tools/call} against its {@link ToolParamHeaderAnnotations}: the
 * {@code Mcp-Param-*} headers must match their annotated arguments.
 *
 * <p>
 * An argument that is absent, null, an object, or an array agrees only with an absent
 * header.
 */
final class ParamHeaderValidator {

	private static final Logger logger = LoggerFactory.getLogger(ParamHeaderValidator.class);

	/**
	 * Plain decimal only, with no exponent, no plus sign and no leading or trailing dot: "-12.50"
	 * passes, while "1e3" and ".5" do not.
	 */
	private static final Pattern DECIMAL = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");

	/**
	 * Valid carries no state, so one shared instance serves every successful check.
	 */
	private static final Valid VALID = new Valid();

	private ParamHeaderValidator() {
	}

	/**
	 * Check every annotation: its header must be present, unambiguous, and equal to the
	 * argument it is annotated on.
	 * @param annotations the annotations of one tool, in arrival order
	 * @param arguments the {@code tools/call} arguments
	 * @param headers the request headers
	 * @return the result
	 */
	static Result validate(List<ToolParamHeaderAnnotations.Annotation> annotations, Map<String, Object> arguments,
			McpHeaders headers) {
		// Stops at the first failing annotation, so only one problem is reported even if several
		// headers disagree.
		for (ToolParamHeaderAnnotations.Annotation annotation : annotations) {
			Object value = resolve(arguments, annotation.path());
			String problem = check(annotation, value, headers);
			if (problem != null) {
				logger.debug("Rejecting tools/call: {} (header: {}, argument: {})", problem,
						describe(headers, annotation.name()), value);
				return new Invalid(problem);
			}
		}
		return VALID;
	}

	private static String check(ToolParamHeaderAnnotations.Annotation annotation, Object value, McpHeaders headers) {
		McpHeader header = headers.param(annotation.name());
		boolean present = header != null;
		String agree = header(annotation) + " header does not match argument '" + annotation.argument() + "'";
		// An absent or JSON-null argument needs the header to be absent as well; a header without
		// its argument is rejected.
		if (value == null) {
			return present ? header(annotation) + " header present but argument '" + annotation.argument() + "' is absent" : null;
		}
		// Objects and arrays have no single-header form, so the only accepted state is an absent
		// header.
		if (value instanceof Map || value instanceof List) {
			return present ? agree : null;
		}
		// From here the argument is a scalar, so its header is required.
		if (!present) {
			return "Missing required header: " + header(annotation);
		}
		if (header.isMalformed()) {
			return header(annotation) + " header is malformed";
		}
		// Malformed headers were rejected above, so header.value() is only compared for a
		// well-formed header.
		return matches(annotation.type(), value, header.value()) ? null : agree;
	}

	/**
	 * Walk the path from the top of the arguments. A null is returned as soon as one of
	 * the intermediates is not an object.
	 * @param arguments the {@code tools/call} arguments
	 * @param path the path from the top-level argument
	 * @return the argument's value, or null
	 */
	private static Object resolve(Map<String, Object> arguments, List<String> path) {
		Object value = arguments;
		for (String key : path) {
			// A missing key or a non-object partway along yields null, which check() treats the
			// same as an absent argument.
			if (!(value instanceof Map<?, ?> object)) {
				return null;
			}
			value = object.get(key);
		}
		return value;
	}

	private static boolean matches(ToolParamHeaderAnnotations.Type type, Object value, String header) {
		// INTEGER compares by numeric value, so argument 5 matches headers "5", "5.0" and "5.00";
		// every other type compares exact text.
		if (type == ToolParamHeaderAnnotations.Type.INTEGER && value instanceof Number number) {
			BigDecimal decimal = decimal(number);
			// The regex runs first so that new BigDecimal never sees text it would reject;
			// compareTo ignores scale, unlike equals.
			return decimal != null && DECIMAL.matcher(header).matches()
					&& decimal.compareTo(new BigDecimal(header)) == 0;
		}
		// Exact text comparison: a boolean true needs the header "true", and a Number under a
		// non-INTEGER type needs its Java toString form.
		return String.valueOf(value).equals(header);
	}

	/**
	 * The exact value of a number, so a header that agrees with it in another form compares
	 * equal.
	 * @param value the JSON number
	 * @return the value, or null when it is not finite
	 */
	private static BigDecimal decimal(Number value) {
		if (value instanceof BigDecimal decimal) {
			return decimal;
		}
		if (value instanceof BigInteger integer) {
			return new BigDecimal(integer);
		}
		if (value instanceof Double || value instanceof Float) {
			double number = value.doubleValue();
			// NaN and infinity have no BigDecimal value, so they never match any header; valueOf
			// uses the shortest decimal form, so 0.1 becomes 0.1 rather than its binary expansion.
			return Double.isFinite(number) ? BigDecimal.valueOf(number) : null;
		}
		// Every remaining Number, such as Integer, Long, Short or Byte, is widened through long.
		return BigDecimal.valueOf(value.longValue());
	}

	private static String header(ToolParamHeaderAnnotations.Annotation annotation) {
		return "Mcp-Param-" + annotation.name();
	}

	/**
	 * Used only for the debug log; the placeholders keep an absent header distinct from a
	 * malformed one.
	 */
	private static String describe(McpHeaders headers, String name) {
		McpHeader header = headers.param(name);
		if (header == null) {
			return "<absent>";
		}
		return header.isMalformed() ? "<malformed>" : header.value();
	}

	sealed interface Result permits Valid, Invalid {
	}

	/**
	 * The arguments agree with their headers.
	 */
	record Valid() implements Result {
	}

	/**
	 * The arguments do not agree with their headers.
	 *
	 * @param problem the reason, suitable for a log message
	 */
	record Invalid(String problem) implements Result {
	}

}
