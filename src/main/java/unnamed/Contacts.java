package unnamed;

import java.util.Hashtable;

public final class Contacts {
	private static final Hashtable list = new Hashtable();

	/**
	 * @return the contact with that UIN, added to the list the first time
	 */
	public static synchronized Contact find(String uin) {
		// Synchronized, so two finds for one UIN get the same Contact; a null UIN throws.
		Contact contact = (Contact) list.get(uin);
		if (contact == null) {
			contact = new Contact(uin);
			list.put(uin, contact);
		}
		return contact;
	}
}
