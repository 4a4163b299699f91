/*
 * Stand-in for the phone book (JSR-75 PIM): thrown when there is no phone book to open.
 */
package javax.microedition.pim;

public class PIMException extends Exception {

	public PIMException(String message) {
		super(message);
	}
}
