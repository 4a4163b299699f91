package unnamed;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM (one MIDlet a test class:
 * surefire forks a JVM for each), and drives it through the canvas's key and pointer callbacks.
 */
final class Emulator {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** AppScreen's modes: the title screen, the main menu, the pages, a game running (PAUSE). */
	static final int TITLE = 6, MAIN_MENU = 7, OPTIONS = 8, STATS = 9, MORE = 10, SOCIAL = 11, PLAYER = 12,
			ABOUT = 13, CREDITS = 14, PAUSE = 15, ERROR = 16, SHOP = 17;

	interface Condition {
		boolean holds();
	}

	/** Starts the MIDlet and answers the title screen and the sound question (sound off). */
	static void startToMainMenu() {
		start();
		answerTitleAndSoundQuestion();
	}

	/** A new start in this JVM (the RMS stays): the mode machine begins again, as Application starts it. */
	static void restartToMainMenu() {
		InputState.resetKeys();
		Globals.appScreen = new AppScreen();
		answerTitleAndSoundQuestion();
	}

	private static void answerTitleAndSoundQuestion() {
		waitForMode(TITLE);
		pause(500);
		key(FIRE);
		pause(300);
		key(SOFT_RIGHT);
		waitForMode(MAIN_MENU);
		pause(300);
	}

	/** A private field's value, for reading what a form shows. */
	static Object field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void start() {
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
						"com.peldetra.Application"});
			}
		}).start();
		waitFor("the canvas", new Condition() {
			public boolean holds() { return Globals.gameCanvas != null && Globals.gameCanvas.isShown(); }
		});
	}

	static void key(int code) {
		Globals.gameCanvas.keyPressed(code);
		pause(120);
		Globals.gameCanvas.keyReleased(code);
		pause(150);
	}

	static void tap(int x, int y) {
		Globals.gameCanvas.pointerPressed(x, y);
		pause(100);
		Globals.gameCanvas.pointerReleased(x, y);
		pause(250);
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			pause(50);
		}
	}

	static void waitForMode(final int mode) {
		waitFor("mode " + mode, new Condition() {
			public boolean holds() { return Globals.appScreen.mode == mode; }
		});
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
