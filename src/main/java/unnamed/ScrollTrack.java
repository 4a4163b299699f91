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
        final int ScrollbarWidth = thumbRect.width;
        final int THUMB_SIZE = thumbRect.height;
        final int THUMB_SIZE_STEP = thumbRect.height;
        final int THUMB_SIZE_BOT = thumbRect.height;

        final Sprite sp = Globals.guiSprite;
        int offsetY = 0;

        sp.flip = 0;
        sp.position.x = x;

        // draw the track line
        g.setColor(0x000000);
        g.fillRect(sp.position.x + (ScrollbarWidth >> 1) - 1, y, 2, viewHeight);

        // set scrollbar size
        int scrolltotalHeight = viewHeight * (viewHeight * 100 / contentHeight) / 100;
        int minHeight = THUMB_SIZE + THUMB_SIZE_STEP + THUMB_SIZE_BOT;
        if (scrolltotalHeight < minHeight)
            scrolltotalHeight = minHeight;

        // update scrollbar offset
        offsetY = ((viewHeight - scrolltotalHeight) * scrollPercent) / 100;

        // draw top
        sp.frame = 7;
        sp.position.y = y + offsetY;
        sp.paint(g);

        // draw body
        int total = (scrolltotalHeight - minHeight) / THUMB_SIZE_STEP;
        if ((scrolltotalHeight - minHeight) % THUMB_SIZE_STEP != 0)
            total++;

        sp.frame = 8;
        for (int i = 0; i < total; i++) {
            sp.position.y = y + offsetY + THUMB_SIZE + (i * THUMB_SIZE_STEP);
            sp.paint(g);
        }

        // draw bottom
        sp.position.y = y + offsetY + scrolltotalHeight - THUMB_SIZE_BOT - THUMB_SIZE_STEP;
        sp.paint(g);
        sp.frame = 9;
        sp.position.y = y + offsetY + scrolltotalHeight - THUMB_SIZE_BOT;
        sp.paint(g);
    }
}
