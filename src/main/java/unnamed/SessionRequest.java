/*
 * Asks the server for one user's details by number and collects the several reply parts into a
 * shared string array. sendRequest sends a single meta request and records the send time, which
 * isExpired later needs. Each reply of type 2010 is dispatched on its inner message type. Each
 * recognised part fills certain slots of infoFields and bumps a counter. After five parts, or once
 * a failure is seen, the collected fields are posted as event 6 once. The contact nickname and
 * stored birthday may also be updated. A static table maps 51 indices to codes and display names
 * for the list reply.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Date;

public final class SessionRequest extends Job {
	private boolean done;
	private boolean active;

	/**
	 * While true, the 200 reply for the own account reads extra flag bytes and then clears this.
	 */
	public static boolean loginRequested = false;

	/**
	 * Ids from the own account's list reply, up to four.
	 */
	public static int[] slotIds = { 0, 0, 0, 0 };

	/**
	 * Parallel arrays indexed by table position, filled only by the static block below.
	 */
	private static int[] codeValues = new int[51];
	private static String[] codeNames = new String[51];

	/**
	 * Slot 0 holds the requested number. The replies fill slots 1 to 22 and 38 and 39, plus 40 to
	 * 43 for list names and 44 to 47 for list texts.
	 */
	private String[] infoFields = new String[48];

	private Date lastSent;
	private int responseCount;
	private boolean failed = false;

	private String account;

	private String login;
	private int birthDay;
	private int birthMonth;

	public SessionRequest(String uin, String who) {
		super(false, true);
		
		this.active = true;
		this.account = who;
		this.done = false;
		this.responseCount = 0;

		this.infoFields[0] = uin;
	}

	protected final void sendRequest() {
		byte[] data  = new byte[6];
		ByteUtil.putShortOrdered(data, 0, 1202, false);
		// The number must parse as a long, and it is written into a 4-byte field after the 2-byte
		// request code.
		ByteUtil.putIntOrdered(data, 2, Long.parseLong(infoFields[0]), false);

		MetaRequest e = new MetaRequest(Settings.getString(254), 2000, new byte[0], data);

		Client.connection.send(e);

		// isExpired reads this, so sendRequest must run before isExpired is called.
		this.lastSent = new Date();
	}

	protected final synchronized boolean handleResponse(Packet e) {
		if (!(e instanceof MetaReply)) {
			return false;
		}
		MetaReply d = (MetaReply) e;
		// Replies of other types are left for other jobs.
		if (d.type != 2010) {
			return false;
		}
		boolean handled = false;
		DataInputStream dis = ByteUtil.openStream(d.getData());
		try {
			int msgType = ByteUtil.readNumber(dis);
			byte result = dis.readByte();

			switch (msgType) {
			case 200:
				this.infoFields[1] = ByteUtil.readString(dis);
				String name = ByteUtil.readString(dis);
				String last = ByteUtil.readString(dis);
				this.infoFields[38] = name;
				this.infoFields[39] = last;
				// Slot 2 is set only when one part is non-empty. For example, "Ann" and "" give
				// "Ann " with a trailing space.
				if ((name.length() != 0) || (last.length() != 0))
					this.infoFields[2] = (name + " " + last);
				this.infoFields[3] = ByteUtil.readString(dis);
				this.infoFields[4] = ByteUtil.readString(dis);
				this.infoFields[5] = ByteUtil.readString(dis);
				this.infoFields[6] = ByteUtil.readString(dis);
				this.infoFields[7] = ByteUtil.readString(dis);
				this.infoFields[8] = ByteUtil.readString(dis);
				this.infoFields[9] = ByteUtil.readString(dis);
				this.login = this.infoFields[0];

				if ((loginRequested) && (this.login.equals(Settings.getString(254)))) {
					ByteUtil.readString(dis);
					ByteUtil.readNumber(dis);
					byte[] data1 = new byte[3];
					dis.readFully(data1);
					// Flag 160 is set when byte 2 is non-zero, and flag 183 when byte 1 is zero.
					Settings.setFlag(160, ByteUtil.readAt(data1, 2) != 0);
					Settings.setFlag(183, ByteUtil.readAt(data1, 1) == 0);
					Client.infoLoaded = true;
					// Setting done here skips the event post below for the own-account login load.
					this.done = true;
					if (this.infoFields[1].length() > 0)
						Client.nickname = this.infoFields[1];

					loginRequested = false;
				}
				this.responseCount += 1;
				handled = true;
				break;
			case 230:
				this.infoFields[22] = ByteUtil.readString(dis);
				this.responseCount += 1;
				handled = true;
				break;
			case 220:
				int point = ByteUtil.readNumber(dis);
				this.infoFields[10] = (point != 0 ? Integer.toString(point) : "");
				this.infoFields[11] = ByteUtil.formatByte(dis.readByte());
				this.infoFields[12] = ByteUtil.readString(dis);
				int year = ByteUtil.readNumber(dis);
				int month = dis.readByte();
				int day = dis.readByte();
				this.birthMonth = month;
				this.birthDay = day;
				// Stored as day.month.year, e.g. 5, 3 and 1990 give "5.3.1990". A zero year yields
				// "" while the day and month are still kept for the birthday update.
				this.infoFields[13] = (year != 0 ? day + "." + month + "." + year : "");
				this.responseCount += 1;
				handled = true;
				break;
			case 210:
				for (int i = 14; i <= 18; i++) {
					this.infoFields[i] = ByteUtil.readString(dis);
				}
				ByteUtil.readString(dis);
				ByteUtil.readNumber(dis);
				this.infoFields[19] = ByteUtil.readString(dis);
				this.infoFields[20] = ByteUtil.readString(dis);
				this.infoFields[21] = ByteUtil.readString(dis);
				this.responseCount += 1;
				handled = true;
				break;
			case 240:
				// slotIds is cleared on every list reply. It is refilled only when the reply is
				// for the own account.
				for (int i = 0; i < 4; i++) {
					slotIds[i] = 0;
				}
				int count = dis.readByte();
				for (int i = 0; i < count; i++) {
					// Entry i fills slot 40+i with the table name of its code and slot 44+i with
					// its newline-prefixed text. For example, entry 1 fills slots 41 and 45.
					int j = i + 40;
					int k = i + 44;
					int id = ByteUtil.readNumber(dis);
					if (this.login.equals(Settings.getString(254))) {
						slotIds[i] = id;
					}
					this.infoFields[j] = nameForCode(id);
					this.infoFields[k] = ("\n" + ByteUtil.readString(dis));
				}

				this.responseCount += 1;
				handled = true;
				break;
			case 250:
				// Any result other than 10 marks failure, which makes isReady true at once.
				if (result != 10) {
					this.failed = true;
				}
				this.responseCount += 1;
				handled = true;
				break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Runs at most once per request because done is set inside. Any five counted parts trigger
		// it, including repeats of the same type.
		if ((isReady()) && (!this.done) && (this.active)) {
			Events.post(6, this.infoFields);
			if (this.infoFields[0].equals(this.account)) {
				Contacts.find(this.infoFields[0]).setNickname(this.infoFields[1]);
			}
			this.done = true;
			if (!this.failed) {
				Birthdays.update(this.login, this.birthDay, this.birthMonth);
			}
		}

		return handled;
	}

	private static void register(String name, int id, int hex) {
		codeNames[id] = name;
		codeValues[id] = hex;
	}

	/**
	 * Linear search over all 51 entries. Returns null when no entry has the code.
	 */
	private static String nameForCode(int hex) {
		for (int i = 0; i < 51; i++) {
			if (codeValues[i] == hex) {
				return codeNames[i];
			}
		}
		return null;
	}

	/**
	 * Returns 0 for an unknown code, the same index as the "---" entry whose code is 0.
	 */
	public static int indexOfCode(int hex) {
		for (int i = 0; i < 51; i++) {
			if (codeValues[i] == hex) {
				return i;
			}
		}
		return 0;
	}

	public static int getCodeValue(int id) {
		return codeValues[id];
	}

	public static String getCodeName(int id) {
		return codeNames[id];
	}

	public final synchronized boolean isReady() {
		// Shares the instance lock with handleResponse, so it sees a consistent counter.
		return (this.responseCount >= 5) || (this.failed);
	}

	public final synchronized boolean isExpired() {
		return this.lastSent.getTime() + 10000L < System.currentTimeMillis();
	}

	static {
		// Entry 0 has code 0, which both lookups return for code 0 or, in indexOfCode, for a
		// missing code.
		register("---", 0, 0);
		register("I", 1, 137);
		register("J", 2, 134);
		register("K", 3, 135);
		register("L", 4, 136);
		register("M", 5, 109);
		register("N", 6, 144);
		register("O", 7, 101);
		register("P", 8, 128);
		register("Q", 9, 147);
		register("R", 10, 125);
		register("S", 11, 146);
		register("T", 12, 121);
		register("U", 13, 131);
		register("V", 14, 120);
		register("W", 15, 115);
		register("X", 16, 124);
		register("Y", 17, 116);
		register("Z", 18, 132);

		register("_0", 19, 114);
		register("00", 20, 107);
		register("10", 21, 149);
		register("20", 22, 110);
		register("30", 23, 100);
		register("40", 24, 145);
		register("50", 25, 112);
		register("60", 26, 103);
		register("70", 27, 104);
		register("80", 28, 129);
		register("90", 29, 142);
		register("a0", 30, 105);
		register("b0", 31, 108);
		register("c0", 32, 141);
		register("d0", 33, 143);
		register("e0", 34, 126);
		register("f0", 35, 113);
		register("g0", 36, 118);
		register("h0", 37, 123);
		register("i0", 38, 133);
		register("j0", 39, 130);
		register("k0", 40, 119);
		register("l0", 41, 127);
		register("m0", 42, 139);
		register("n0", 43, 117);
		register("o0", 44, 111);
		register("p0", 45, 150);
		register("q0", 46, 102);
		register("r0", 47, 148);
		register("s0", 48, 138);
		register("t0", 49, 106);
		register("u0", 50, 122);
	}
}
