package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame bank (.bin) with its image atlas (.png). The bank, big-endian: u16 images, each
 * {s16 x, y, w, h, offX, offY} (x, y, w, h: the region in the atlas); u16 entries, each
 * {u8 steps, each {u16 image, u16 ms}}. frame picks the entry, and its steps loop. flip 2
 * mirrors: a mirrored image drawn at x covers x-w+1 .. x.
 */
public final class Sprite {

	public int frame = 0;
	public int flip = 0;
	public Point position = new Point();

	private Image atlas;
	private short[] images;   // 6 per image
	private int[][] entries;  // per entry: image, ms, image, ms ...
	private int shown = 0;
	private int step = 0;
	private long time = 0L;
	private boolean done = false;

	public Sprite(String binPath, String pngPath) {
		atlas = (Image) Engine.getResource(pngPath);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) Engine.getResource(binPath)));
			images = new short[in.readUnsignedShort() * 6];
			for (int i = 0; i < images.length; i++) {
				images[i] = in.readShort();
			}
			entries = new int[in.readUnsignedShort()][];
			for (int i = 0; i < entries.length; i++) {
				int[] entry = entries[i] = new int[in.readUnsignedByte() * 2];
				for (int j = 0; j < entry.length; j++) {
					entry[j] = in.readUnsignedShort();
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(binPath);
		}
	}

	private Sprite(Sprite bank) {
		atlas = bank.atlas;
		images = bank.images;
		entries = bank.entries;
		frame = shown = bank.frame;
		flip = bank.flip;
		position.set(bank.position);
	}

	/** Shares the bank and atlas; frame, flip, position and animation time are its own. */
	public final Sprite copy() {
		return new Sprite(this);
	}

	public final void setFrame(int frame) {
		this.frame = frame;
		reset();
	}

	public final void reset() {
		shown = frame;
		step = 0;
		time = 0L;
		done = false;
	}

	// frame may be set directly: a new entry starts from its first step
	private void sync() {
		if (shown != frame) {
			reset();
		}
	}

	public final void update(long ms) {
		sync();
		int[] entry = entries[frame];
		time += ms;
		while (entry.length > 0 && entry[step * 2 + 1] > 0 && time >= entry[step * 2 + 1]) {
			time -= entry[step * 2 + 1];
			if (++step * 2 >= entry.length) {
				step = 0;
				done = true;
			}
		}
	}

	/** True once the current entry has played its last step. */
	public final boolean isFinished() {
		sync();
		return done;
	}

	public final Rect getFrameRect(int frame) {
		int i = entries[frame][0] * 6;
		return new Rect(0, 0, images[i + 2], images[i + 3]);
	}

	public final void paint(Graphics g) {
		sync();
		int[] entry = entries[frame];
		if (entry.length == 0) {
			return;
		}
		int i = entry[step * 2] * 6;
		int x = (flip == 2) ? position.x - images[i + 4] - images[i + 2] + 1 : position.x + images[i + 4];
		GameCanvas.drawImageRegion(g, atlas, images[i], images[i + 1], images[i + 2], images[i + 3], flip, x, position.y + images[i + 5], 0);
	}
}
