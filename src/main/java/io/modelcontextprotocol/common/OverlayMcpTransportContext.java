package io.modelcontextprotocol.common;

import io.modelcontextprotocol.util.Assert;

import java.util.HashMap;
import java.util.Map;

/**
 * An {@link McpTransportContext} that presents an overlay map on top of the base
 * context. Entries in the overlay win over same-named entries in the base.
 */
final class OverlayMcpTransportContext implements McpTransportContext {

	private final McpTransportContext base;

	private final Map<String, Object> overlay;

	OverlayMcpTransportContext(McpTransportContext base, Map<String, ?> overlay) {
		Assert.notNull(base, "The base context cannot be null");
		Assert.notNull(overlay, "The overlay cannot be null");
		this.base = base;
		// Map.copyOf rejects null keys and values, so no overlay entry can be null; a null result
		// from the overlay therefore always means the key is absent there.
		this.overlay = Map.copyOf(overlay);
	}

	@Override
	public Object get(String key) {
		var overlayed = this.overlay.get(key);
		return overlayed != null ? overlayed : this.base.get(key);
	}

	@Override
	public McpTransportContext putAll(Map<String, ?> map) {
		Assert.notNull(map, "The map cannot be null");
		if (map.isEmpty()) {
			return this;
		}
		// The merge starts from the current overlay and lets the new map override it, so the
		// latest putAll wins while base stays shared and unchanged.
		var merged = new HashMap<String, Object>(this.overlay);
		merged.putAll(map);
		return new OverlayMcpTransportContext(this.base, merged);
	}

}
