/*
 * Runs a screen through numbered modes. startOfflineGame and startOnlineGame pass 12 or 13 to
 * open, and update's branches for 11, 12 and 13 each do their load work and switch to mode 14,
 * where every update ticks the BubbleGame until it reports finished. paint draws a tiled loading
 * screen in the load-related modes and the game itself in mode 14. Queued message ids are shown by
 * update in mode 2 and removed by onCommand. saveGame and loadGame keep this screen's counters,
 * flags and queue, plus static totals of BubbleGame and GameScreen, as record 1 of the "game_play"
 * record store, and readState must read fields in exactly the order writeState writes them.
 */
package unnamed;

import com.peldetra.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GamePlay extends BaseScreen implements CommandListener
{
	// variables:
	private int turnCount = 0;
	/**
	 * Queue of message ids. The front entry is consumed by onCommand and shown by update.
	 */
	private IntArrayStore items = new IntArrayStore ((byte)1, (byte)2, 20);

	/**
	 * The length fixes how many booleans writeState and readState exchange, so it must be the same
	 * on both sides.
	 */
	private boolean[] flags = new boolean[50];

	public BubbleGame game = null;
	private int stepCount = 0;
	/**
	 * Holds -1 until loadGame reads a saved value.
	 */
	private long seed = -1;
	private boolean roundFinished = false;
	private int width;

	public GamePlay ()
	{
		super ();
		// width is still its default 0 here; paint sets it later from the screen rectangle.
		game = new BubbleGame (0, 0, width, 0, (byte)0, this, null);
	}

	public final void startOfflineGame ()
	{
		// cancelAction resets the mode to -1 before open, and 12 is the value update's new-game
		// branch tests.
		cancelAction ();
		open (12);
	}

	public final void startOnlineGame ()
	{
		cancelAction ();
		// 13 is the value update tests for the branch that clears saveData.flags and calls
		// game.startOnlineGame.
		open (13);
	}

	public final void cancelAction ()
	{
		super.setMode(-1);
	}

	public final void onCommand (Object src, int eventType)
	{
		// Event type 1 is the code update registers on the message screen's action. Each such
		// event drops the front queued message, and id 19 also stops the game; an empty queue is
		// ignored.
		if (eventType == 1) {
			if (items.size > 0) {
				short msgID = items.values()[0];
				items.removeAt (0);
				if (msgID == 19) {
					Application.stopGame();
				}
			}
		}
	}

	public final void update (long delta)
	{
		if (super.mode == 2) {
			// The message is only read here, not removed, so the same id stays at the front until
			// onCommand consumes it.
			if (super.needsRedraw == true && items.size > 0) {
				short msgId = items.values()[0];

				// create action screen:
				MenuForm activeScreen = new MenuForm (this, new TextBlock ());
				activeScreen.addAction (Resources.messageKey, 1);

				TextBlock tb = new TextBlock (msgId, Globals.assets.minigameBinPath, Globals.assets.minigamePngPath);
				activeScreen.addItem (new ScrollBar (tb, 0));

				activeScreen.hideOverlay ();
			}
		}
		else if (super.mode == 11) {
			// The loading text is painted before resumeGame runs in this same update call.
			Engine.begin ();
			Engine.show (Resources.loadingText);
			Engine.end ();

			game.resumeGame ();
			// Every load mode ends in mode 14, where the game is advanced each update.
			setMode (14);
		}
		// load start new game:
		else if (super.mode == 12) {
			Engine.begin ();
			Engine.show (Resources.loadingText);
			Engine.end ();

			// Unlike mode 13, this path disconnects the transport and leaves saveData.flags
			// untouched.
			game.reset ();
			game.resumeAvailable = true;
			Transport.disconnect ();
			GameScreen.resultShown = false;

			setMode (14);
		}
		// load restarted game:
		else if (super.mode == 13) {
			Engine.begin ();
			Engine.show (Resources.loadingText);
			Engine.end ();

			// Cleared before startOnlineGame, so that call sees -1.
			GameScreen.saveData.flags = -1;
			game.startOnlineGame ();
			GameScreen.resultShown = false;

			setMode (14);
		}
		// advance loading:
		else if (super.mode == 14) {
			// The screen's finished flag is only ever set here, never cleared.
			game.tick (delta);
			if (game.finished == true) {
				finished = true;
			}
		}
	}

	protected final void paint (Graphics g)
	{
		// Outside modes 3, 5, 7, 8, 9, 11, 12 and 13, only mode 14 draws anything (the game);
		// every other mode paints nothing and returns.
		if (super.mode != 7 && super.mode != 8 && super.mode != 9 && super.mode != 11
		&& super.mode != 12 && super.mode != 13
		&& super.mode != 3 && super.mode != 5) {
			if (super.mode != 10 && super.mode == 14) {
				game.draw (g);
			}
			return;
		}

		int progress = 0;
		// Refreshed on each paint and used by the top bar below.
		width = GameConfig.screenRect.width;

		// top bar:
		Globals.guiSprite.frame = 14;
		Globals.guiSprite.flip = 0;
		Globals.guiSprite.position.y = 0;
		int topWidth = Globals.guiSprite.getFrameRect (14).width;
		// topCount - 1 tiles go left to right, then one sits flush against the right edge. For
		// example, width 240 with 64-pixel tiles gives topCount 4: tiles at 0, 64 and 128, then
		// one at 176.
		int topCount = width / topWidth + 1;
		for (int i = 0; i < topCount - 1; ++ i) {
			Globals.guiSprite.position.x = 0 + topWidth * i;
			Globals.guiSprite.paint (g);
		}
		Globals.guiSprite.position.x = 0 + width - topWidth;
		Globals.guiSprite.paint (g);
		g.setColor (152469);
		int topHeight = Globals.guiSprite.getFrameRect (14).height;
		// Fills everything below the top bar before the bottom bar and caption are drawn over it.
		g.fillRect (0, topHeight + 0, width, GameConfig.screenRect.height - topHeight);

		// bottom bar:
		int bottomHeight = Globals.guiSprite.getFrameRect (19).height;
		int bottomWidth = Globals.guiSprite.getFrameRect (19).width;
		Globals.guiSprite.frame = 19;
		Globals.guiSprite.flip = 0;
		Globals.guiSprite.position.y = GameConfig.screenRect.height - bottomHeight;
		// Rounds up: 240 with 64-pixel tiles gives 4, so three tiles plus one flush at 176; an
		// exact multiple such as 256 also gives 4, the last landing at 192 with no overlap.
		int bottomCount = GameConfig.screenRect.width / bottomWidth;
		if (GameConfig.screenRect.width % bottomWidth != 0) {
			bottomCount ++;
		}
		for (int i = 0; i < bottomCount - 1; ++ i) {
			Globals.guiSprite.position.x = i * bottomWidth;
			Globals.guiSprite.paint (g);
		}
		Globals.guiSprite.position.x = GameConfig.screenRect.width - bottomWidth;
		Globals.guiSprite.paint (g);

		// caption box:
		TextBlock caption = Globals.createGameText (14);
		int edgeWidth = Globals.guiSprite.getFrameRect (27).width;
		int middleWidth = Globals.guiSprite.getFrameRect (28).width;
		int middleHeight = Globals.guiSprite.getFrameRect (28).height;
		// The box is the first caption line plus one edge frame on each side, centred horizontally
		// and vertically in the area above the bottom bar.
		int boxWidth = caption.getLineWidth (0) + (Globals.guiSprite.getFrameRect (27).width << 1);
		int middleCount = (boxWidth - (edgeWidth << 1)) / middleWidth + 1;
		int boxX = (GameConfig.screenRect.width - boxWidth) >> 1;
		int boxY = (GameConfig.screenRect.height - bottomHeight) >> 1;
		Globals.guiSprite.frame = 27;
		Globals.guiSprite.flip = 0;
		Globals.guiSprite.position.x = boxX;
		Globals.guiSprite.position.y = boxY;
		Globals.guiSprite.paint (g);
		Globals.guiSprite.frame = 28;
		Globals.guiSprite.position.x += edgeWidth;
		for (int i = 0; i < middleCount - 1; ++ i) {
			Globals.guiSprite.paint (g);
			Globals.guiSprite.position.x += middleWidth;
		}
		// The last middle tile sits flush against the right edge, so the run covers the box even
		// when its width is not a tile multiple.
		Globals.guiSprite.position.x = boxX + boxWidth - edgeWidth - middleWidth;
		Globals.guiSprite.paint (g);
		Globals.guiSprite.frame = 27;
		Globals.guiSprite.flip = 2;
		Globals.guiSprite.position.x = boxX + boxWidth - 1;
		Globals.guiSprite.paint (g);
		caption.drawLines (g, boxX + edgeWidth, boxY + ((middleHeight - caption.getLineY (0, 0)) >> 1), 0, 0, 1);

		// progress bar:
		g.setColor (15227656);
		// The 5-pixel bar is centred in the bottom bar: with height 320 and bottomHeight 25 it
		// starts at 320 - 5 - 10 = 305.
		g.fillRect (0, GameConfig.screenRect.height - 5 - ((bottomHeight - 5) >> 1), GameConfig.screenRect.width * progress / 100, 5);
	}

	// I/O
	public final void loadGame ()
	{
		RecordStore rs = null;
		ByteArrayInputStream bs = null;
		DataInputStream ds = null;

		try {
			// With false, a missing store throws RecordStoreNotFoundException, which is ignored,
			// so a first run leaves every field as it is.
			rs = RecordStore.openRecordStore ("game_play", false);
			byte[] data = rs.getRecord (1);
			bs = new ByteArrayInputStream (data);
			// Decoded with GameConfig.resKey; saveGame encodes through XorOutputStream with the
			// same key.
			ds = new DataInputStream (new DecryptInputStream (bs, GameConfig.resKey));
			readState (ds);
		}
		catch (RecordStoreNotFoundException ex) {
		}
		catch (OutOfMemoryError ex) {
			Globals.log ("GamePlay.load: can't load from RMS, out of memory ... " + ex + '.');
			ex.printStackTrace ();
		}
		catch (Exception ex) {
			Globals.log ("GamePlay.load: can't load from RMS ... " + ex + '.');
			ex.printStackTrace ();
		}
		finally {
			// Each close has its own try, so one failure does not skip the others.
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch (Exception ex) {
			}
			try {
				if (ds != null)
					ds.close ();
			}
			catch (Exception ex) {
			}
			try {
				if (bs != null)
					bs.close ();
			}
			catch (Exception ex) {
			}

			// invoke Garbage Collector:
			System.gc ();
		}
	}

	private void readState (DataInputStream ds) throws IOException
	{
		// Any non-negative version byte is read with the same layout; a negative one skips the
		// whole record and leaves state unchanged.
		int version = ds.readByte ();
		if (version >= 0) {
			game.resumeAvailable = ds.readBoolean ();
			game.active = ds.readBoolean ();

			BubbleGame.streak = ds.readInt ();
			BubbleGame.gamesPlayed = ds.readInt ();
			GameScreen.tieCount = ds.readInt ();
			GameScreen.bestScore = ds.readInt ();
			BubbleGame.cancelCount = ds.readInt ();
			GameScreen.winCount = ds.readInt ();
			GameScreen.lossCount = ds.readInt ();
			stepCount = ds.readInt ();
			roundFinished = ds.readBoolean ();
			seed = ds.readLong ();

			// A byte index suffices while flags has fewer than 128 entries.
			for (byte i = 0; i < flags.length; ++ i) {
				flags[i] = ds.readBoolean ();
			}

			// read items:
			int size;

			// Cleared first, so loaded ids replace the current queue; each is stored at
			// items.counter, which advances per entry.
			items.clear ();
			size = ds.readInt ();

			for (int i = 0; i < size; ++ i) {
				short v = ds.readShort ();
				items.put (items.counter ++, v);
			}

			// logic game read:
			for (int i = 0; i < BubbleGame.hintsShown.length; ++ i)
				BubbleGame.hintsShown[i] = ds.readBoolean ();
		}
	}

	public final void advance ()
	{
		stepCount ++;
	}

	public final void saveGame ()
	{
		// State is built in memory first, so the record store is opened only after writeState
		// finishes.
		ByteArrayOutputStream	bs = new ByteArrayOutputStream ();
		DataOutputStream	ds = new DataOutputStream (new XorOutputStream (bs, GameConfig.resKey));
		RecordStore rs = null;

		try {
			writeState (ds);
			byte[] data = bs.toByteArray ();
			rs = RecordStore.openRecordStore ("game_play", true);
			try {
				// setRecord fails when record 1 does not exist yet, as in a new store. addRecord
				// then adds it, and MIDP gives a store's first record id 1, the id loadGame reads.
				rs.setRecord (1, data, 0, data.length);
			}
			catch (Exception ex) {
				try {
					rs.addRecord (data, 0, data.length);
				}
				catch (Exception ex2) {
					ex2.printStackTrace ();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace ();
		}
		catch (OutOfMemoryError ex) {
			ex.printStackTrace ();
		}
		finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			}
			catch (Exception ex) {
			}
			try {
				ds.close ();
			}
			catch (Exception ex) {
			}
			try {
				bs.close ();
			}
			catch (Exception ex) {
			}

			// invoke Garbage Collector:
			System.gc ();
		}
	}

	private void writeState (DataOutputStream ds) throws IOException
	{
		// write version number:
		ds.writeByte (0);

		// Everything after the version byte must match readState's order and types; a change here
		// needs the same change there.
		ds.writeBoolean (game.resumeAvailable);
		ds.writeBoolean (game.active);

		ds.writeInt (BubbleGame.streak);
		ds.writeInt (BubbleGame.gamesPlayed);
		ds.writeInt (GameScreen.tieCount);
		ds.writeInt (GameScreen.bestScore);
		ds.writeInt (BubbleGame.cancelCount);
		ds.writeInt (GameScreen.winCount);
		ds.writeInt (GameScreen.lossCount);
		ds.writeInt (stepCount);
		ds.writeBoolean (roundFinished);
		ds.writeLong (seed);

		for (int i = 0; i < flags.length; ++ i) {
			ds.writeBoolean (flags[i]);
		}

		// write items:
		ds.writeInt (items.size);
		// The count goes first so readState knows how many shorts follow; an empty queue writes
		// just a 0.
		for (int index = 0; index < items.size; ++ index) {
			ds.writeShort (items.values()[index]);
		}

		// logic game write:
		for (int i = 0; i < BubbleGame.hintsShown.length; ++ i)
			ds.writeBoolean (BubbleGame.hintsShown[i]);
	}
}
