/*
 * Holds the recipient contact and the kind number that text and file messages share.
 */
package unnamed;

public abstract class OutgoingMessage {
	private final Contact contact;
	public int kind;

	protected OutgoingMessage(Contact contact, int kind) {
		this.contact = contact;
		this.kind = kind;
	}

	public Contact getContact() {
		return this.contact;
	}
}
