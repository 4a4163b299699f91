/*
 * Draws a fixed bar with sprite caps at its four corners, a filled middle, and one text block on
 * each side. Its height is one and a half cap heights, and setWidth must run before painting so
 * the texts are laid out for the bar's width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RangeBar extends Widget
{
	private TextBlock left = null;

	private TextBlock right = null;

	private static int gapWidth = -1;

	public RangeBar(TextBlock left, TextBlock right) {
		super(null);
		this.left = left;
		this.right = right;
		
		int capHeight = Globals.guiSprite.getFrameRect(25).height;
		// For a cap 10 px tall, the height is 20 - 5 = 15.
		super.bounds.height = (capHeight << 1) - (capHeight >> 1);
	}

	public final void setWidth(int width) {
		this.left.layout(width);
		this.right.layout(width);
		super.bounds.width = width;
	}

	public final void paintBody(Graphics graphics, int x, int y) {
		x += super.bounds.x;
		y += super.bounds.y;
		int width = super.bounds.width;
		int height = super.bounds.height;
		// The cap width is read lazily from frame 25 and shared by all bars; getGapWidth does the
		// same.
		if(gapWidth == -1) gapWidth = Globals.guiSprite.getFrameRect(25).width;
		Globals.guiSprite.frame = 25;
		Globals.guiSprite.flip = 0;
		Globals.guiSprite.position.x = x;
		Globals.guiSprite.position.y = y;
		Globals.guiSprite.paint(graphics);
		// Frame 25 caps the top edge and frame 26 the bottom edge at height-1. The left caps use
		// flip 0 and the right caps flip 2.
		Globals.guiSprite.frame = 26;
		Globals.guiSprite.position.y += height - 1;
		Globals.guiSprite.paint(graphics);
		Globals.guiSprite.frame = 25;
		Globals.guiSprite.flip = 2;
		Globals.guiSprite.position.x = x + width - 1;
		Globals.guiSprite.position.y = y;
		Globals.guiSprite.paint(graphics);
		Globals.guiSprite.frame = 26;
		Globals.guiSprite.position.y += height - 1;
		Globals.guiSprite.paint(graphics);
		graphics.setColor(152469);
		// The fill spans the width between the left and right caps.
		graphics.fillRect(x + gapWidth, y, width - (gapWidth << 1), height);
		// The left text is shifted right by half a cap width with alignment 1; the right text is
		// anchored half a cap width left of x with alignment 2.
		this.left.drawLines(graphics, x + (getGapWidth() >> 1), y
				+ (super.bounds.height - this.left.getLineY(0, 0) >> 1), 0, 0,
				1);
		this.right.drawLines(graphics, x - (getGapWidth() >> 1), y
				+ (super.bounds.height - this.left.getLineY(0, 0) >> 1), 0, 0,
				2);
	}

	private static int getGapWidth() {
		if(gapWidth == -1) gapWidth = Globals.guiSprite.getFrameRect(25).width;
		return gapWidth;
	}
}
