/*
 * Draws the screen background, a full-screen shade, framed windows and rounded boxes from tiles of
 * the shared GUI sprite plus solid fills. Tile sizes are read from sprite frames on first use and
 * cached in static fields. Each routine lays whole tiles along an edge, then places one last tile
 * aligned to the far end, so tiles overlap rather than fall short.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Static drawing helpers that all share Globals.guiSprite. Each call overwrites the sprite's frame,
 * flip and position, so any caller must set them again before drawing with it.
 */
public final class Painter {

    /**
     * Size of background frame 14, read on the first drawBackground call.
     */
    private static Rect tileImage      = null;
    /**
     * Size of window frame 20; its width is used as the border size both across and down.
     */
    private static Rect frameImage     = null;
    /**
     * Width of box corner frame 25, shared by getCornerSize and drawBox; whichever runs first
     * fills it.
     */
    private static int  cornerSize     = -1;

    // --- Pixel tile for the screen overlay ---
    private static int[] shadeTile = null;

    // -----------------------------------------------------------------------
    // drawBackground
    // -----------------------------------------------------------------------

    public static final void drawBackground(Graphics g) {
        Sprite spr = Globals.guiSprite;

        spr.frame = 14;
        spr.flip  = 0;
        spr.position.x = 0;
        spr.position.y = 0;

        if (tileImage == null) {
            tileImage = spr.getFrameRect(14);
        }

        // One extra tile covers the remainder: a 240-pixel screen with 64-pixel tiles gets 240 /
        // 64 + 1 = 4 tiles, spanning 256 pixels.
        int tilesX = GameConfig.screenRect.width / tileImage.width + 1;

        for (int i = 0; i < tilesX; i++) {
            spr.paint(g);
            spr.position.x += tileImage.width;
        }

        // Only the top band is tiled; any height below the tile gets a flat colour.
        int leftover = GameConfig.screenRect.height - tileImage.height;
        if (leftover > 0) {
            g.setColor(0x025293);
            g.fillRect(0, tileImage.height, GameConfig.screenRect.width, leftover);
        }
    }

    // -----------------------------------------------------------------------
    // drawShade — half-transparent black overlay over the whole screen
    // -----------------------------------------------------------------------

    public static final void drawShade(Graphics g) {
        // Build a cache tile of half-transparent black pixels.
        if (shadeTile == null) {
            shadeTile = new int[Globals.constants.fadeTileSize * Globals.constants.fadeTileSize];
            for (int i = shadeTile.length - 1; i >= 0; --i) {
                // Each pixel is Integer.MIN_VALUE, 0x80000000 in ARGB: alpha 0x80 over black.
                shadeTile[i] = Integer.MIN_VALUE;
            }
        }

        // Tile the pixel cache across the screen.
        for (int row = GameConfig.screenRect.height / Globals.constants.fadeTileSize + 1, rowY = row * Globals.constants.fadeTileSize - Globals.constants.fadeTileSize; row-- > 0; rowY -= Globals.constants.fadeTileSize) {
            for (int col = GameConfig.screenRect.width / Globals.constants.fadeTileSize + 1, colX = col * Globals.constants.fadeTileSize - Globals.constants.fadeTileSize; col-- > 0; colX -= Globals.constants.fadeTileSize) {
                GameCanvas.drawPixels(g, shadeTile, 0, Globals.constants.fadeTileSize, colX, rowY, Globals.constants.fadeTileSize, Globals.constants.fadeTileSize, true);
            }
        }
    }

    // -----------------------------------------------------------------------
    // drawFrame — border window
    // -----------------------------------------------------------------------

    public static final void drawFrame(Graphics g, Rect r) {
        Sprite spr = Globals.guiSprite;
        int borderSize;

        if (frameImage == null) {
            frameImage = spr.getFrameRect(20);
        }
        borderSize = frameImage.width;

        // Counts one tile more than fits between the borders: width 100 with a 16-pixel border
        // gives (100 - 32) / 16 + 1 = 5. The loop places 4 edge tiles at 16 to 64, and the aligned
        // tile at 68 covers up to 84, the inner edge of the right corner.
        int tilesX = (r.width  - (borderSize << 1)) / borderSize + 1;
        int tilesY = (r.height - (borderSize << 1)) / borderSize + 1;

        // Corners
        spr.frame  = 20;
        spr.flip   = 0;
        spr.position.x = r.x;
        spr.position.y = r.y;
        spr.paint(g);

        // Right-hand pieces are mirrored with flip 2 and positioned at the last pixel column, as
        // in drawBox and BorderDrawer.
        spr.flip = 2;
        spr.position.x = r.x + r.width - 1;
        spr.paint(g);

        spr.frame = 22;
        spr.flip  = 0;
        spr.position.x = r.x;
        spr.position.y = r.y + r.height - borderSize;
        spr.paint(g);

        spr.flip = 2;
        spr.position.x = r.x + r.width - 1;
        spr.paint(g);

        // Top/bottom edges
        spr.flip = 0;
        spr.position.x = r.x + borderSize;
        for (int col = 0; col < tilesX - 1; col++) {
            spr.frame = 23;
            spr.position.y = r.y;
            spr.paint(g);

            spr.frame = 24;
            spr.position.y = r.y + r.height - borderSize;
            spr.paint(g);

            spr.position.x += borderSize;
        }

        // Last top/bottom edge tiles, aligned to the right corners
        spr.frame  = 23;
        spr.position.y = r.y;
        spr.position.x = r.x + r.width - (borderSize << 1);
        spr.paint(g);

        spr.frame = 24;
        spr.position.y = r.y + r.height - borderSize;
        spr.paint(g);

        // Side edges
        spr.frame  = 21;
        spr.position.y = r.y + borderSize;
        for (int row = 0; row < tilesY - 1; row++) {
            spr.flip = 0;
            spr.position.x = r.x;
            spr.paint(g);

            spr.flip = 2;
            spr.position.x = r.x + r.width - 1;
            spr.paint(g);

            spr.position.y += borderSize;
        }

        // Last side edge tiles, aligned to the bottom corners
        spr.flip = 0;
        spr.position.x = r.x;
        spr.position.y = r.y + r.height - (borderSize << 1);
        spr.paint(g);

        spr.flip = 2;
        spr.position.x = r.x + r.width - 1;
        spr.paint(g);

        // Fill interior
        g.setColor(0x239BD4);
        g.fillRect(r.x + borderSize, r.y + borderSize,
                   r.width  - (borderSize << 1),
                   r.height - (borderSize << 1));
    }

    // -----------------------------------------------------------------------

    public static int getCornerSize() {
        // Cached from frame 25 on first call; widgets use twice this value for box height and text
        // insets.
        if (cornerSize == -1) {
            cornerSize = Globals.guiSprite.getFrameRect(25).width;
        }
        return cornerSize;
    }

    // -----------------------------------------------------------------------
    // drawBox — rounded box with a filled interior
    // -----------------------------------------------------------------------

    public static final void drawBox(Graphics g, int x, int y, int width, int height) {
        Sprite spr = Globals.guiSprite;

        if (cornerSize == -1) {
            cornerSize = spr.getFrameRect(25).width;
        }

        // Corners
        spr.frame  = 25;
        spr.flip   = 0;
        spr.position.x = x;
        spr.position.y = y;
        spr.paint(g);

        spr.frame = 26;
        spr.position.y += height - 1;
        spr.paint(g);

        spr.frame = 25;
        spr.flip  = 2;
        spr.position.x = x + width - 1;
        spr.position.y = y;
        spr.paint(g);

        spr.frame = 26;
        spr.position.y += height - 1;
        spr.paint(g);

        // Fill
        g.setColor(0x025395);
        // Two overlapping rectangles form a cross that fills everything except the four corner
        // squares, which the corner sprites cover.
        g.fillRect(x + cornerSize, y, width  - (cornerSize << 1), height);
        g.fillRect(x, y + cornerSize, width, height - (cornerSize << 1));
    }
}
