/*
 * Fills static game settings from two resources, keeping the declared defaults wherever a key is
 * absent. It first reads scalar options from config.ini, such as flags, key codes, thread priority
 * and screen size, and then reads ';'-separated file lists from res.ini. Finally it decides
 * whether touch input is on, using pointer support together with two override flags.
 * Globals.gameCanvas must exist before loadConfig runs, and the result also changes GameCanvas and
 * ProfileScreen statics.
 */
package unnamed;

/**
* Конфигурационные параметры игры
*/
public final class GameConfig 
{
    public static boolean     useStreamToCreateImage = true;
    public static boolean     testJvmFreeze = false;
    public static boolean     redrawSplash = true;
    public static boolean     forceAlpha = false;
    private static boolean    forceKeyboard = false;
    private static boolean    forceTouch = false;
    public static boolean     useManyPlayers = false;
    public static boolean     useResetPos = true;
    public static boolean     enableStop = false;
    /**
     * -1 means no priority was chosen. Otherwise loadConfig stores one of the Thread priority
     * constants here.
     */
    public static int  useThread = -1;
    public static long        stopWait = 1000;
    public static boolean     volumeControl = false;
    public static byte        resKey = 'a';
    public static boolean     touchEnabled = true;
    public static int       volumeLevel = 0;
    public static boolean     soundOn = false;
    public static boolean     musicOn = false;
    public static boolean     vibrationOn = true;
    public static int       languageIndex = -1;
    public static boolean     languageChanged = false;
    public static boolean     debugOverlay = false;

    public static String[]  languageCodes;
    public static String[]  constGroups;
    public static String[]  fontFiles;
    public static String[]  guiFiles;
    public static String[]  objectFiles;
    public static String[]  soundFiles;
    public static String[]  splashLangFiles;
    public static String[]  splashResFiles;

    public static Rect    screenRect = new Rect(0, 0, 128, 160);
    public static Point screenCenter = new Point(screenRect.width >> 1, screenRect.height >> 1);
    public static int   softkey1Code = -6;
    public static int   softkey11Code = 0;
    public static int   softkey2Code = -7;
    public static int   softkey22Code = 0;
    public static int   softkey3Code = 0;
    public static int   deleteKeyCode = -8;

    /**
     * Used only inside loadConfig. It is cleared after each file so the parsed store can be
     * reclaimed before the next load.
     */
    private static ConfigFile configFile = null;

    public static void loadConfig()
    {
        configFile = ConfigFile.load("config.ini", '=');
        
        // The current value is passed as the default, so a missing key keeps 'a'. The byte cast
        // keeps only the low 8 bits, so 200 becomes -56.
        resKey = (byte)configFile.getIntParam("res_key", resKey);
        // Each flag is true only when the value is exactly 1. A value of 2, or one that does not
        // parse, falls back to the default and compares as false unless that default is 1.
        useStreamToCreateImage = configFile.getIntParam("use_stream_to_create_image", 1) == 1;
        testJvmFreeze = configFile.getIntParam("test_jvm_freeze", 0) == 1;
        configFile.getIntParam("use_manual_repaint_wait", 0);
        configFile.getIntParam("fatal_err_on_jpg_load", 0);

        redrawSplash = configFile.getIntParam("redraw_splash", 1) == 1;
        forceAlpha = configFile.getIntParam("force_alpha", 0) == 1;
        forceKeyboard = configFile.getIntParam("force_keyboard", 0) == 1;
        forceTouch = configFile.getIntParam("force_touch", 0) == 1;
        useManyPlayers = configFile.getIntParam("use_many_players", 0) == 1;
        useResetPos = configFile.getIntParam("use_reset_pos", 1) == 1;
        enableStop = configFile.getIntParam("enable_stop", 0) == 1;
        // Only 1, 2 and 3 are accepted, and they map to the minimum, normal and maximum thread
        // priority (1, 5 and 10). Anything else, including a missing key, gives -1.
        switch (configFile.getIntParam("use_thread", -1))
        {
            case 1:
                useThread = Thread.MIN_PRIORITY;
                break;
            case 2:
                useThread = Thread.NORM_PRIORITY;
                break;
            case 3:
                useThread = Thread.MAX_PRIORITY;
                break;
            default:
                useThread = -1;
        }

        // The int result is widened to long, so a missing key gives 1000.
        stopWait = configFile.getIntParam("stop_wait", 1000);

        volumeControl = configFile.getIntParam("volume_control", 0) == 1;

        softkey1Code = configFile.getIntParam("softkey1", -6);
        softkey11Code = configFile.getIntParam("softkey11", 0);

        softkey2Code = configFile.getIntParam("softkey2", -7);
        softkey22Code = configFile.getIntParam("softkey22", 0);

        softkey3Code = configFile.getIntParam("softkey3", 0);

        deleteKeyCode = configFile.getIntParam("deletekey", -8);

        // These two values are written directly into ProfileScreen's static fields.
        ProfileScreen.seriesId = configFile.getIntParam("series_id", 0);
        ProfileScreen.avatarsId = configFile.getIntParam("avatars_id", 100);

        // The center is recomputed after any override so that it stays at half the size; 240 by
        // 320 gives 120 and 160.
        screenRect.width = configFile.getIntParam("scr_width", screenRect.width);
        screenRect.height = configFile.getIntParam("scr_height", screenRect.height);
        screenCenter.x = screenRect.width >> 1;
        screenCenter.y = screenRect.height >> 1;

        configFile = null;
        System.gc();

        configFile = ConfigFile.load("res.ini", '=');

        // getParamArray returns null for a missing or empty key, so any of these arrays may be
        // null. A value such as "a;b" gives two entries.
        languageCodes = configFile.getParamArray("localized");
        constGroups = configFile.getParamArray("const_grp");
        fontFiles = configFile.getParamArray("fonts");
        guiFiles = configFile.getParamArray("gui");
        objectFiles = configFile.getParamArray("objects");
        soundFiles = configFile.getParamArray("sounds");
        splashLangFiles = configFile.getParamArray("splash_lang");
        splashResFiles = configFile.getParamArray("splash_res");

        configFile = null;
        System.gc();

        if (GameConfig.forceAlpha)
            GameCanvas.rgbEnabled = true;

        // Touch is on when the canvas reports pointer press or motion events, or when force_touch
        // is 1. force_keyboard is checked last, so it turns touch off even when touch is forced.
        GameConfig.touchEnabled = (Globals.gameCanvas.hasPointerEvents() ||
            Globals.gameCanvas.hasPointerMotionEvents()) || GameConfig.forceTouch;

        if (GameConfig.forceKeyboard)
            GameConfig.touchEnabled = false;
    }
}
