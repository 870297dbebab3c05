// Stand-in for the unavailable nettrack library: unsigned big-endian (network order) fields in byte arrays.
package nettrack.util;

public final class ByteUtil {
	public static int getUByte(byte[] b, int o) {
		return b[o] & 0xff;
	}

	public static void setUByte(byte[] b, int o, int v) {
		b[o] = (byte) v;
	}

	public static int getUShort(byte[] b, int o) {
		return (b[o] & 0xff) << 8 | b[o + 1] & 0xff;
	}

	public static void setUShort(byte[] b, int o, int v) {
		b[o] = (byte) (v >> 8);
		b[o + 1] = (byte) v;
	}

	/** 32-bit unsigned value. */
	public static long getULong(byte[] b, int o) {
		return (long) getUShort(b, o) << 16 | getUShort(b, o + 2);
	}

	public static void setULong(byte[] b, int o, long v) {
		setUShort(b, o, (int) (v >> 16));
		setUShort(b, o + 2, (int) v);
	}
}
