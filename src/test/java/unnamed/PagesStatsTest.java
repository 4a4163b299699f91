/*
 * Checks that counters saved by GamePlay.saveGame are loaded at a restart and shown in order on
 * the stats page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class PagesStatsTest {

	@Test
	public void statsShowTheCountersGamePlaySavedAfterANewStart() throws Exception {
		Emulator.startToMainMenu();
		BubbleGame.gamesPlayed = 9;
		GameScreen.winCount = 5;
		GameScreen.lossCount = 3;
		GameScreen.tieCount = 1;
		BubbleGame.cancelCount = 2;
		GameScreen.bestScore = 1200;
		Globals.gamePlay.saveGame();
		// Zeroing the counters in memory means the shown values can only have come from the saved
		// record.
		BubbleGame.gamesPlayed = GameScreen.winCount = GameScreen.lossCount = GameScreen.tieCount = 0;
		BubbleGame.cancelCount = GameScreen.bestScore = 0;
		Emulator.restartToMainMenu();
		Emulator.tap(120, 200);
		Emulator.tap(120, 74);
		Emulator.waitForMode(Emulator.STATS);
		Vector items = (Vector) Emulator.field(Emulator.field(Globals.appScreen, "statsMenu"), "items");
		String shown = "";
		for (int i = 0; i < items.size(); i++) {
			shown += Emulator.field(items.elementAt(i), "right") + " ";
		}
		// The expected string lists the saved values in item order, each followed by a space.
		assertEquals("9 5 3 1 2 1200 ", shown);
	}
}
