/*
 * Connects to the host and port named in the settings and logs in by running a SessionRequest for
 * the own UIN. It then reads console lines and turns each known command into a Job. Each job runs
 * to its end on the one socket before the next line is read. run sends the job's request, then
 * hands every incoming FLAP body, parsed by SnacPacket.parse, to that job until it reports ready
 * or expired. main prints the static nickname once the login job has ended.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The connection to the ICQ server, and the console that runs a job for each
 * command typed on it.
 */
public final class Client {
	public static Client connection;
	public static boolean infoLoaded = false;
	public static String nickname;

	private final Socket socket;
	private final DataInputStream in;
	/**
	 * FLAP sequence number, one per frame sent. putShort keeps only its low 16 bits, so the value
	 * on the wire wraps to 0 after 65535.
	 */
	private int sequence = 0;

	private Client(String host, int port) throws IOException {
		this.socket = new Socket(host, port);
		// The one-second timeout makes a silent socket throw SocketTimeoutException in run, so
		// isExpired is asked again instead of the read blocking forever.
		this.socket.setSoTimeout(1000);
		this.in = new DataInputStream(this.socket.getInputStream());
	}

	/**
	 * Writes the packet as one FLAP frame on channel 2.
	 */
	public synchronized void send(Packet packet) {
		byte[] snac = packet.getBytes();
		byte[] frame = new byte[6 + snac.length];
		ByteUtil.putByte(frame, 0, 0x2A);
		ByteUtil.putByte(frame, 1, 2);
		// send is synchronized, so two threads cannot take the same sequence number or mix their
		// frame bytes on the stream.
		ByteUtil.putShort(frame, 2, this.sequence++);
		ByteUtil.putShort(frame, 4, snac.length);
		System.arraycopy(snac, 0, frame, 6, snac.length);
		try {
			this.socket.getOutputStream().write(frame);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public byte[] getLocalAddress() {
		return this.socket.getLocalAddress().getAddress();
	}

	public int getLocalPort() {
		return this.socket.getLocalPort();
	}

	/**
	 * Sends the job's request, then hands it the server's packets until it is
	 * ready or expired.
	 */
	private void run(Job job) throws IOException {
		job.sendRequest();
		while (!job.isReady() && !job.isExpired()) {
			try {
				this.in.readInt(); // 0x2A, the channel and the sequence number
				byte[] snac = new byte[this.in.readUnsignedShort()];
				this.in.readFully(snac);
				// parse returns a MetaReply for SNAC(0x15,3) and a plain SnacPacket for anything
				// else.
				job.handleResponse(SnacPacket.parse(snac));
			} catch (SocketTimeoutException e) {
				// nothing came: isExpired is asked again
			}
		}
	}

	public static void main(String[] args) throws IOException {
		Settings.load(args.length > 0 ? args[0] : "client.properties");
		connection = new Client(Settings.get("host"), Integer.parseInt(Settings.get("port")));
		String ownUin = Settings.getString(254);
		SessionRequest.loginRequested = true;
		connection.run(new SessionRequest(ownUin, ownUin));
		System.out.println("nickname: " + nickname);

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			// The limit of three parts keeps the spaces of a message text: "msg 100002 Hello, Bob"
			// gives msg, 100002 and "Hello, Bob".
			String[] words = line.trim().split(" +", 3);
			Job job = null;
			if (words[0].equals("msg") && (words.length == 3)) {
				job = new PacketSender(new TextMessage(Contacts.find(words[1]), 1, words[2]));
			} else if (words[0].equals("away") && (words.length == 2)) {
				// An empty text of kind 1000 asks the contact's client for its away auto-reply.
				job = new PacketSender(new TextMessage(Contacts.find(words[1]), 1000, ""));
			} else if (words[0].equals("file") && (words.length == 3)) {
				// The third word is split once more, into the path and an optional description
				// that may itself hold spaces.
				String[] file = words[2].split(" +", 2);
				File path = new File(file[0]);
				// Only the last path element is sent as the name, and the file length is cast to
				// int.
				job = new PacketSender(new FileMessage(Contacts.find(words[1]), path.getName(),
						file.length > 1 ? file[1] : "", (int) path.length()));
			} else if (words[0].equals("info") && (words.length == 2)) {
				job = new SessionRequest(words[1], words[1]);
			}
			if (job != null) {
				connection.run(job);
			} else {
				// Reached for unknown words and for a wrong word count, such as "msg 100002" with
				// no text.
				System.out.println("usage: msg UIN TEXT | away UIN | file UIN PATH [DESCRIPTION] | info UIN");
			}
		}
		// The socket closes only when console input ends.
		connection.socket.close();
	}
}
