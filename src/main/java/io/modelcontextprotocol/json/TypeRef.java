package io.modelcontextprotocol.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures a generic type for {@link McpJsonMapper#convertValue(Object, TypeRef)}: an
 * anonymous subclass such as {@code new TypeRef<Map<String, Object>>() {}} keeps its type
 * argument.
 */
public abstract class TypeRef<T> {

	private final Type type;

	protected TypeRef() {
		this.type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
	}

	public Type getType() {
		return this.type;
	}

}
