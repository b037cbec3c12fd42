package unnamed;

/**
 * What passes over the connection, as the bytes of one FLAP frame's body.
 */
public abstract class Packet {
	/**
	 * Client.send puts the six-byte FLAP header before these bytes.
	 */
	abstract byte[] getBytes();
}
