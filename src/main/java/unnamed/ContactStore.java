package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

/**
 * The phone book's contacts (JSR-75 PIM), name to numbers (String[]), in the phone book's order.
 */
public final class ContactStore extends IntArrayStore {

	private final Vector names = new Vector();

	public ContactStore(byte keyType, byte valueType, int capacity) {
		super(keyType, valueType, capacity);
	}

	/**
	 * Null when there is no phone book: no PIM API, no access, or no contact list.
	 */
	public static ContactStore loadPhoneBook() {
		try {
			PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
			ContactStore store = new ContactStore((byte) 5, (byte) 5, 20);
			for (Enumeration items = list.items(); items.hasMoreElements();) {
				Contact contact = (Contact) items.nextElement();
				// Keyed as the screen shows it (lower case), since a picked name comes back from its label.
				String name = TextRenderer.normalizeCase(contact.getString(Contact.FORMATTED_NAME, 0));
				String[] numbers = new String[contact.countValues(Contact.TEL)];
				for (int i = 0; i < numbers.length; i++) {
					numbers[i] = contact.getString(Contact.TEL, i);
				}
				if (store.get(name) == null) {
					store.names.addElement(name);
				}
				store.put(name, numbers);
			}
			list.close();
			return store;
		} catch (Throwable noPhoneBook) {
			return null;
		}
	}

	public final Object[] getNames() {
		Object[] result = new Object[names.size()];
		names.copyInto(result);
		return result;
	}

	public final String[] getNumbers(String name) {
		return (String[]) get(name);
	}
}
