// Stand-in for Red5: not the real Red5 class.
package org.red5.io.amf;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.object.Serializer;

/**
 * Writes AMF0 values to a buffer.
 */
public class Output {

	protected final IoBuffer buf;

	public Output(IoBuffer buf) {
		this.buf = buf;
	}

	public void writeNumber(Number num) {
		buf.put((byte) 0x00);
		buf.putDouble(num.doubleValue());
	}

	public void writeBoolean(Boolean bol) {
		buf.put((byte) 0x01);
		buf.put((byte) (bol ? 1 : 0));
	}

	/**
	 * This stub always writes the short string marker with a 16-bit length, whereas Red5 switches
	 * to the long-string form for longer strings.
	 */
	public void writeString(String string) {
		byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
		buf.put((byte) 0x02);
		buf.putShort((short) bytes.length);
		buf.put(bytes);
	}

	public void writeMap(Map<Object, Object> map, Serializer serializer) {
		buf.put((byte) 0x08);
		buf.putInt(map.size());
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			byte[] key = String.valueOf(entry.getKey()).getBytes(StandardCharsets.UTF_8);
			buf.putShort((short) key.length);
			buf.put(key);
			serializer.serialize(this, entry.getValue());
		}
		buf.put(new byte[] { 0x00, 0x00, 0x09 });
	}

}
