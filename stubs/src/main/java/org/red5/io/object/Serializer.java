// Stand-in for Red5: not the real Red5 class.
package org.red5.io.object;

import java.util.Map;

import org.red5.io.amf.Output;

/**
 * Writes one value to an Output by its type.
 */
public class Serializer {

	public Serializer() {
	}

	@SuppressWarnings("unchecked")
	public void serialize(Output out, Object value) {
		if (value == null) {
			out.writeNull();
		} else if (value instanceof Number) {
			out.writeNumber((Number) value);
		} else if (value instanceof Boolean) {
			out.writeBoolean((Boolean) value);
		} else if (value instanceof String) {
			out.writeString((String) value);
		} else if (value instanceof Map) {
			out.writeMap((Map<Object, Object>) value, this);
		} else {
			throw new IllegalArgumentException("Cannot serialize " + value.getClass().getName());
		}
	}

}
