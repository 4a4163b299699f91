package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen run by mode. setMode takes effect at the start of the next tick, so a new mode's first
 * update (the one with needsRedraw set) runs before its first paint.
 */
public abstract class BaseScreen {

	public int mode = 0;
	public int previousMode = 0;
	public boolean needsRedraw = false;
	public boolean finished = false;

	private int nextMode = 0;
	private boolean switching = false;

	public final void setMode(int mode) {
		nextMode = mode;
		switching = true;
	}

	public final void open(int mode) {
		finished = false;
		setMode(mode);
	}

	public final void tick(long time) {
		if (switching) {
			switching = false;
			previousMode = mode;
			mode = nextMode;
			needsRedraw = true;
		}
		update(time);
		needsRedraw = false;
	}

	public final void draw(Graphics g) {
		paint(g);
	}

	protected abstract void update(long time);

	protected abstract void paint(Graphics g);
}
