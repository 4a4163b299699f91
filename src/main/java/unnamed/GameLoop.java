/*
 * Runs the frame loop on its own thread until Application.active turns false, then destroys the
 * application. Each pass waits out any pause, stamps the start time into the canvas and
 * Engine.now, paints synchronously, steps audio, and sleeps so that a frame takes at least
 * GameCanvas.frameDelay.
 */
package unnamed;

import com.peldetra.Application;

public final class GameLoop implements Runnable {

	private final Application application;

	// -----------------------------------------------------------------------

	public GameLoop(final Application application) {
		this.application = application;
	}

	// -----------------------------------------------------------------------

	public final void run() {
		while (Application.active) {
			// Polls every 100 ms while paused, so the loop resumes within one poll of paused
			// clearing.
			while (Application.paused) {
				Thread.yield();

				try {
					Thread.sleep(100L);
				} catch (InterruptedException _e) {}
			}

			Globals.gameCanvas.startTime = System.currentTimeMillis();
			Engine.now                   = Globals.gameCanvas.startTime;

			Globals.gameCanvas.repaint();
			Globals.gameCanvas.serviceRepaints();

			if (!AudioController.idle) {
				AudioController.step();
			}

			Globals.gameCanvas.prevTime  = System.currentTimeMillis();
			Globals.gameCanvas.deltaTime = Globals.gameCanvas.prevTime - Globals.gameCanvas.startTime;
			Globals.gameCanvas.deltaTime = (Globals.gameCanvas.deltaTime > 0L)
					? Globals.gameCanvas.deltaTime : 1L;

			// A very long frame: pause and resume the application.
			if (GameConfig.testJvmFreeze && Globals.gameCanvas.deltaTime > 3000L) {
				Application.pauseGame();
				Application.resumeGame();
			}

			if (Globals.gameCanvas.deltaTime < GameCanvas.frameDelay) {
				// Frame completed faster than target — sleep the remainder.
				try {
					Thread.sleep(GameCanvas.frameDelay - Globals.gameCanvas.deltaTime);
				} catch (InterruptedException _e) {
					_e.printStackTrace();
				}
				// The stored delta is not the measured time: with frameDelay 50, a 20 ms frame
				// sleeps 30 and stores 50, while a 70 ms frame sleeps 10 and stores 60.
				Globals.gameCanvas.deltaTime = GameCanvas.frameDelay;
			} else {
				// Frame overran target — sleep only briefly.
				try {
					Thread.sleep(10L);
				} catch (InterruptedException _e) {
					_e.printStackTrace();
				}
				Globals.gameCanvas.deltaTime = GameCanvas.frameDelay + 10L;
			}
		}

		application.destroyApp(false);
	}
}
