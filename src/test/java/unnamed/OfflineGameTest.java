package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.peldetra.Application;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game against the phone, started from the main menu. Each test waits for the player's turn,
 * stops the game loop and then runs the program's own frames (AppScreen.tick + draw) itself.
 */
public class OfflineGameTest {

	private static Image screen;
	private static Graphics g;

	@BeforeClass
	public static void startMidlet() {
		Emulator.startToMainMenu();
		// Hints shown once are not under test here; they would hold back input.
		for (int i = 0; i < BubbleGame.hintsShown.length; i++) {
			BubbleGame.hintsShown[i] = true;
		}
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
	}

	/** Starts a game from the menu if none runs, waits for the player's turn, stops the loop. */
	@Before
	public void playersTurn() {
		if (Globals.appScreen.mode != Emulator.PAUSE) {
			Emulator.tap(120, game().resumeAvailable ? 102 : 116);
		}
		Emulator.waitFor("the player's turn", new Emulator.Condition() {
			public boolean holds() { return game().mode == GameScreen.statePlayerAim; }
		});
		Application.paused = true;
		Emulator.pause(300);
	}

	@After
	public void runLoop() {
		Application.paused = false;
	}

	static BubbleGame game() {
		return Globals.gamePlay.game;
	}

	static BallBoard board() throws Exception {
		Field f = BubbleGame.class.getDeclaredField("playerBoard");
		f.setAccessible(true);
		return (BallBoard) f.get(game());
	}

	/** Runs frames the way GameCanvas.paint does, until the game is in the given state. */
	static String framesUntil(int state) {
		StringBuffer modes = new StringBuffer();
		int last = game().mode;
		for (int i = 0; i < 3000; i++) {
			frame();
			if (game().mode != last) {
				last = game().mode;
				modes.append(last).append(' ');
			}
			if (last == state) {
				return modes.toString();
			}
		}
		throw new AssertionError("state " + state + " not reached: " + modes);
	}

	static void frame() {
		Engine.now += 33;
		Globals.appScreen.tick(33);
		Globals.appScreen.draw(g);
	}

	static void fire() {
		Globals.gameCanvas.keyPressed(Emulator.FIRE);
		Globals.appScreen.tick(33);
		Globals.gameCanvas.keyReleased(Emulator.FIRE);
	}

	@Test
	public void aGroupOfThreePoppedByAShotScoresAndEmptiesThoseCells() throws Exception {
		BallBoard b = board();
		b.clear();
		// The shot straight up sticks at (4,1), next to two balls of its colour; (5,1) of
		// another colour hangs from them only and falls once they pop.
		b.balls[4][0] = b.balls[5][0] = 1;
		b.balls[5][1] = 2;
		b.nextBall = 1;
		b.aimAngle = 90;
		b.shotsUntilNewRow = 5;
		int score = b.score;
		fire();
		framesUntil(GameScreen.stateWaitEndTurnReply);
		assertEquals(score + 40, b.score);
		assertEquals(0, b.balls[4][0] + b.balls[5][0] + b.balls[4][1] + b.balls[5][1]);
	}

	@Test
	public void thePhonesTurnEndsBackAtTheNextTurnWithTheBoardChanged() throws Exception {
		BallBoard b = board();
		b.clear();
		b.balls[0][0] = 2;
		b.shotsUntilNewRow = 5;
		game().localTurn = false;
		game().setMode(GameScreen.stateNextTurn);
		String modes = framesUntil(GameScreen.stateReplayMoves);
		modes += framesUntil(GameScreen.stateNextTurn);
		assertEquals(GameScreen.stateNextTurn + " " + GameScreen.statePhoneThink + " " + GameScreen.statePhoneShot + " "
				+ GameScreen.stateReplayMoves + " " + GameScreen.stateNextTurn + " ", modes);
		int balls = 0;
		for (int col = 0; col < 9; col++) {
			for (int row = 0; row < 10; row++) {
				balls += b.balls[col][row] != 0 ? 1 : 0;
			}
		}
		assertEquals(2, balls);
	}

	@Test
	public void aBoardThatCannotTakeANewRowEndsTheGame() throws Exception {
		BallBoard b = board();
		b.clear();
		for (int row = 0; row < 10; row++) {
			b.balls[0][row] = (byte) (2 + row % 2);
		}
		b.nextBall = 1;
		b.aimAngle = 90;
		// The shot counter is spent: the shot brings the new row, which no longer fits.
		b.shotsUntilNewRow = 0;
		// A tap on the launcher shoots.
		Globals.gameCanvas.pointerPressed(120, 255);
		Globals.gameCanvas.pointerReleased(120, 255);
		framesUntil(GameScreen.stateGameOver);
		assertTrue(b.completed);
		assertFalse("Continue is no longer offered", game().resumeAvailable);
		fire();
		for (int i = 0; i < 10 && Globals.appScreen.mode != Emulator.MAIN_MENU; i++) {
			frame();
		}
		assertEquals(Emulator.MAIN_MENU, Globals.appScreen.mode);
	}

	@Test
	public void theTurnMeterIsFullAtTheTurnsStartAndEmptyWhileThePhonePlays() throws Exception {
		// The turn's tick sets a new deadline, a full turn on the first level.
		board().setEndTime(-1);
		frame();
		assertTrue(meterDrawn());
		board().setEndTime(Engine.now);
		framesUntil(GameScreen.statePhoneThink);
		assertFalse(meterDrawn());
	}

	/** Whether the meter's green is in the score bar at the top. */
	private static boolean meterDrawn() {
		int[] rgb = new int[240 * 30];
		screen.getRGB(rgb, 0, 240, 0, 0, 240, 30);
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) == 0x39D700) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void theTurnTimerRunningOutGivesTheTurnToThePhone() throws Exception {
		// The loop sets Engine.now from the clock every frame.
		board().setEndTime(System.currentTimeMillis() + 500);
		Application.paused = false;
		Emulator.waitFor("the phone's turn", new Emulator.Condition() {
			public boolean holds() { return game().mode == GameScreen.statePhoneThink; }
		});
	}

	@Test(timeout = 5000)
	public void aTruncatedRecordEndsWithEOFException() throws Exception {
		// key, flags, min, max, step, mode, then 8 bytes of image data announced but 2 present
		byte[] data = new byte[4 + 1 + 16 + 4 + 2];
		data[24] = 8;
		try {
			new DataRecord().readFrom(new DataInputStream(new ByteArrayInputStream(data)));
			fail();
		} catch (EOFException expected) {
		}
	}
}
