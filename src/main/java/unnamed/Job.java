package unnamed;

/**
 * A request to the server: sent once, then handed the server's packets until
 * it is ready or expired.
 */
public abstract class Job {
	protected Job(boolean exclusive, boolean whileConnected) {
	}

	protected abstract void sendRequest();

	/**
	 * @return true when the request used the packet
	 */
	protected abstract boolean handleResponse(Packet packet);

	public abstract boolean isReady();

	/**
	 * Client.run asks this at least once a second, even when no packet comes.
	 */
	public abstract boolean isExpired();
}
