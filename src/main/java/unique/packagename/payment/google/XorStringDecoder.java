/*
 * Rebuilds a string by XORing each chunk byte, in order, with the key characters, cycled.
 */
package unique.packagename.payment.google;

public class XorStringDecoder {
	private final String key;
	private final byte[][] chunks;
	public int position = 0;

	public XorStringDecoder(final String key, final byte[]... chunks) {
		this.key = key;
		this.chunks = chunks;
	}

	public String decode() {
		StringBuilder result = new StringBuilder();
		// Resetting here makes repeated decode calls give the same result.
		position = 0;
		for (int i = 0; i < chunks.length; i++) {
			final byte[] chunk = chunks[i];
			for (int j = 0; j < chunk.length; j++) {
				result.append((char) (chunk[j] ^ nextKeyChar()));
			}
		}
		return result.toString();
	}

	private char nextKeyChar() {
		// With a 3-character key, positions run 0, 1, 2, 0 and so on, continuing across chunk
		// boundaries.
		if (position == key.length()) {
			position = 0;
		}
		return key.charAt(position++);
	}
}
