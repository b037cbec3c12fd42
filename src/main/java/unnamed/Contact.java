package unnamed;

public final class Contact {
	private final String uin;
	private String nickname;

	// the client has no presence data: a contact is online (0), with client 0
	// and no capabilities
	private int status = 0;
	private int client = 0;
	private int capabilities = 0;

	Contact(String uin) {
		this.uin = uin;
	}

	/**
	 * @return the UIN for field 0
	 */
	public String getString(int field) {
		return field == 0 ? this.uin : null;
	}

	/**
	 * @return the status for field 192 (-1 is offline), the id of the
	 *         contact's client program for 76
	 */
	public int getInt(int field) {
		// Any other field gives 0.
		return field == 192 ? this.status : field == 76 ? this.client : 0;
	}

	public boolean hasCapability(int capability) {
		// Shifts use only the low five bits, so capability must be 0 to 31. With capabilities
		// always 0 this is always false.
		return (this.capabilities & (1 << capability)) != 0;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
