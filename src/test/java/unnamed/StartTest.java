package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.peldetra.Application;

/** Keys only, as force_keyboard=1 makes it: set once loadConfig has run, before the menus are built. */
public class StartTest {

	@Test
	public void reachesTheMainMenuByKeysRunsOnAfterAPauseOpensMoreAndExits() throws Exception {
		Emulator.start();
		Emulator.waitFor("the config", new Emulator.Condition() {
			public boolean holds() { return Globals.constants != null; }
		});
		GameConfig.touchEnabled = false;
		// a list the file does not name is null, as an empty one is
		assertNull(ConfigFile.load("res.ini", '=').getParamArray("sounds_alt"));
		// sound and music on, as a saved earlier answer leaves them
		GameConfig.soundOn = GameConfig.musicOn = true;
		Emulator.waitForMode(Emulator.TITLE);
		Emulator.pause(300);
		Emulator.key(Emulator.FIRE);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		assertFalse(GameConfig.soundOn || GameConfig.musicOn);
		// as MicroEmulator's window minimised and restored does
		MIDletAccess access = MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
		access.pauseApp();
		assertTrue(Application.paused);
		access.startApp();
		Emulator.pause(500);
		assertFalse(Application.paused);
		// play online, play vs phone, profile, website, More
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SOFT_LEFT);
		Emulator.waitForMode(Emulator.MORE);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.waitForMode(Emulator.MAIN_MENU);
		Emulator.key(Emulator.SOFT_RIGHT);
		Emulator.pause(500);
		assertTrue("exit asks first", Application.active);
		Emulator.key(Emulator.FIRE);
		Emulator.waitFor("the MIDlet to end", new Emulator.Condition() {
			public boolean holds() { return MIDletBridge.getCurrentMIDlet() != Globals.app; }
		});
	}

	@Test
	public void aModeSwitchWaitsForTheNextTickAndRedrawsOnce() {
		final StringBuffer log = new StringBuffer();
		BaseScreen screen = new BaseScreen() {
			protected void update(long time) { log.append(mode).append(needsRedraw ? "! " : " "); }
			protected void paint(javax.microedition.lcdui.Graphics g) {}
		};
		screen.setMode(3);
		assertEquals(0, screen.mode);
		screen.tick(1);
		screen.tick(1);
		assertEquals("3! 3 ", log.toString());
		assertEquals(0, screen.previousMode);
	}
}
