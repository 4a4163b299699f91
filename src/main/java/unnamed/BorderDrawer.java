package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BorderDrawer {
	
	/**
	 * Read from the style used in the first call, and -1 until then.
	 */
	private static int cornerSize = -1;
	
	// ---------------------------------------------------

	public static void drawBorder(Graphics g, int style, int x, int y, int width, int height) {
		// Look up the sizes of the corner images (assumes all corners the same size).
		if (cornerSize == -1) {
			cornerSize = Globals.guiSprite.getFrameRect(FrameStyle.topCornerIds[style]).width;
		}

		// Draw the four corners of the border.
		final Sprite spr = Globals.guiSprite;

		spr.frame = FrameStyle.topCornerIds[style];
		spr.flip = 0;
		spr.position.x = x;
		spr.position.y = y;
		spr.paint(g);

		spr.frame = FrameStyle.bottomCornerIds[style];
		// The bottom corners are positioned at the last row, y + height - 1.
		spr.position.y = y + height - 1;
		spr.paint(g);

		spr.frame = FrameStyle.topCornerIds[style];
		spr.flip = 2;
		spr.position.x = x + width - 1;
		spr.position.y = y;
		spr.paint(g);

		spr.frame = FrameStyle.bottomCornerIds[style];
		spr.position.y = y + height - 1;
		spr.paint(g);
				
		// Fill the four edges
		g.setColor(FrameStyle.borderColors[style]);
		
		// The edges are selectorThickness thick and span between the corners. Example: width 50
		// with cornerSize 4 gives a 42 px top edge.
		final int selectorThickness = Globals.constants.selectorThickness;
				
		// Fill top edge
		g.fillRect(x + cornerSize, y, width - (cornerSize << 1), selectorThickness);

		// Fill right edge
		g.fillRect(x + width - selectorThickness, y + cornerSize, selectorThickness, height - (cornerSize << 1));

		// Fill bottom edge
		g.fillRect(x + cornerSize, y + height - selectorThickness, width - (cornerSize << 1), selectorThickness);

		// Fill left edge
		g.fillRect(x, y + cornerSize, selectorThickness, height - (cornerSize << 1));
	}
	
}
