package unnamed;

public final class Events {
	/**
	 * Hands an event to the console: event 6 is a user's info fields.
	 */
	public static void post(int event, Object data) {
		// Other events are ignored; null and empty fields are not printed.
		if (event == 6) {
			String[] fields = (String[]) data;
			for (int i = 0; i < fields.length; i++) {
				if ((fields[i] != null) && (fields[i].length() > 0)) {
					System.out.println(i + ":" + fields[i]);
				}
			}
		}
	}
}
