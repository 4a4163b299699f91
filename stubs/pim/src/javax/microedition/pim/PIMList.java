/*
 * Stand-in for the phone book (JSR-75 PIM): a list of contacts, with only the members
 * ContactStore calls. See PIM for where the contacts come from.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {

	Enumeration items() throws PIMException;

	void close() throws PIMException;
}
