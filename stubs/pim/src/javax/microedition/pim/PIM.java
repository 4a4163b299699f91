/*
 * Stand-in for the phone book: the JSR-75 PIM entry point, with only the members ContactStore
 * calls. The contacts come from the plain text file named by the system property pim.contacts,
 * one contact a line: "Name;number1,number2". Without the property or the file there is no phone
 * book (PIMException). On the emulator's classpath only, never in the MIDlet jar.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {

	public static final int CONTACT_LIST = 1;
	public static final int READ_ONLY = 1;

	public static PIM getInstance() {
		return new PIM();
	}

	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		String path = System.getProperty("pim.contacts");
		final Vector contacts = new Vector();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			for (String line; (line = reader.readLine()) != null;) {
				int split = line.indexOf(';');
				if (split > 0) {
					String numbers = line.substring(split + 1).trim();
					contacts.addElement(new Entry(line.substring(0, split).trim(),
						numbers.length() == 0 ? new String[0] : numbers.split("\\s*,\\s*")));
				}
			}
			reader.close();
		} catch (Exception e) {
			throw new PIMException("No phone book: " + path + " (" + e + ")");
		}
		return new PIMList() {
			public Enumeration items() {
				return contacts.elements();
			}

			public void close() {
			}
		};
	}

	private static final class Entry implements Contact {
		private final String name;
		private final String[] numbers;

		Entry(String name, String[] numbers) {
			this.name = name;
			this.numbers = numbers;
		}

		public int countValues(int field) {
			return field == FORMATTED_NAME ? 1 : field == TEL ? numbers.length : 0;
		}

		public String getString(int field, int index) {
			return field == FORMATTED_NAME ? name : numbers[index];
		}
	}
}
