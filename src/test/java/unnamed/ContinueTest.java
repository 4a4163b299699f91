/*
 * Checks that a game left through the cancel dialog and continued from the main menu comes back
 * with the same board, both scores, next ball and turn value. Known values are planted while the
 * loop is paused, then cleared in memory, so only the saved state can restore them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldetra.Application;

import org.junit.Test;

public class ContinueTest {

	@Test
	public void aGameLeftMidWayAndContinuedHasTheSameBoardScoresNextBallAndTurn() throws Exception {
		Emulator.startToMainMenu();
		for (int i = 0; i < BubbleGame.hintsShown.length; i++) {
			BubbleGame.hintsShown[i] = true;
		}
		Emulator.tap(120, 116);
		final BubbleGame game = OfflineGameTest.game();
		Emulator.waitFor("the player's turn", new Emulator.Condition() {
			public boolean holds() { return game.mode == GameScreen.statePlayerAim; }
		});
		// Pausing the loop keeps frames from changing the board between the planted writes and the
		// snapshot below.
		Application.paused = true;
		Emulator.pause(300);
		BallBoard b = OfflineGameTest.board();
		b.balls[3][4] = 19;
		b.score = 120;
		b.rightScore = 70;
		b.nextBall = 4;
		byte[][] balls = new byte[9][];
		for (int col = 0; col < 9; col++) {
			// Each column is cloned, so clearing the board later leaves the expected columns
			// intact.
			balls[col] = (byte[]) b.balls[col].clone();
		}
		int step = GameScreen.saveData.turnPlayerId;
		Application.paused = false;
		// Cancel by a tap in the bottom-right corner asks; OK saves and leaves.
		Emulator.tap(232, 312);
		Emulator.tap(70, 168);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		assertTrue(game.resumeAvailable);

		// A restart starts with these in memory and reads the stats record (GamePlay.loadGame).
		game.resumeAvailable = false;
		BubbleGame.hintsShown[0] = false;
		// Wiping these means the asserts below pass only if the save brought them back.
		b.clear();
		b.score = b.rightScore = b.nextBall = 0;
		GameScreen.saveData.turnPlayerId = -1;
		Globals.gamePlay.loadGame();
		assertTrue(game.resumeAvailable);
		assertTrue("a hint shown once stays shown", BubbleGame.hintsShown[0]);

		// The main menu now lists play online, play vs phone, Continue, ...
		Emulator.tap(120, 130);
		Emulator.waitForMode(Emulator.PAUSE);
		Emulator.pause(300);
		assertEquals(GameScreen.statePlayerAim, game.mode);
		assertArrayEquals(balls, b.balls);
		assertEquals(120, b.score);
		assertEquals(70, b.rightScore);
		assertEquals(4, b.nextBall);
		assertEquals(step, GameScreen.saveData.turnPlayerId);
	}
}
