/*
 * Drives the started emulator by taps alone, from the title screen through the sound question to
 * the More screen. It then hides and shows the game canvas, checking Application.paused,
 * InputState keys and AudioController.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.peldetra.Application;

public class StartTouchTest {

	@Test
	public void reachesTheMainMenuAndOpensMoreByTouchAndPausesTheMusic() {
		Emulator.start();
		Emulator.waitForMode(Emulator.TITLE);
		Emulator.pause(500);
		// the title tap lands where the question's OK button comes: it must not answer it
		Emulator.tap(70, 169);
		Emulator.pause(500);
		assertEquals(Emulator.MAIN_MENU, Globals.appScreen.mode);
		assertFalse(GameConfig.soundOn || GameConfig.musicOn);
		// The same spot, tapped again with the question showing, answers it and turns both sound
		// and music on.
		Emulator.tap(70, 169);
		Emulator.pause(500);
		assertTrue(GameConfig.soundOn && GameConfig.musicOn);
		// More is the last entry
		Emulator.tap(120, 200);
		Emulator.waitForMode(Emulator.MORE);

		// A key pressed just before hideNotify must not stay set while paused.
		Globals.gameCanvas.keyPressed(Emulator.DOWN);
		Globals.gameCanvas.hideNotify();
		Emulator.pause(300);
		assertTrue(Application.paused);
		assertFalse(InputState.keyAny || InputState.keyNext);
		Globals.gameCanvas.showNotify();
		assertFalse(Application.paused);
		assertFalse("the menu music is asked for again", AudioController.idle);
	}
}
