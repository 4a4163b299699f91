/*
 * Checks that an exception in a frame brings up the error screen, and that the 0 key there clears
 * Application.active and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import com.peldetra.Application;

import org.junit.Test;

public class ErrorScreenTest {

	@Test
	public void aFrameThatThrowsShowsTheErrorScreenAndZeroExits() {
		Emulator.startToMainMenu();
		Globals.assets = null;	// the main menu's next frame throws
		Emulator.waitForMode(Emulator.ERROR);
		Emulator.pause(300);
		Emulator.key(48);
		Emulator.waitFor("the exit", new Emulator.Condition() {
			public boolean holds() { return !Application.active; }
		});
		assertFalse(Application.active);
	}
}
