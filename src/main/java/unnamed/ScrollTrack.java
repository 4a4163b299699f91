/*
 * Draws a vertical scroll bar: a 2 px black line down the view, and over it a thumb sized by the
 * view-to-content ratio and placed by scrollPercent. The thumb is made from guiSprite frames 7
 * (top), 8 (tiled body) and 9 (bottom). The heights of all three parts are taken from frame 8.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollTrack {
    private static Rect thumbRect = null;

    /**
     * Frame 8 is cached on first use, so Globals.guiSprite must be loaded before either method runs.
     */
    public static final int getThumbWidth() {
        if (thumbRect == null)
            thumbRect = Globals.guiSprite.getFrameRect(8);
        return thumbRect.width;
    }

    public static void drawScrollBar(Graphics g, int x, int y, int contentHeight, int viewHeight, int scrollPercent) {
        if (thumbRect == null)
            thumbRect = Globals.guiSprite.getFrameRect(8);

        // size of all frame components
        final int thumbWidth = thumbRect.width;
        final int topHeight = thumbRect.height;
        final int stepHeight = thumbRect.height;
        final int bottomHeight = thumbRect.height;

        final Sprite sp = Globals.guiSprite;
        int offsetY = 0;

        // guiSprite is shared, so flip is reset to 0 to keep the thumb from being drawn mirrored.
        sp.flip = 0;
        sp.position.x = x;

        // draw the track line
        g.setColor(0x000000);
        g.fillRect(sp.position.x + (thumbWidth >> 1) - 1, y, 2, viewHeight);

        // set scrollbar size
        int thumbHeight = viewHeight * (viewHeight * 100 / contentHeight) / 100;
        int minHeight = topHeight + stepHeight + bottomHeight;
        if (thumbHeight < minHeight)
            thumbHeight = minHeight;

        // update scrollbar offset
        offsetY = ((viewHeight - thumbHeight) * scrollPercent) / 100;

        // draw top
        sp.frame = 7;
        sp.position.y = y + offsetY;
        sp.paint(g);

        // draw body
        int bodyTiles = (thumbHeight - minHeight) / stepHeight;
        if ((thumbHeight - minHeight) % stepHeight != 0)
            bodyTiles++;

        sp.frame = 8;
        for (int i = 0; i < bodyTiles; i++) {
            sp.position.y = y + offsetY + topHeight + (i * stepHeight);
            sp.paint(g);
        }

        // draw bottom
        sp.position.y = y + offsetY + thumbHeight - bottomHeight - stepHeight;
        sp.paint(g);
        sp.frame = 9;
        sp.position.y = y + offsetY + thumbHeight - bottomHeight;
        sp.paint(g);
    }
}
