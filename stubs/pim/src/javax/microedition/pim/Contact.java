/*
 * Stand-in for the phone book (JSR-75 PIM): one contact, with only the members ContactStore calls
 * (on a phone countValues/getString come from PIMItem). See PIM for where the contacts come from.
 */
package javax.microedition.pim;

public interface Contact {

	int FORMATTED_NAME = 105;
	int TEL = 115;

	int countValues(int field);

	String getString(int field, int index);
}
