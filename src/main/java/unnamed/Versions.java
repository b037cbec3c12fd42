package unnamed;

import java.util.Hashtable;

public final class Versions {
	private static final Hashtable versions = new Hashtable();

	public static void update(String login, int major, int minor) {
		versions.put(login, new int[] { major, minor });
	}
}
