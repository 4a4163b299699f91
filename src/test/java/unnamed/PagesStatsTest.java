package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class PagesStatsTest {

	@Test
	public void statsShowTheCountersGamePlaySavedAfterANewStart() throws Exception {
		Emulator.startToMainMenu();
		BubbleGame.scoreEvents = 9;
		GameScreen.sessionCount = 5;
		GameScreen.retryCount = 3;
		GameScreen.errorCount = 1;
		BubbleGame.retryCount2 = 2;
		GameScreen.lastSavedValue = 1200;
		Globals.viewport.saveGame();
		BubbleGame.scoreEvents = GameScreen.sessionCount = GameScreen.retryCount = GameScreen.errorCount = 0;
		BubbleGame.retryCount2 = GameScreen.lastSavedValue = 0;
		Emulator.restartToMainMenu();
		Emulator.tap(120, 200);
		Emulator.tap(120, 74);
		Emulator.waitForMode(Emulator.STATS);
		Vector items = (Vector) Emulator.field(Emulator.field(Globals.cursor, "statsMenu"), "items");
		String shown = "";
		for (int i = 0; i < items.size(); i++) {
			shown += Emulator.field(items.elementAt(i), "right") + " ";
		}
		assertEquals("9 5 3 1 2 1200 ", shown);
	}
}
