/*
 * Builds and sends one outgoing message packet, either plain text or a file offer, for the contact
 * it belongs to. The constructor keeps whichever of the two message kinds it is given. Text
 * messages get a timestamp and a serial number, and together these form the id returned by getId.
 * sendRequest picks channel 1 or 2 and lays the body out byte by byte at a running offset i. Each
 * buffer's size is computed before any byte is written. The finished body is wrapped in a
 * SnacPacket and handed to the client connection. The job never claims replies, is always ready
 * and never expires.
 */
package unnamed;

public final class PacketSender extends Job {
	/**
	 * The constructor sets only one of these two fields. Every later branch tests one of them for
	 * null to decide which message it is handling.
	 */
	private TextMessage textMessage;
	private FileMessage fileMessage;
	/**
	 * Starts at 65535 and is decremented twice per sendRequest call. The channel-2 body carries
	 * the value left after the first decrement.
	 */
	private int pending;
	private int timestamp;
	private int serial;
	/**
	 * Shared by all instances and advanced only through the synchronized nextSerial.
	 */
	private static int counter = 0;

	public PacketSender(OutgoingMessage message) {
		super(false, true);
		this.pending = 65535;
		this.timestamp = 0;
		this.serial = 0;

		if (message instanceof TextMessage) {
			this.textMessage = (TextMessage) message;
			this.fileMessage = null;
			// Only text messages get a timestamp and serial. A file message keeps both at 0, so
			// its getId is 0 and its header id bytes are all zero.
			this.timestamp = ((int) System.currentTimeMillis());
			this.serial = nextSerial();
		} else if (message instanceof FileMessage) {
			this.textMessage = null;
			this.fileMessage = (FileMessage) message;
		}
	}

	public final long getId() {
		// Places timestamp in the high 32 bits and serial in the low bits. For example, timestamp
		// 1 and serial 2 give 4294967296 + 2 = 4294967298.
		return ((long) this.timestamp << 32) + this.serial;
	}

	/**
	 * Synchronized on the class, so constructors running at the same time get distinct serials.
	 */
	private static synchronized int nextSerial() {
		return counter++;
	}

	protected final void sendRequest() {
		this.pending -= 1;

		// Needs the constructor to have been given a text or file message; otherwise both fields
		// are null.
		Contact contact = this.textMessage != null ? this.textMessage.getContact() : this.fileMessage.getContact();

		// On channel 1 this chooses the Unicode text bytes and the 6-byte header variant instead
		// of the 5-byte one.
		boolean isExtended = contact.hasCapability(2);

		// message channel: 1 for plain text, 2 for the extended format
		int n = 1;

		// Channel 2 is chosen for any file message, for text kinds 1000 to 1004 inclusive, or when
		// the settings and contact test below passes. Channel 1 is therefore only ever used for
		// text, which is why that branch can read textMessage directly.
		if (this.fileMessage != null) {
			n = 2;
		}
		if ((this.textMessage != null) && (this.textMessage.kind >= 1000)
				&& (this.textMessage.kind <= 1004)) {
			n = 2;
		}
		if ((Settings.getFlag(164)) && (Settings.getFlag(170)) && (contact.hasCapability(1))
				&& (contact.getInt(76) != 28) && (contact.getInt(76) != 5)
				&& (contact.getInt(76) != 9) && (contact.getInt(76) != 10)
				&& (contact.getInt(192) != -1)) {
			n = 2;
		}

		SnacPacket packet;
		byte[] buffer;
		if (n == 1) {
			byte[] reply = ByteUtil.toBytes(contact.getString(0));
			byte[] reply2 = isExtended ? ByteUtil.toUnicodeBytes(ByteUtil.prepareText(this.textMessage.text)) : ByteUtil
					.toBytes(ByteUtil.prepareText(this.textMessage.text));

			// The terms are 11 header bytes (8 id, 2 channel, 1 name length), the name, 4, the 6-
			// or 5-byte block, 4, 4 flag bytes, the text and a 4-byte tail. For a 9-byte name and
			// 5-byte non-extended text this gives 11+9+4+5+4+4+5+4 = 46.
			buffer = new byte[11 + reply.length + 4 + (isExtended ? 6 : 5) + 4
					+ 4 + reply2.length + 4];
			ByteUtil.putInt(buffer, 0, (long) this.timestamp);
			ByteUtil.putInt(buffer, 4, (long) this.serial);
			ByteUtil.putShort(buffer, 8, 1);
			ByteUtil.putByte(buffer, 10, reply.length);
			System.arraycopy(reply, 0, buffer, 11, reply.length);

			// Offset of the first byte after the name, i.e. 11 plus the name length.
			int i = 10 + (1 + reply.length);

			ByteUtil.putShort(buffer, i, 2);
			i += 2;

			// Length of everything from the 1281 short through the text. For 5 text bytes,
			// non-extended: 5+4+4+5 = 18.
			ByteUtil.putShort(buffer, i,
					(isExtended ? 6 : 5) + 4 + 4 + reply2.length);
			i += 2;

			ByteUtil.putShort(buffer, i, 1281);
			i += 2;

			if (isExtended) {
				ByteUtil.putShort(buffer, i, 2);
				i += 2;

				ByteUtil.putShort(buffer, i, 262);
				i += 2;
			} else {
				ByteUtil.putShort(buffer, i, 1);
				i += 2;

				ByteUtil.putByte(buffer, i++, 1);
			}

			ByteUtil.putShort(buffer, i, 257);
			i += 2;

			// Counts the 4 flag bytes written next plus the text.
			ByteUtil.putShort(buffer, i, 4 + reply2.length);
			i += 2;

			if (isExtended)
				ByteUtil.putInt(buffer, i, 131072L);
			else {
				ByteUtil.putInt(buffer, i, 0L);
			}
			i += 4;

			System.arraycopy(reply2, 0, buffer, i, reply2.length);
			i += reply2.length;

			// A closing block of type 6 with zero length ends the channel-1 body.
			ByteUtil.putShort(buffer, i, 6);
			i += 2;

			ByteUtil.putShort(buffer, i, 0);
			i += 2;

			packet = new SnacPacket(4, 6, 0L, new byte[0], buffer);
			Client.connection.send(packet);
		} else if (n == 2) {
			byte[] reply = ByteUtil.toBytes(contact.getString(0));
			byte[] reply3;
			byte[] reply4;
			if (this.fileMessage == null) {
				reply3 = ByteUtil.encode(ByteUtil.prepareText(this.textMessage.text), true);
				reply4 = new byte[0];
			} else {
				reply3 = ByteUtil.toBytes(this.fileMessage.description);
				reply4 = ByteUtil.toBytes(this.fileMessage.fileName);
			}

			int c;
			// 163 is the fixed byte count of the text layout: 11 header, 4, 36, 4, 27, 18, 6, 53
			// and a 4-byte tail. The file layout adds 14 address and port bytes and a longer tail.
			// For a 9-byte name and 5-byte text, c = 177.
			if (this.fileMessage == null)
				c = 163 + reply.length + reply3.length;
			else {
				c = 192 + reply.length + reply3.length + reply4.length + 1;
			}

			buffer = new byte[c];
			ByteUtil.putInt(buffer, 0, (long) this.timestamp);
			ByteUtil.putInt(buffer, 4, (long) this.serial);
			ByteUtil.putShort(buffer, 8, 2);

			ByteUtil.putByte(buffer, 10, reply.length);
			System.arraycopy(reply, 0, buffer, 11, reply.length);

			int i = 10 + (1 + reply.length);

			ByteUtil.putShort(buffer, i, 5);
			i += 2;
			if (this.fileMessage == null) {
				// Counts every byte from the following zero short up to the end of the 10001
				// block. For 5 text bytes that is 149, and it must stay in step with c.
				ByteUtil.putShortOrdered(buffer, i, 144 + reply3.length, true);
			}
			else {
				ByteUtil.putShort(buffer, i, 173 + reply3.length + reply4.length + 1);
			}
			i += 2;
			ByteUtil.putShort(buffer, i, 0);
			i += 2;

			ByteUtil.putInt(buffer, i, (long) this.timestamp);
			i += 4;

			ByteUtil.putInt(buffer, i, (long) this.serial);
			i += 4;

			// Copies exactly 16 bytes, so ByteUtil.capability must hold at least that many.
			System.arraycopy(ByteUtil.capability, 0, buffer, i, 16);
			i += 16;

			ByteUtil.putInt(buffer, i, 655362L);
			i += 4;

			ByteUtil.putShort(buffer, i, 1);
			i += 2;

			ByteUtil.putInt(buffer, i, 983040L);
			i += 4;

			if (this.fileMessage != null) {
				ByteUtil.putShort(buffer, i, 3);
				i += 2;

				ByteUtil.putShort(buffer, i, 4);
				i += 2;

				// Only the first 4 bytes of the local address are copied into the body.
				byte[] dw = Client.connection.getLocalAddress();
				System.arraycopy(dw, 0, buffer, i, 4);
				i += 4;

				ByteUtil.putShort(buffer, i, 5);
				i += 2;

				ByteUtil.putShort(buffer, i, 2);
				i += 2;

				ByteUtil.putShort(buffer, i, Client.connection.getLocalPort());
				i += 2;
			}

			ByteUtil.putShort(buffer, i, 10001);
			i += 2;

			if (this.fileMessage == null) {
				// Length of the 10001 block's contents, e.g. 104+5 = 109 for 5 text bytes. It
				// differs from the outer length by the 36+4 bytes in front of it.
				ByteUtil.putShortOrdered(buffer, i, 104 + reply3.length, true);
			}
			else {
				ByteUtil.putShort(buffer, i, 119 + reply3.length + reply4.length + 1);
			}
			i += 2;

			ByteUtil.putShort(buffer, i, 6912);
			i += 2;

			ByteUtil.putShort(buffer, i, 2048);
			i += 2;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putShort(buffer, i, 0);
			i += 2;

			ByteUtil.putByte(buffer, i++, 3);

			if (this.fileMessage == null)
				ByteUtil.putInt(buffer, i, 0L);
			else {
				ByteUtil.putInt(buffer, i, 4L);
			}
			i += 4;

			// Written after the first decrement, so a first call writes 65534 here and again two
			// fields later.
			ByteUtil.putShortOrdered(buffer, i, this.pending, false);
			i += 2;

			ByteUtil.putShortOrdered(buffer, i, 14, false);
			i += 2;

			ByteUtil.putShortOrdered(buffer, i, this.pending, false);
			i += 2;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			ByteUtil.putInt(buffer, i, 0L);
			i += 4;

			if (this.fileMessage == null)
				ByteUtil.putShortOrdered(
						buffer,
						i,
						this.textMessage.kind,
						false);
			else {
				ByteUtil.putShortOrdered(buffer, i, this.fileMessage.kind, false);
			}
			i += 2;

			ByteUtil.putShortOrdered(buffer, i, ByteUtil.toStatusCode((int) Settings.getStatus()), false);
			i += 2;

			ByteUtil.putShortOrdered(buffer, i, 2, false);
			i += 2;

			if (this.fileMessage == null) {
				// The +1 counts the zero byte written straight after the text.
				ByteUtil.putShortOrdered(buffer, i, reply3.length + 1,
						false);
				i += 2;
				System.arraycopy(reply3, 0, buffer, i,
						reply3.length);
				i += reply3.length;

				ByteUtil.putByte(buffer, i++, 0);

				ByteUtil.putInt(buffer, i, 0L);
				i += 4;

				ByteUtil.putInt(buffer, i, -256L);
				i += 4;

				ByteUtil.putInt(buffer, i, 637534208L);
				i += 4;

				// Copies 38 bytes from ByteUtil.pluginData, which this size and c both assume.
				System.arraycopy(ByteUtil.pluginData, 0, buffer, i, 38);
				i += 38;
			}
			else {
				ByteUtil.putShortOrdered(buffer, i, 1, false);
				i += 2;

				ByteUtil.putByte(buffer, i++, 0);

				ByteUtil.putShortOrdered(buffer, i, 41, false);
				i += 2;

				ByteUtil.putInt(buffer, i, -265481511L);
				i += 4;

				ByteUtil.putInt(buffer, i, 814863121L);
				i += 4;

				ByteUtil.putInt(buffer, i, -1915289584L);
				i += 4;

				ByteUtil.putInt(buffer, i, 1258702382L);
				i += 4;

				ByteUtil.putShort(buffer, i, 0);
				i += 2;

				ByteUtil.putIntOrdered(buffer, i, 4L, false);
				i += 4;

				byte[] fileType = ByteUtil.toBytes("File");
				System.arraycopy(fileType, 0, buffer, i, 4);
				i += 4;

				ByteUtil.putInt(buffer, i, 256L);
				i += 4;

				ByteUtil.putInt(buffer, i, 65536L);
				i += 4;

				ByteUtil.putInt(buffer, i, 0L);
				i += 4;

				ByteUtil.putShort(buffer, i, 0);
				i += 2;

				ByteUtil.putByte(buffer, i++, 0);

				// Counts the bytes after this field: 4 + description + 4 + 2 + file name + 1 + 4 +
				// 4, i.e. 19 plus both lengths, matching 18 + lengths + 1.
				ByteUtil.putIntOrdered(buffer, i, (long) (18 + reply3.length + reply4.length + 1), false);
				i += 4;

				ByteUtil.putIntOrdered(buffer, i, (long) reply3.length, false);
				i += 4;
				System.arraycopy(reply3, 0, buffer, i,
						reply3.length);
				i += reply3.length;

				ByteUtil.putInt(buffer, i, -1937636830L);
				i += 4;

				ByteUtil.putShortOrdered(buffer, i, reply4.length + 1, false);
				i += 2;
				System.arraycopy(reply4, 0, buffer, i,
						reply4.length);
				i += reply4.length;

				ByteUtil.putByte(buffer, i++, 0);

				ByteUtil.putIntOrdered(buffer, i, this.fileMessage.fileSize, false);
				i += 4;

				ByteUtil.putIntOrdered(buffer, i, 35970L, false);
				i += 4;
			}

			ByteUtil.putShortOrdered(buffer, i, 3, true);
			i += 2;

			ByteUtil.putShort(buffer, i, 0);
			i += 2;

			packet = new SnacPacket(4, 6, 0L, new byte[0], buffer);
			Client.connection.send(packet);
		}

		// Second decrement, so the next call writes 65532.
		this.pending -= 1;
	}

	/**
	 * Returns false for every packet, so this job never consumes a reply.
	 */
	protected final boolean handleResponse(Packet e) {
		return false;
	}

	public final boolean isReady() {
		return true;
	}

	public final boolean isExpired() {
		return false;
	}
}
