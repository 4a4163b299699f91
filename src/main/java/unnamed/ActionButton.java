/*
 * A focusable button drawn as a rounded box with a text label that fires its actionId a short time
 * after being pressed. A tap inside it, or the start or down key, sets pressed. tick, called with
 * each frame delta, adds time until more than 150 ms have passed, then clears the press and calls
 * the listener. While pressed, paintBody adds a border one pixel outside the box, so the press
 * stays visible until the command fires.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ActionButton extends Widget {

	public TextBlock       label      = null;

	private int            actionId   = 0;
	private boolean        pressed    = false;
	private long           holdTime   = 0L;
	private int            style      = 1;
	
	// -----------------------------------------------------------------------

	public ActionButton(final TextBlock label, final int x, final int y, final TextBlock softKeyLabel, final int actionId) {
		super(softKeyLabel);

		this.label    = label;
		this.actionId = actionId;
		style = 1;

		// Tall enough for the first text line and for the top and bottom corners; width stays 0
		// until setWidth is called.
		bounds.height = Math.max(label.getLineY(0, 0), Painter.getCornerSize() << 1);
		bounds.width  = 0;
		bounds.x = x;
		bounds.y = y;

		focusable = true;
	}

	public final void setWidth(int width) {
		bounds.width = width;
		// Lays the label out to the box width minus one corner size on each side, matching the
		// inset used when drawing it.
		label.layout(width - (Painter.getCornerSize() << 1));
	}

	public final void tick(CommandListener listener, long delta) {
		if (!pressed) {
			return;
		}

		holdTime += delta;

		if (holdTime > 150L) {
			pressed  = false;
			holdTime = 0L;
			listener.onCommand(this, actionId);
		}
	}

	public final void onPress(CommandListener listener, int hostX, int hostY) {
		if (hitTest(InputState.tapTracker, hostX, hostY)) {
			if (!pressed) {
				pressed = true;
			}
			InputState.tapTracker.consume();
		}
	}

	public final void handleKeys(CommandListener listener) {
		if (InputState.keyStart || InputState.keyDown) {
			pressed = true;
			InputState.resetKeys();
		}
	}

	protected final void paintBody(Graphics g, int parentX, int parentY) {
		final int x       = bounds.x + parentX;
		final int y       = bounds.y + parentY;
		final int offsetY = ((bounds.height - label.getHeight()) >> 1);
		
		Painter.drawBox(g, x, y, bounds.width, bounds.height);
		
		label.draw(g, x + Painter.getCornerSize(), y + offsetY, style);

		if (pressed) {
			BorderDrawer.drawBorder(g, 0, bounds.x + parentX - 1, bounds.y + parentY - 1, bounds.width + 2, bounds.height + 2);
		}
	}

	final void paintFrame(Graphics g, int parentX, int parentY) {
		BorderDrawer.drawBorder(g, 0, bounds.x + parentX, bounds.y + parentY, bounds.width, bounds.height);
	}

}
