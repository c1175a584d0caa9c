// Stand-in for Red5: not the real Red5 class.
package org.red5.io.object;

import org.red5.io.amf.Output;

/**
 * Writes one value to an Output by its type.
 */
public class Serializer {

	public Serializer() {
	}

	public void serialize(Output out, Object value) {
		if (value instanceof Number) {
			out.writeNumber((Number) value);
		} else if (value instanceof Boolean) {
			out.writeBoolean((Boolean) value);
		} else if (value instanceof String) {
			out.writeString((String) value);
		} else {
			throw new IllegalArgumentException("Cannot serialize " + value);
		}
	}

}
