package unnamed;

import com.peldetra.Application;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

    private static long targetFps = 30;
    /**
     * Integer division fixed once at class load: 1000 / 30 gives 33 ms, not 33.3. Changing
     * targetFps later does not update it.
     */
    public static long frameDelay = 1000 / targetFps;

    public long startTime;
    public long prevTime;
    public long deltaTime;

    public GameCanvas () {
        setFullScreenMode(true);

        GameConfig.screenRect.width  = this.getWidth();
        GameConfig.screenRect.height = this.getHeight();
        // Shifting halves and rounds down: width 240 gives 120, width 175 gives 87.
        GameConfig.screenCenter.x = GameConfig.screenRect.width  >> 1;
        GameConfig.screenCenter.y = GameConfig.screenRect.height >> 1;
    }

    protected final void paint(Graphics g) {

        // A failing frame goes to the app screen's onError instead of escaping paint, so painting
        // continues on later frames.
        try {
            Globals.appScreen.tick(deltaTime);
            Globals.appScreen.draw(g);
        }
        catch(Exception e) {
            e.printStackTrace();
            Globals.appScreen.onError(e);
        }
    }

    protected final void keyPressed(int keyCode) {
        InputState.setKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        InputState.setKey(keyCode, false);
    }

    protected final void pointerPressed(int x, int y) {
        InputState.pointerPressed(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        InputState.pointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        InputState.pointerReleased(x, y);
    }

    /**
     * Pauses whenever the canvas leaves the screen; showNotify resumes it.
     */
    protected final void hideNotify(){
        Application.pauseGame();
    }

    protected final void showNotify(){
        Application.resumeGame();
    }

    // draws the pixels when RGB drawing is enabled, otherwise fills the area with black
    public static boolean rgbEnabled = false;
    public static void drawPixels(Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        if (rgbEnabled == true) {
            // MicroEmulator's drawRGB throws where a phone clips: the part past the screen is left out.
            width = Math.min(width, GameConfig.screenRect.width - x);
            height = Math.min(height, GameConfig.screenRect.height - y);
            if (width > 0 && height > 0)
                g.drawRGB(pixels, 0, scanlength, x, y, width, height, true);
        }
        else {
            g.setColor(0);
            g.fillRect(x, y, width, height);
        }
    }

    // draws an image region, always anchored at top-left
    public static void drawImageRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy, int anchor) {
        g.drawRegion(image, sx, sy, w, h, transform, dx, dy, 0);
    }

}
