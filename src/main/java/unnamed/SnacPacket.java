/*
 * Holds one SNAC: family, command, a 32-bit request reference, optional extra bytes and the body.
 * parse reads the server's big-endian layout into this form, and getBytes writes it back out for
 * Client.send. Flag bit 0x8000 marks that a 16-bit length and the extra bytes follow the 10-byte
 * header.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class SnacPacket extends Packet {
	private final int family;
	private final int command;
	private final long reference;
	private final byte[] extra;
	protected final byte[] data;

	public SnacPacket(int family, int command, long reference, byte[] extra, byte[] data) {
		this.family = family;
		this.command = command;
		this.reference = reference;
		this.extra = extra;
		this.data = data;
	}

	/**
	 * Reads one SNAC as the server sent it: SNAC(0x15,3) is a MetaReply.
	 */
	static Packet parse(byte[] snac) throws IOException {
		DataInputStream in = ByteUtil.openStream(snac);
		int family = in.readUnsignedShort();
		int command = in.readUnsignedShort();
		int flags = in.readUnsignedShort();
		// The mask keeps references of 0x80000000 and above positive in the long.
		long reference = in.readInt() & 0xFFFFFFFFL;
		byte[] extra = new byte[(flags & 0x8000) != 0 ? in.readUnsignedShort() : 0];
		in.readFully(extra);
		// Whatever is left after the header and extra bytes is the body. A byte array stream
		// reports exactly that remainder as available.
		byte[] data = new byte[in.available()];
		in.readFully(data);
		if ((family == 0x15) && (command == 3)) {
			return new MetaReply(reference, extra, data);
		}
		return new SnacPacket(family, command, reference, extra, data);
	}

	final byte[] getBytes() {
		// With 3 extra bytes the head is 12 + 3 = 15 bytes; with none it is the bare 10-byte
		// header.
		int head = this.extra.length > 0 ? 12 + this.extra.length : 10;
		byte[] bytes = new byte[head + this.data.length];
		ByteUtil.putShort(bytes, 0, this.family);
		ByteUtil.putShort(bytes, 2, this.command);
		ByteUtil.putInt(bytes, 6, this.reference);
		if (this.extra.length > 0) {
			// The flag word is written only when extra bytes exist. Otherwise bytes 4 and 5 stay
			// zero from the new array.
			ByteUtil.putShort(bytes, 4, 0x8000);
			ByteUtil.putShort(bytes, 10, this.extra.length);
			System.arraycopy(this.extra, 0, bytes, 12, this.extra.length);
		}
		System.arraycopy(this.data, 0, bytes, head, this.data.length);
		return bytes;
	}
}
