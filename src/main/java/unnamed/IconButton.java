/*
 * A focusable button sized to its first text line between two caps and drawn from shared sprite
 * tiles. A tap, or the start or down key, sets pressed and restarts holdTime. tick adds each frame
 * delta, and once more than 150 ms have passed it clears pressed and calls the listener once.
 * While pressed, the cap and middle frames are swapped for their pressed versions.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconButton extends Widget {

	// --- Static shared image ---
	private static Rect    iconImage = null;

	// --- Fields ---
	private TextBlock      label     = null;
	private int            actionId  = 0;

	private boolean        pressed   = false;
	private long           holdTime  = 0L;
	// -----------------------------------------------------------------------

	public IconButton(final TextBlock label, final TextBlock softKeyLabel, final int actionId) {
		super(softKeyLabel);

		this.label    = label;
		this.actionId = actionId;

		if (iconImage == null) {
			iconImage = Globals.guiSprite.getFrameRect(30);
		}

		bounds.height = iconImage.height;
		// Width is the first line's width plus one cap width on each side; setWidth does nothing,
		// so this stays fixed.
		bounds.width  = label.getLineWidth(0) + (iconImage.width << 1);
		focusable       = true;
	}

	public final void setWidth(int width) {}

	public final void tick(CommandListener listener, long delta) {
		if (!pressed) {
			return;
		}

		holdTime += delta;

		// holdTime is not cleared on firing. onPress and handleKeys clear it when a new press
		// starts.
		if (holdTime > 150L) {
			pressed  = false;
			listener.onCommand(this, actionId);
		}
	}

	public final void onPress(CommandListener listener, int x, int y) {
		if (hitTest(InputState.tapTracker, x, y)) {
			// A second tap while already pressed does not restart the hold.
			if (!pressed) {
				pressed  = true;
				holdTime = 0L;
			}
			InputState.tapTracker.consume();
		}
	}

	public final void handleKeys(CommandListener listener) {
		if (InputState.keyStart || InputState.keyDown) {
			pressed  = true;
			holdTime = 0L;
			InputState.resetKeys();
		}
	}

	protected final void paintBody(Graphics g, int x, int y) {
		final int  newX = bounds.x + x;
		final int  newY = bounds.y + y;
		final int  textOffsetY   = label.getLineY(0, 0);
		final Sprite spr   = Globals.guiSprite;

		spr.frame  = pressed ? 31 : 29;
		spr.flip   = 0;
		spr.position.x = newX;
		spr.position.y = newY;
		spr.paint(g);
		
		// With 16-pixel tiles and width 82, tilesX is 50 / 16 + 1 = 4. The loop draws three middle
		// tiles at 16, 32 and 48, and the extra tile at 82 - 32 = 50 overlaps to close the gap
		// before the right cap.
		final int    tilesX = ((bounds.width - (iconImage.width << 1)) / iconImage.width) + 1;
		
		spr.frame  = pressed ? 32 : 30;
		spr.position.x += iconImage.width;
		
		// Middle tiles
		for (int i = 0; i < tilesX - 1; i++) {
			spr.paint(g);
			spr.position.x += iconImage.width;
		}
		
		spr.position.x = newX + bounds.width  - iconImage.width - iconImage.width;
		spr.paint(g);
		
		spr.frame  = pressed ? 31 : 29;
		spr.flip   = 2;
		spr.position.x = newX + bounds.width;
		spr.paint(g);
		
		label.drawLines(g, newX + iconImage.width, newY + ((bounds.height - textOffsetY) >> 1), 0, 0, 1);
	}

	final void paintFrame(Graphics g, int x, int y) {
		BorderDrawer.drawBorder(g, 0, bounds.x + x, bounds.y + y, bounds.width, bounds.height);
	}

}
