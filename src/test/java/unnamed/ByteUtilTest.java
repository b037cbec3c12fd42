/*
 * Checks the byte helpers against hand-worked bytes: 0x1234 is 12 34 big-endian and 34 12
 * little-endian. A string record is a little-endian length followed by text with a closing NUL.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public final class ByteUtilTest {
	@Test
	public void writesAndReadsBigAndLittleEndian() throws Exception {
		byte[] buffer = new byte[13];
		ByteUtil.putByte(buffer, 0, 0x2A);
		ByteUtil.putShort(buffer, 1, 0x1234);
		ByteUtil.putInt(buffer, 3, 0x89ABCDEFL);
		ByteUtil.putShortOrdered(buffer, 7, 0x1234, false);
		ByteUtil.putIntOrdered(buffer, 9, 0x89ABCDEFL, false);
		assertArrayEquals(new byte[] { 0x2A, 0x12, 0x34, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x34,
				0x12, (byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89 }, buffer);

		// FE FF reads as 0xFFFE. Length 3 gives "ab" without its NUL. Length 0 gives empty through
		// the max with 0. Length 1 with a lone NUL gives empty too.
		DataInputStream in = ByteUtil.openStream(new byte[] { (byte) 0xFE, (byte) 0xFF, 3, 0, 'a', 'b', 0, 0, 0, 1, 0,
				0 });
		assertEquals(0xFFFE, ByteUtil.readNumber(in));
		assertEquals("ab", ByteUtil.readString(in));
		assertEquals("", ByteUtil.readString(in));
		assertEquals("", ByteUtil.readString(in));
	}
}
