package unnamed;

/**
 * An ICQ meta request, SNAC(0x15,2): TLV 1 holds, little-endian, the length
 * of what follows it, the own UIN, the type, a sequence number and the data.
 */
public final class MetaRequest extends SnacPacket {
	/**
	 * Shared by all requests and wraps at 16 bits; pack is synchronized so each request gets its
	 * own.
	 */
	private static int sequence = 0;

	public MetaRequest(String ownUin, int type, byte[] extra, byte[] data) {
		super(0x15, 2, 0L, extra, pack(ownUin, type, data));
	}

	private static synchronized byte[] pack(String ownUin, int type, byte[] data) {
		byte[] tlv = new byte[14 + data.length];
		ByteUtil.putShort(tlv, 0, 1);
		// For 4 bytes of data: TLV length 14, big-endian, and inner length 12, little-endian,
		// which leaves itself out.
		ByteUtil.putShort(tlv, 2, 10 + data.length);
		ByteUtil.putShortOrdered(tlv, 4, 8 + data.length, false);
		// The UIN must be numeric; only its low 32 bits are written.
		ByteUtil.putIntOrdered(tlv, 6, Long.parseLong(ownUin), false);
		ByteUtil.putShortOrdered(tlv, 10, type, false);
		ByteUtil.putShortOrdered(tlv, 12, sequence++, false);
		System.arraycopy(data, 0, tlv, 14, data.length);
		return tlv;
	}
}
