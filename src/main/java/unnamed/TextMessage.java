package unnamed;

/**
 * A text, of kind 1, or a request for the contact's auto-reply, of kind 1000
 * to 1004 (away, occupied, N/A, DND, free for chat).
 */
public final class TextMessage extends OutgoingMessage {
	public String text;

	public TextMessage(Contact contact, int kind, String text) {
		super(contact, kind);
		// Empty for an auto-reply request, as the away command sends it.
		this.text = text;
	}
}
