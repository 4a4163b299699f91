/*
 * Draws a soft-key bar along the bottom of the screen and turns soft-key presses into commands for
 * a listener. The owner sets up to three labelled buttons, each with an action code. handleKeys
 * fires the action of a pressed key, and drawBottomBar tiles the bar from a GUI sprite frame and
 * draws the labels over it. All panels share the tile size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    /**
     * Cached from sprite frame 19 by the first panel built, so getTileHeight needs a panel to have
     * been constructed.
     */
    private static Rect tileRect = null;
    private TextBlock leftButton = null;
    private TextBlock middleButton = null;
    private TextBlock rightButton = null;
    private int leftAction = -1;
    private int middleAction = -1;
    private int rightAction = -1;
    private int rightItemX = 0;
    private int barY = 0;
    private CommandListener listener = null;

    public MenuPanel(CommandListener listener) {
        this.listener = listener;

        if (tileRect == null)
            tileRect = Globals.guiSprite.getFrameRect(19);
        barY = GameConfig.screenRect.height - tileRect.height;
    }

    public static int getTileHeight() {
        return tileRect.height;
    }

    public final void setLeftButton(TextBlock button, int action) {
        this.leftButton = button;
        this.leftAction = action;
    }

    public final int getLeftAction() {
        return this.leftAction;
    }

    public final void setMiddleButton(TextBlock button, int action) {
        this.middleButton = button;
        this.middleAction = action;

        if (this.middleButton != null)
            this.middleButton.layout(GameConfig.screenRect.width);
    }

    public final void setRightButton(TextBlock button, int action) {
        this.rightButton = button;
        this.rightAction = action;

        if (this.rightButton != null)
            this.rightItemX = GameConfig.screenRect.width - this.rightButton.getLineWidth(0) - Globals.constants.softKeyTextOffset;
    }

    /**
     * At most one key is handled per call, checked in the order left, middle, right. Keys are
     * reset before the listener is called, so a later call does not act on the same press.
     */
    public final void handleKeys() {
        // fire the action of the pressed soft key
        if (InputState.keyStart && leftButton != null) {
            InputState.resetKeys();
            listener.onCommand(this, leftAction);
        }
        else if (InputState.keyDown && middleButton != null) {
            InputState.resetKeys();
            listener.onCommand(this, middleAction);
        }
        else if (InputState.keyAlt && rightButton != null) {
            InputState.resetKeys();
            listener.onCommand(this, rightAction);
        }
    }

    // draw bottom bar with the left, middle and right button labels
    public final void drawBottomBar(Graphics g) {
        int barHeight = tileRect.height;
        int barUnitWidth = tileRect.width;

        // draw bottom bar
        Globals.guiSprite.flip = 0;
        Globals.guiSprite.frame = 19;
        Globals.guiSprite.position.y = barY;
        // One extra tile covers the remainder: a 240-wide screen with 32-wide tiles draws 8 tiles,
        // 256 pixels.
        int total = (GameConfig.screenRect.width / barUnitWidth) + 1;
        for (int i = 0; i < total; i++) {
            Globals.guiSprite.position.x = i * barUnitWidth;
            Globals.guiSprite.paint(g);
        }

        // draw bottom actions
        if (leftButton != null)
            leftButton.draw(g, Globals.constants.softKeyTextOffset, barY + ((barHeight - leftButton.getLineY(0, 0)) >> 1), 1);
        if (middleButton != null)
            middleButton.draw(g, 0, barY + ((barHeight - middleButton.getLineY(0, 0)) >> 1), 0);
        if (rightButton != null)
            rightButton.draw(g, rightItemX, barY + ((barHeight - rightButton.getLineY(0, 0)) >> 1), 1);
    }
}
