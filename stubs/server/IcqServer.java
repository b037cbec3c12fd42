/*
 * A stand-in for the ICQ server, which no longer exists. It takes the
 * client's FLAP frames on a port, one connection at a time, prints each
 * message that the client sends (SNAC 4,6), and answers full-info requests
 * (SNAC 0x15,2 of type 2000, subtype 1202) from a users file whose lines hold,
 * split by '|', a UIN and then the fields of its replies, in their order.
 *
 *     java -cp target/test-classes server.IcqServer PORT stubs/users.txt
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;

public final class IcqServer extends Thread {
	// the replies to a full-info request, with what each carries: S a string,
	// N a 16-bit number, B a byte; the interests (240) are a count, then a
	// number and a string each
	private static final int[] SUBTYPES = { 200, 220, 210, 230, 240 };
	private static final String[] LAYOUTS = { "SSSSSSSSSSSNBBB", "NBSNBB", "SSSSSSNSSS", "S", "B" };

	private final ServerSocket listener;
	private final Hashtable users = new Hashtable();
	private int sequence = 0;

	public IcqServer(ServerSocket listener, String usersPath) throws IOException {
		this.listener = listener;
		for (String line : Files.readAllLines(Paths.get(usersPath), StandardCharsets.ISO_8859_1)) {
			String[] user = line.split("\\|", -1);
			this.users.put(user[0], user);
		}
		setDaemon(true);
	}

	public static void main(String[] args) throws IOException {
		new IcqServer(new ServerSocket(Integer.parseInt(args[0])), args[1]).run();
	}

	public void run() {
		for (;;) {
			try (Socket socket = this.listener.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				for (;;) {
					in.readInt(); // 0x2A, the channel and the sequence number
					byte[] snac = new byte[in.readUnsignedShort()];
					in.readFully(snac);
					answer(ByteBuffer.wrap(snac), socket.getOutputStream());
				}
			} catch (IOException e) {
				// the client has gone: wait for the next one
			}
		}
	}

	private void answer(ByteBuffer snac, OutputStream out) throws IOException {
		int family = snac.getShort();
		int command = snac.getShort();
		int flags = snac.getShort();
		snac.getInt();
		if ((flags & 0x8000) != 0) {
			skip(snac, snac.getShort());
		}
		if ((family == 4) && (command == 6)) {
			skip(snac, 8); // the cookie
			int channel = snac.getShort();
			String uin = text(snac, snac.get(), "ISO-8859-1");
			ByteBuffer message = tlv(snac, channel == 1 ? 2 : 5);
			if (channel == 1) {
				ByteBuffer fragment = tlv(message, 0x0101);
				int charset = fragment.getShort();
				fragment.getShort();
				System.out.println("message to " + uin + ": "
						+ text(fragment, fragment.remaining(), charset == 2 ? "UTF-16BE" : "ISO-8859-1"));
				return;
			}
			skip(message, 26); // the message type, the cookie and the capability
			ByteBuffer data = tlv(message, 0x2711).order(ByteOrder.LITTLE_ENDIAN);
			skip(data, data.getShort());
			skip(data, data.getShort());
			int type = data.getShort();
			skip(data, 4); // the status and the priority
			String text = text(data, data.getShort(), "UTF-8");
			if (type != 26) {
				System.out.println("message to " + uin + " (type " + type + "): " + text);
				return;
			}
			skip(data, data.getShort()); // the plugin header
			data.getInt();
			String description = text(data, data.getInt(), "ISO-8859-1");
			data.getInt();
			String name = text(data, data.getShort(), "ISO-8859-1");
			System.out.println("file to " + uin + ": " + name + ", " + data.getInt() + " bytes, " + description);
		} else if ((family == 0x15) && (command == 2)) {
			ByteBuffer meta = tlv(snac, 1).order(ByteOrder.LITTLE_ENDIAN);
			meta.getShort();
			int own = meta.getInt();
			int type = meta.getShort();
			int sequence = meta.getShort();
			if ((type != 2000) || (meta.getShort() != 1202)) {
				return;
			}
			String[] user = (String[]) this.users.get(Long.toString(meta.getInt() & 0xFFFFFFFFL));
			if (user == null) {
				reply(out, own, sequence, 250, 50, "", null, 0);
				return;
			}
			int next = 1;
			for (int i = 0; i < SUBTYPES.length; i++) {
				String layout = LAYOUTS[i];
				if (SUBTYPES[i] == 240) {
					for (int j = Integer.parseInt(user[next]); j > 0; j--) {
						layout += "NS";
					}
				}
				next = reply(out, own, sequence, SUBTYPES[i], 10, layout, user, next);
			}
		}
	}

	/**
	 * Writes one SNAC(0x15,3) of type 2010 with the user's fields from next
	 * on, and returns the index of the first field that it did not write.
	 */
	private int reply(OutputStream out, int own, int sequence, int subtype, int result, String layout, String[] user,
			int next) throws IOException {
		ByteBuffer meta = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		meta.putShort((short) 0).putInt(own).putShort((short) 2010).putShort((short) sequence);
		meta.putShort((short) subtype).put((byte) result);
		for (int i = 0; i < layout.length(); i++) {
			String value = user[next++];
			if (layout.charAt(i) == 'S') {
				byte[] text = (value + "\0").getBytes(StandardCharsets.ISO_8859_1);
				meta.putShort((short) text.length).put(text);
			} else if (layout.charAt(i) == 'N') {
				meta.putShort((short) Integer.parseInt(value));
			} else {
				meta.put((byte) Integer.parseInt(value));
			}
		}
		int length = meta.position();
		meta.putShort(0, (short) (length - 2));
		ByteBuffer frame = ByteBuffer.allocate(20 + length);
		frame.put((byte) 0x2A).put((byte) 2).putShort((short) this.sequence++).putShort((short) (14 + length));
		frame.putShort((short) 0x15).putShort((short) 3).putShort((short) 0).putInt(0);
		frame.putShort((short) 1).putShort((short) length).put(meta.array(), 0, length);
		out.write(frame.array());
		return next;
	}

	/**
	 * @return the value of the first TLV of that type, from where the buffer stands
	 */
	private static ByteBuffer tlv(ByteBuffer buffer, int type) {
		for (;;) {
			int found = buffer.getShort() & 0xFFFF;
			int length = buffer.getShort() & 0xFFFF;
			if (found == type) {
				ByteBuffer value = buffer.slice();
				value.limit(length);
				return value;
			}
			skip(buffer, length);
		}
	}

	private static void skip(ByteBuffer buffer, int count) {
		buffer.position(buffer.position() + (count & 0xFFFF));
	}

	/**
	 * @return the text of that many bytes, less a closing NUL
	 */
	private static String text(ByteBuffer buffer, int length, String charset) throws IOException {
		byte[] bytes = new byte[length & 0xFFFF];
		buffer.get(bytes);
		String text = new String(bytes, charset);
		return text.endsWith("\0") ? text.substring(0, text.length() - 1) : text;
	}
}
