package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void reachesTheMainMenuAndOpensMoreByTouch() {
		Emulator.startToMainMenu();
		// The main menu lists play online, play vs phone, profile, website, More: More is last.
		Emulator.tap(120, 200);
		Emulator.waitForMode(Emulator.MORE);
		assertEquals(Emulator.MORE, Globals.cursor.mode);
	}
}
