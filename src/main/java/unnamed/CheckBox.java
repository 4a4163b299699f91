/*
 * A focusable box with a text label and a tick image that flips its checked state at once on a tap
 * or on the start or down key, then tells the listener with its actionId. There is no hold delay,
 * so the listener already sees the flipped value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CheckBox extends Widget {

	private TextBlock label   = null;
	public boolean    checked = false;
	private int       actionId  = -1;

	// -----------------------------------------------------------------------

	public CheckBox(final TextBlock label, boolean checked, final TextBlock softKeyLabel, int actionId) {
		super(softKeyLabel);

		this.label    = label;
		this.checked  = checked;
		this.actionId = actionId;

		// Height is two corner sizes; the width comes only from setWidth.
		bounds.height = Painter.getCornerSize() << 1;

		focusable = true;
	}

	public final void setWidth(int width) {
		bounds.width = width;
	}

	public final void onPress(CommandListener listener, int hostX, int hostY) {
		if (hitTest(InputState.tapTracker, hostX, hostY)) {
			checked = !checked;
			listener.onCommand(this, actionId);
			InputState.tapTracker.consume();
		}
	}

	public final void handleKeys(CommandListener listener) {
		if (InputState.keyStart || InputState.keyDown) {
			checked = !checked;
			listener.onCommand(this, actionId);
			InputState.resetKeys();
		}
	}

	protected final void paintBody(Graphics g, int parentX, int parentY) {
		final int x = bounds.x + parentX;
		final int y = bounds.y + parentY;

		Painter.drawBox(g, x, y, bounds.width, bounds.height);

		// Centres the text vertically, taking getLineY(0, 0) as the text height.
		label.drawLines(g, x + Painter.getCornerSize(), y + ((bounds.height - label.getLineY(0, 0)) >> 1), 0, 0, 1);

		Globals.guiSprite.flip = 0;

		if (checked) {
			// Frame 41 is drawn when checked and 40 when not, placed two corner sizes in from the
			// right edge at half the box height.
			Globals.guiSprite.frame = 41;
		} else {
			Globals.guiSprite.frame = 40;
		}

		Globals.guiSprite.position.x = x + bounds.width - (Painter.getCornerSize() << 1);
		Globals.guiSprite.position.y = y + (bounds.height >> 1);
		Globals.guiSprite.paint(g);
	}

	final void paintFrame(Graphics g, int parentX, int parentY) {
		BorderDrawer.drawBorder(g, 0, bounds.x + parentX, bounds.y + parentY, bounds.width, bounds.height);
	}

}
