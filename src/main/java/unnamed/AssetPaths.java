/*
 * Picks, for a given screen size, the closest-sized variant of each asset group listed in
 * GameConfig and builds resource paths from those choices. The constructor runs one nearest-match
 * search per group. Each search compares the screen width with the number a variant name stands
 * for, and splash variants compare height too. The chosen names become folder prefixes, the
 * prefixes are joined with fixed file names, and the results are gathered into two arrays in the
 * same order. A static rectangle hit test sits alongside.
 */
package unnamed;

public class AssetPaths {
    public String constPath;
    public String fontPath;
    private String guiPath;
    private String objectPath;
    private String splashPath;
    public String splashBinPath;
    public String splashPngPath;
    public String ingameGuiBinPath;
    public String ingameGuiPngPath;
    public String medalsBinPath;
    public String medalsPngPath;
    public String snowBinPath;
    public String snowPngPath;
    public String minigameBinPath;
    public String minigamePngPath;
    public String[] assetPaths;
    public String[] allPaths;

    public AssetPaths(int screenW, int screenH) {
        // choose const files
        String constGroup = "";
        int constDiff = 0;
        // Nearest match by absolute width difference. The first entry seeds the best, and only a
        // strictly smaller difference replaces it, so on a tie the earlier entry is kept. For a
        // 200-wide screen and groups "176" and "240", the differences are 24 and 40, so "176"
        // wins. With an empty list the choice stays "". Each entry must parse as an int.
        for (int i = 0; i < GameConfig.constGroups.length; i++) {
            int diff = Math.abs(screenW - Integer.parseInt(GameConfig.constGroups[i]));

            if (i == 0 || constDiff > diff) {
                constGroup = GameConfig.constGroups[i];
                constDiff = diff;
            }
        }

        // choose font files, each size name stands for a screen width
        String fontSize = "";
        int fontDiff = 0;
        for (int i = 0; i < GameConfig.fontFiles.length; i++) {
            String name = GameConfig.fontFiles[i];

            // A name outside the four known sizes keeps width 0, so it is compared as if meant for
            // a zero-width screen. For width 200 the differences are small 72, medium 24, big 40
            // and huge 280, so medium is chosen.
            int width = 0;
            if (name.equals("small")) {
                width = 128;
            }
            else if (name.equals("medium")) {
                width = 176;
            }
            else if (name.equals("big")) {
                width = 240;
            }
            else if (name.equals("huge")) {
                width = 480;
            }

            int diff = Math.abs(screenW - width);

            if (i == 0 || fontDiff > diff) {
                fontSize = name;
                fontDiff = diff;
            }
        }

        // choose gui files
        String guiSize = "";
        int guiDiff = 0;
        for (int i = 0; i < GameConfig.guiFiles.length; i++) {
            int diff = Math.abs(screenW - Integer.parseInt(GameConfig.guiFiles[i]));

            if (i == 0 || guiDiff > diff) {
                guiSize = GameConfig.guiFiles[i];
                guiDiff = diff;
            }
        }

        // choose object files
        String objectSize = "";
        int objectDiff = 0;
        for (int i = 0; i < GameConfig.objectFiles.length; i++) {
            int diff = Math.abs(screenW - Integer.parseInt(GameConfig.objectFiles[i]));

            if (i == 0 || objectDiff > diff) {
                objectSize = GameConfig.objectFiles[i];
                objectDiff = diff;
            }
        }

        // choose splash language
        String lang = "en";
        // lang stays "en" unless languageIndex indexes languageCodes and that key is also listed in
        // splashLangFiles. The bounds check must come before the array access.
        for (int i = 0; i < GameConfig.splashLangFiles.length; i++) {
            if (GameConfig.languageIndex >= 0 && GameConfig.languageIndex < GameConfig.languageCodes.length
                    && GameConfig.splashLangFiles[i].equals(GameConfig.languageCodes[GameConfig.languageIndex])) {
                lang = GameConfig.languageCodes[GameConfig.languageIndex];
            }
        }

        // choose splash resolution, named as <width>x<height>
        String splashRes = "";
        int splashDiff = 0;
        for (int i = 0; i < GameConfig.splashResFiles.length; i++) {
            // Each name must contain "x" with an integer on both sides. The distance adds the
            // width and height gaps, so a 240x300 screen is 20 from "240x320".
            int sep = GameConfig.splashResFiles[i].indexOf("x");
            int w = Integer.parseInt(GameConfig.splashResFiles[i].substring(0, sep));
            int h = Integer.parseInt(GameConfig.splashResFiles[i].substring(sep + 1, GameConfig.splashResFiles[i].length()));

            int diff = Math.abs(screenW - w) + Math.abs(screenH - h);

            if (i == 0 || splashDiff > diff) {
                splashRes = GameConfig.splashResFiles[i];
                splashDiff = diff;
            }
        }

        // Each prefix ends with "/", so a file name can be appended directly.
        constPath = "const_grp/" + constGroup + "/";
        fontPath = "fonts/" + fontSize + "/";
        guiPath = "gui/" + guiSize + "/";
        objectPath = "objects/" + objectSize + "/";
        splashPath = "splashes_" + lang + "/" + splashRes + "/";

        splashBinPath = splashPath + "splash.bin";
        splashPngPath = splashPath + "splash.png";
        ingameGuiBinPath = guiPath + "ingame_gui.bin";
        ingameGuiPngPath = guiPath + "ingame_gui.png";
        minigameBinPath = objectPath + "minigame.bin";
        minigamePngPath = objectPath + "minigame.png";
        medalsBinPath = objectPath + "medals.bin";
        medalsPngPath = objectPath + "medals.png";

        // The snow files sit at the root, outside any size-dependent folder.
        snowBinPath = "snow.bin";
        snowPngPath = "snow.png";

        // Both arrays hold the same eight paths in the same order, with each .bin before its .png.
        assetPaths = new String[8];
        assetPaths[0] = snowBinPath;
        assetPaths[1] = snowPngPath;
        assetPaths[2] = ingameGuiBinPath;
        assetPaths[3] = ingameGuiPngPath;
        assetPaths[4] = medalsBinPath;
        assetPaths[5] = medalsPngPath;
        assetPaths[6] = minigameBinPath;
        assetPaths[7] = minigamePngPath;
        allPaths = new String[8];
        allPaths[0] = snowBinPath;
        allPaths[1] = snowPngPath;
        allPaths[2] = ingameGuiBinPath;
        allPaths[3] = ingameGuiPngPath;
        allPaths[4] = medalsBinPath;
        allPaths[5] = medalsPngPath;
        allPaths[6] = minigameBinPath;
        allPaths[7] = minigamePngPath;
    }

    public AssetPaths() {

    }

    /**
     * Half-open test: the left and top edges count as inside and the right and bottom edges do
     * not, so a point at x + width falls outside.
     */
    public static boolean isPointInRect(Point p, Rect r) {
        return p.x >= r.x && p.x < r.x + r.width && p.y >= r.y && p.y < r.y + r.height;
    }
}
