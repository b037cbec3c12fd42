package unnamed;

/**
 * A file-transfer request: the ICQ plugin message, of kind 26.
 */
public final class FileMessage extends OutgoingMessage {
	public String fileName;
	public String description;
	/**
	 * The size in bytes; Client passes 0 for a file that does not exist.
	 */
	public int fileSize;

	public FileMessage(Contact contact, String fileName, String description, int fileSize) {
		super(contact, 26);
		this.fileName = fileName;
		this.description = description;
		this.fileSize = fileSize;
	}
}
