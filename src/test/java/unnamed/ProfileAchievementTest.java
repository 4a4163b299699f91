package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ProfileAchievementTest {

	@Test
	public void anAchievementUnlockedInARoundIsStoredAndShownInTheProfile() throws Exception {
		Emulator.startToMainMenu();
		Emulator.tap(120, 116);
		Emulator.waitForMode(Emulator.PAUSE);
		Emulator.pause(1000);
		// The round ends as an online one (no local save) with its 100th round counted.
		GameScreen.offlineGame = false;
		BubbleGame.gamesPlayed = 100;
		GameScreen.saveData.flags = 2;
		Emulator.waitFor("the achievement", new Emulator.Condition() {
			public boolean holds() { return ProfileScreen.isAchieved(0) && GameScreen.dialogActive; }
		});
		Emulator.key(Emulator.FIRE);	// closes the dialog
		Emulator.key(Emulator.FIRE);	// leaves the result, which saves
		Emulator.waitForMode(Emulator.MAIN_MENU);
		ProfileScreen.setAchieved(0, false);	// as a fresh start has it
		Emulator.restartToMainMenu();
		Emulator.tap(120, 144);
		Emulator.waitForMode(Emulator.SHOP);
		Vector items = (Vector) Emulator.field(Emulator.field(Globals.profile, "form"), "items");
		assertEquals(1, ((Integer) Emulator.field(items.elementAt(2), "bitMask")).intValue() & 1);
		assertTrue(ProfileScreen.isAchieved(0));
	}
}
