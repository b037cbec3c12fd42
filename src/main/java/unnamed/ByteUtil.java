package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ByteUtil {
	private static final Charset SINGLE_BYTE = StandardCharsets.ISO_8859_1;

	/**
	 * The server-relay capability 09461349-4C7F-11D1-8222-444553540000.
	 */
	public static final byte[] capability = { 0x09, 0x46, 0x13, 0x49, 0x4C, 0x7F, 0x11, (byte) 0xD1,
			(byte) 0x82, 0x22, 0x44, 0x45, 0x53, 0x54, 0x00, 0x00 };

	/**
	 * The message GUID that ends a channel 2 text.
	 */
	public static final byte[] pluginData = toBytes("{0946134E-4C7F-11D1-8222-444553540000}");

	public static void putByte(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) value;
	}

	public static void putShort(byte[] buffer, int offset, int value) {
		putShortOrdered(buffer, offset, value, true);
	}

	public static void putInt(byte[] buffer, int offset, long value) {
		putIntOrdered(buffer, offset, value, true);
	}

	public static void putShortOrdered(byte[] buffer, int offset, int value, boolean bigEndian) {
		putOrdered(buffer, offset, value, 2, bigEndian);
	}

	public static void putIntOrdered(byte[] buffer, int offset, long value, boolean bigEndian) {
		putOrdered(buffer, offset, value, 4, bigEndian);
	}

	/**
	 * Writes the low size bytes of value, most significant first when bigEndian; higher bits are
	 * dropped. Example: 0x1234 as a short gives 12 34, or 34 12 little-endian.
	 */
	private static void putOrdered(byte[] buffer, int offset, long value, int size, boolean bigEndian) {
		for (int i = 0; i < size; i++) {
			buffer[offset + (bigEndian ? size - 1 - i : i)] = (byte) (value >> (8 * i));
		}
	}

	public static byte[] toBytes(String text) {
		return text.getBytes(SINGLE_BYTE);
	}

	/**
	 * UTF-16BE without a byte order mark: two bytes per character of the Basic Multilingual Plane.
	 */
	public static byte[] toUnicodeBytes(String text) {
		return text.getBytes(StandardCharsets.UTF_16BE);
	}

	public static byte[] encode(String text, boolean utf8) {
		// Characters that ISO-8859-1 cannot hold become '?'.
		return utf8 ? text.getBytes(StandardCharsets.UTF_8) : toBytes(text);
	}

	/**
	 * @return the text with its line breaks as CR LF
	 */
	public static String prepareText(String text) {
		// CR LF becomes LF first so it is not doubled: "a\r\nb\nc" gives "a\r\nb\r\nc". A lone CR
		// stays as it is.
		return text.replace("\r\n", "\n").replace("\n", "\r\n");
	}

	/**
	 * @return the own status as the status word of a channel 2 message
	 */
	public static int toStatusCode(int status) {
		switch (status) {
		case 2:
			return 0x13;
		case 4:
			return 0x05;
		case 0x10:
			return 0x11;
		default:
			return status;
		}
	}

	public static DataInputStream openStream(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * @return 16 bits, little-endian, unsigned
	 */
	public static int readNumber(DataInputStream in) throws IOException {
		// The low byte comes first: FE FF gives 0xFFFE.
		return in.readUnsignedByte() | (in.readUnsignedByte() << 8);
	}

	/**
	 * Reads a 16-bit little-endian length, then that many bytes ending in a NUL.
	 */
	public static String readString(DataInputStream in) throws IOException {
		byte[] text = new byte[readNumber(in)];
		in.readFully(text);
		// The last byte is dropped whether or not it is a NUL; a length of 0 or 1 gives "".
		return new String(text, 0, Math.max(text.length - 1, 0), SINGLE_BYTE);
	}

	public static byte readAt(byte[] data, int index) {
		return data[index];
	}

	/**
	 * @return the number as text, empty for 0
	 */
	public static String formatByte(byte value) {
		// The byte is signed, so 0xFF gives "-1".
		return value != 0 ? Integer.toString(value) : "";
	}
}
