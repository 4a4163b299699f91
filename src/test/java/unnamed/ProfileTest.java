/*
 * Checks that a name typed into the phone's text box is stored with a non-zero player id, and that
 * both are read back after a restart.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.peldetra.Application;

import org.junit.Test;

public class ProfileTest {

	@Test
	public void aNameEnteredInTheTextBoxIsKeptAcrossARestartWithANonZeroId() {
		Emulator.startToMainMenu();
		Emulator.tap(120, 144);
		Emulator.waitForMode(Emulator.SHOP);
		Emulator.tap(158, 47);	// the name field opens the phone's text box
		Emulator.waitFor("the text box", new Emulator.Condition() {
			public boolean holds() { return Application.display.getCurrent() == TextInputScreen.getForm(); }
		});
		TextInputScreen.getField().setString("ann");
		// The OK command goes straight to a new TextInputCommandHandler rather than through the
		// emulator's display.
		new TextInputCommandHandler().commandAction(TextInputScreen.getOkCommand(), TextInputScreen.getForm());
		Emulator.waitFor("the game", new Emulator.Condition() {
			public boolean holds() { return Globals.gameCanvas.isShown() && !Application.paused; }
		});
		Emulator.tap(36, 284);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		int id = ProfileScreen.playerIds[0];
		assertNotEquals(0, id);
		// With the id and name cleared in memory, the asserts after the restart pass only if both
		// were loaded from storage.
		ProfileScreen.playerIds[0] = 0;	// as a fresh start has them
		ProfileScreen.playerNames[0] = "";
		Emulator.restartToMainMenu();
		assertEquals("ann", ProfileScreen.playerNames[0]);
		assertEquals(id, ProfileScreen.playerIds[0]);
	}
}
