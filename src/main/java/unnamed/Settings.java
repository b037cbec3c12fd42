/*
 * Keeps the client's options in one Properties table loaded from a file, looked up by key name or
 * by a number used as the key. A missing key reads as empty, so getFlag gives false and getStatus
 * throws.
 */
package unnamed;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's options by number, and the server's host and port, as the
 * settings file names them.
 */
public final class Settings {
	private static final Properties options = new Properties();

	public static void load(String path) throws IOException {
		try (InputStream in = new FileInputStream(path)) {
			// The table is cleared first, so a second load keeps no option from an earlier file.
			options.clear();
			options.load(in);
		}
	}

	static String get(String key) {
		return options.getProperty(key, "");
	}

	public static String getString(int option) {
		return get(Integer.toString(option));
	}

	public static boolean getFlag(int option) {
		return Boolean.parseBoolean(getString(option));
	}

	public static void setFlag(int option, boolean value) {
		options.setProperty(Integer.toString(option), Boolean.toString(value));
	}

	public static int getStatus() {
		return Integer.parseInt(get("status"));
	}
}
