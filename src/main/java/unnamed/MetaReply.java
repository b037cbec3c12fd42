package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The server's SNAC(0x15,3), laid out as a MetaRequest.
 */
public final class MetaReply extends SnacPacket {
	public int type;

	MetaReply(long reference, byte[] extra, byte[] data) throws IOException {
		super(0x15, 3, reference, extra, data);
		DataInputStream in = ByteUtil.openStream(data);
		// Skips the TLV type and length, the inner length and the UIN, ten bytes in all, to reach
		// the type.
		in.skipBytes(10);
		this.type = ByteUtil.readNumber(in);
	}

	/**
	 * @return the bytes after the sequence number: subtype, result byte, fields
	 */
	public byte[] getData() {
		// Data shorter than 14 bytes throws.
		return Arrays.copyOfRange(this.data, 14, this.data.length);
	}
}
