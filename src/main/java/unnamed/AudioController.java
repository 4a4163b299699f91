package unnamed;

import com.peldetra.Application;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the sounds of res.ini "sounds" (files under res/, XOR-stored like every resource). Looped
 * sounds are music and play only while musicOn is on; the others are effects and play only
 * while soundOn is on. One sound plays at a time. A player that fails is skipped.
 */
public final class AudioController implements Runnable {

	/** True once the players are prepared. */
	public static boolean prepared = false;
	/** False while a play waits for step() (useThread -1: GameLoop runs it). */
	public static boolean idle = true;

	private static Player[] players = null;
	private static int first = 0;
	private static int current = -1;
	private static boolean manyPlayers = false;
	private static int threadPriority = -1;
	private static boolean resetPos = true;
	private static boolean stopEnabled = false;
	private static int volume = 100;
	private static int pendingId = -1;
	private static int pendingLoops = 1;

	/**
	 * Prepares the players for sounds first .. first+count-1. useManyPlayers keeps one player per
	 * sound, created here; otherwise a player is created for each play. useThread is -1 (GameLoop
	 * starts the sound) or the priority of a thread that does. useResetPos rewinds a kept player,
	 * enableStop stops it instead of closing it.
	 */
	public static void prepare(int first, int count, boolean useManyPlayers, int useThread, boolean useResetPos, boolean enableStop) {
		stop();
		AudioController.first = first;
		manyPlayers = useManyPlayers;
		threadPriority = useThread;
		resetPos = useResetPos;
		stopEnabled = enableStop;
		players = new Player[count];
		for (int i = 0; manyPlayers && i < count; i++) {
			players[i] = create(i);
		}
		prepared = true;
	}

	private static Player create(int index) {
		try {
			Player player = Manager.createPlayer(Application.openResource(GameConfig.soundFiles[first + index]), "audio/x-wav");
			player.prefetch();
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	/** loops -1 repeats until stop. */
	public static void play(int soundId, int loops) {
		if (players == null || soundId < first || soundId >= first + players.length
				|| !(loops == -1 ? GameConfig.musicOn : GameConfig.soundOn)) {
			return;
		}
		pendingId = soundId - first;
		pendingLoops = loops;
		if (threadPriority == -1) {
			idle = false;
		} else {
			Thread thread = new Thread(new AudioController());
			thread.setPriority(threadPriority);
			thread.start();
		}
	}

	public final void run() {
		step();
	}

	public static synchronized void step() {
		idle = true;
		int index = pendingId;
		if (index == -1) {
			return;
		}
		pendingId = -1;
		halt();
		try {
			if (players[index] == null) {
				players[index] = create(index);
			}
			Player player = players[index];
			current = index;
			if (resetPos) {
				player.setMediaTime(0L);
			}
			player.setLoopCount(pendingLoops);
			setVolume(volume);
			player.start();
		} catch (Exception e) {
			current = -1;
		}
	}

	public static synchronized void stop() {
		pendingId = -1;
		halt();
	}

	private static void halt() {
		if (current == -1) {
			return;
		}
		try {
			if (stopEnabled && manyPlayers) {
				players[current].stop();
			} else {
				players[current].close();
				players[current] = null;
			}
		} catch (Exception e) {
			players[current] = null;
		}
		current = -1;
	}

	public static void setVolume(int level) {
		volume = level;
		try {
			((VolumeControl) players[current].getControl("VolumeControl")).setLevel(level);
		} catch (Exception e) {
			// no player or no volume control
		}
	}
}
