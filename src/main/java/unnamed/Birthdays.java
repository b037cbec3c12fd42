/*
 * Keeps each login's birthday as a day-and-month pair; a later update replaces it.
 */
package unnamed;

import java.util.Hashtable;

public final class Birthdays {
	private static final Hashtable birthdays = new Hashtable();

	public static void update(String login, int day, int month) {
		birthdays.put(login, new int[] { day, month });
	}
}
