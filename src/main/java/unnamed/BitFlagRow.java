/*
 * Builds a focusable list row that draws, left to right, a title text block, one frame of the
 * shared textPainter sprite, and a second text block after that frame, with a row of checkIcon
 * frames underneath (one per set bit of bitMask), plus a trailing text block centered vertically.
 * All rows share the two static sprites and checkSize, and paintBody rewrites the sprites' frame
 * and position each time it draws. textPainter and checkIcon must be assigned before the first row
 * is constructed. setWidth must run before painting so the three text blocks have been laid out.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BitFlagRow extends Widget 
{
    private static Rect checkSize = null;
    public static Sprite checkIcon = null;
    public static Sprite textPainter = null;

    private Rect textSize = null;
    private int textIndex = 0;
    private int bitMask = 0;

    private TextBlock titleDrawable = null;
    private TextBlock iconDrawable = null;
    private TextBlock trailingDrawable = null;

    public BitFlagRow(TextBlock titleDrawable, TextBlock iconDrawable, int textIndex, int bitMask,
        TextBlock trailingDrawable)
    {
        super(null);

        this.textIndex = textIndex;
        this.bitMask = bitMask;

        this.titleDrawable = titleDrawable;
        this.iconDrawable = iconDrawable;
        this.trailingDrawable = trailingDrawable;

        // The sizes come from the shared static sprites, so a null textPainter or checkIcon fails
        // here. checkSize is read once from frame 0 and then reused by every later row.
        textSize = textPainter.getFrameRect(textIndex);

        if (checkSize == null)
            checkSize = checkIcon.getFrameRect(0);

        // The sprite frame and the check row are stacked with a 2-pixel gap: a 12-pixel text frame
        // over 8-pixel checks gives a row 22 high.
        super.bounds.height = textSize.height + 2 + checkSize.height;
        focusable = true;
    }

    public final void setWidth(int maxWidth)
    {
        super.bounds.width = maxWidth;
        titleDrawable.layout(maxWidth);
        iconDrawable.layout(maxWidth);
        trailingDrawable.layout(maxWidth);
    }

    public final void paintBody(Graphics g, int relativeX, int relativeY)
    {
        int dx = super.bounds.x + relativeX;
        int dy = super.bounds.y + relativeY;

        int textWidth = textSize.width;
        int textHeight = textSize.height;

        // Vertical centering: with a 22-high row and a 10-high title, the title starts (22 - 10)
        // >> 1 = 6 pixels below the top.
        titleDrawable.draw(g, dx, dy + ((super.bounds.height - titleDrawable.getHeight()) >> 1), 1);

        textPainter.frame = textIndex;
        textPainter.position.x = dx + titleDrawable.getLineWidth(0);
        textPainter.position.y = dy;
        textPainter.paint(g);

        iconDrawable.draw(g, textPainter.position.x + textWidth + 2, dy, 1);

        // The check row starts 2 pixels under the text frame, aligned with the frame's left edge
        // rather than the row's.
        checkIcon.position.y = dy + textHeight + 2;
        checkIcon.position.x = textPainter.position.x;

        // one icon per set bit of the lower 8 bits
        for (int i = 0; i < 8; i++)
            if ((1 & (bitMask >> i)) == 1)
            {
                // The bit index picks the frame. bitMask 5 (binary 101) draws frames 0 and 2 side
                // by side, each step moving width + 2 pixels, and bits above the lowest eight
                // never show.
                checkIcon.frame = i;
                checkIcon.paint(g);
                checkIcon.position.x += checkSize.width + 2;
            }

        trailingDrawable.draw(g, dx, dy + ((super.bounds.height - trailingDrawable.getHeight()) >> 1), 2);
    }

    final void paintFrame(Graphics g, int relativeX, int relativeY)
    {
        // The border is drawn one pixel outside the widget bounds on every side, which is why both
        // sizes grow by 2.
        BorderDrawer.drawBorder(g, 0, super.bounds.x + relativeX - 1,
            super.bounds.y + relativeY - 1, super.bounds.width + 2, super.bounds.height + 2);
    }
}
