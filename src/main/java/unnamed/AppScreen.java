/*
 * Runs every screen of the app as one mode machine. The first call to update does one-time setup:
 * config, saved game, the settings record and the language pick. After that, update steps through
 * the startup modes into the menu and game modes, and paint draws whatever the current mode shows.
 * Menus built in the menu-init mode report choices back through onCommand, which changes
 * GameConfig, audio and the mode. Settings live in record 1 of the "game" record store, read once
 * during setup and written by saveGame in the same field order. The snowfall is static and
 * advanced by updateParticles in the menu modes, so it carries on from one menu screen to the
 * next.
 */
package unnamed;

import com.peldetra.Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Mode machine for the whole app. update advances it on each frame and paint draws it. At
 * startup it runs splash, fonts, intro, asset load, language, menu init, main menu and then game
 * mode. Menu actions come back through onCommand as the command numbers below.
 */
public final class AppScreen extends BaseScreen implements CommandListener {
    private static boolean traceEnabled = false;
    /**
     * Opened by the survey-continue command. During setup, update appends the Questionary-suffix
     * app property to it when that property is set and non-empty.
     */
    private String surveyUrl = "http://games.example/survey/public/survey.php?name=kingofparties";
    /**
     * Static initializers run in text order, so each constant below takes the next counter value:
     * _splashMode is 0, _mainMenuMode 7, _playMode 15 and _exitMode 18. Inserting a mode renumbers
     * every mode after it, and onError shows these raw numbers in its text.
     */
    private static int modeCounter = 0;
    private static final int _splashMode = modeCounter++;
    private static final int _fontsLoadMode = modeCounter++;
    private static final int _introMode = modeCounter++;
    private static final int _assetLoadMode = modeCounter++;
    private static final int _languageMode = modeCounter++;
    private static final int _menuInitMode = modeCounter++;
    private static final int _titleMode = modeCounter++;
    public static final int _mainMenuMode = modeCounter++;
    private static final int _optionsMode = modeCounter++;
    private static final int _statsMode = modeCounter++;
    private static final int _moreMode = modeCounter++;
    private static final int _socialMode = modeCounter++;
    private static final int _playerMode = modeCounter++;
    private static final int _helpPageMode = modeCounter++;
    private static final int _creditsMode = modeCounter++;
    private static final int _playMode = modeCounter++;
    private static final int _errorMode = modeCounter++;
    private static final int _profileMode = modeCounter++;
    private static final int _exitMode = modeCounter++;
    /**
     * Commands are numbered the same way, from _soundOnCommand 0 to _settingsCloseCommand 28.
     * Menus are given these numbers when they are built and pass them back to onCommand, which
     * compares them against each constant.
     */
    private static int commandCounter = 0;
    private static final int _soundOnCommand = commandCounter++;
    private static final int _soundOffCommand = commandCounter++;
    private static final int _resumeCommand = commandCounter++;
    private static final int _onlineGameCommand = commandCounter++;
    private static final int _phoneGameCommand = commandCounter++;
    private static final int _exitModeCommand = commandCounter++;
    private static final int _exitSurveyConfirmCommand = commandCounter++;
    private static final int _surveyContinueCommand = commandCounter++;
    private static final int _profileCommand = commandCounter++;
    private static final int _settingsCommand = commandCounter++;
    private static final int _playerCommand = commandCounter++;
    private static final int _websiteCommand = commandCounter++;
    private static final int _statsCommand = commandCounter++;
    private static final int _moreCommand = commandCounter++;
    private static final int _exitPromptCommand = commandCounter++;
    private static final int _mainReturnCommand = commandCounter++;
    private static final int _languageChangeCommand = commandCounter++;
    private static final int _openBrowserCommand = commandCounter++;
    private static final int _toggleSoundCommand = commandCounter++;
    private static final int _toggleMusicCommand = commandCounter++;
    private static final int _toggleVibrationCommand = commandCounter++;
    private static final int _languageSelectCommand = commandCounter++;
    private static final int _helpPageCommand = commandCounter++;
    private static final int _socialCommand = commandCounter++;
    private static final int _creditsCommand = commandCounter++;
    private static final int _exitCommand = commandCounter++;
    private static final int _settingsPlayCommand = commandCounter++;
    private static final int _settingsHideCommand = commandCounter++;
    private static final int _settingsCloseCommand = commandCounter++;
    private static boolean _splashDebugMode = false;
    /**
     * Rebuilt by buildMainMenu. The other menus are built once in the menu-init mode, except
     * statsMenu, which is rebuilt on each stats command, and errorMenu, which onError builds.
     */
    private MenuList mainMenu = null;
    private MenuList moreMenu = null;
    private MenuForm settingsMenu = null;
    private OptionSelector volumeChoice = null;
    private CheckBox soundToggle = null;
    private CheckBox musicToggle = null;
    private CheckBox vibrationToggle = null;
    private OptionSelector languageChoice = null;
    private MenuForm playerMenu = null;
    private MenuForm statsMenu = null;
    private MenuForm helpMenu = null;
    private MenuForm creditsMenu = null;
    private MenuForm errorMenu = null;
    /**
     * Null unless sms.ini or the WAP-Games app property gives a non-empty value; the property wins
     * when both do. It decides whether the website entry appears, and it is also the address that
     * entry opens.
     */
    private String partnerCode = null;
    private String versionName = null;
    private Sprite introLogo = null;
    private Sprite splashLogo = null;
    /**
     * logoIndex walks through the logo0, logo1, ... file pairs. splashElapsedMs is how long the
     * current logo has been shown, and splashTimedOut is set once that passes 2500 ms.
     */
    private boolean splashTimedOut = false;
    private int logoIndex = 0;
    private long splashElapsedMs = 0L;
    private int loadPercent = 0;
    private TextBlock footerLabel = null;
    private boolean surveyStarted = false;
    public boolean surveyCompleted = false;
    /**
     * Read from and written to the settings record and returned by getSavedProgress; no code in
     * this class changes it.
     */
    private int savedProgress = 0;
    /**
     * Set to the clock during the first setup, then replaced by the saved value when a settings
     * record exists, so it keeps the time of the first saved run.
     */
    private long sessionStartMs = 0L;
    private boolean surveyDone = false;
    /**
     * Guards the one-time setup at the top of update. restart does not clear it, so that setup
     * never runs a second time.
     */
    private boolean initialized = false;
    public boolean exitRequested = false;
    private static int frameCounter = 0;
    private static Image bgImage = null;
    /**
     * Both sound-prompt answers arm this pair with startTime 0. The first main-menu frame whose
     * elapsed time pushes startTime above 0 disarms it again.
     */
    private static long startTime = 0L;
    private static boolean startTimeValid = false;
    /**
     * Parallel arrays with one slot per flake: the sprite, its fall duration in ms, and the time
     * since it left the top. flakeCount is the number of slots in use, and flakeSpawnCounter
     * counts updates between spawns. All of them are static, so the snow persists across modes and
     * across AppScreen instances.
     */
    private static Sprite[] snowflakes = new Sprite[75];
    private static int[] flakeTargetDelays = new int[75];
    private static int[] flakeTimers = new int[75];
    private static short flakeCount = 0;
    private static int flakeSpawnCounter = 0;

    /**
     * Only sets the mode. The setup that reads GameConfig, the record store and the app properties
     * waits for the first update.
     */
    public AppScreen() {
        this.setMode(_splashMode);
    }

    /**
     * Starts a game in Globals.gamePlay. _playMode then forwards frames to it until it
     * finishes. Audio is stopped first when musicOn is on.
     */
    private void beginSurvey() {
        this.setMode(_playMode);
        this.surveyStarted = true;
        this.buildMainMenu();
        if (GameConfig.musicOn) {
            AudioController.stop();
        }
        Globals.gamePlay.startOfflineGame();
    }

    public final void restart() {
        this.setMode(_splashMode);
    }

    /**
     * Called once per frame with the ms since the last one. After the one-time setup, exactly one
     * branch runs for the current mode. A branch that calls setMode leaves the new mode's work to
     * the next frame, apart from the early return in the splash branch.
     */
    public final void update(long elapsed) {
        InputState.processPointer();
        if (!this.initialized) {
            this.initialized = true;
            GameConfig.loadConfig();
            Globals.gamePlay.loadGame();
            // The partner code is taken from sms.ini first; the WAP-Games app property read below
            // overrides it when present.
            ConfigFile cfg = ConfigFile.loadUnicode("sms.ini", ':');
            String param;
            if ((param = cfg.getParam("WAP-Games")) != null && param.length() > 0) {
                this.partnerCode = param;
            }
            String appProperty;
            // The "?.?.?" fallback is what the credits screen shows when the MIDlet-Version
            // property is missing.
            if ((appProperty = Globals.app.getAppProperty("MIDlet-Version")) != null && appProperty.length() > 0) {
                this.versionName = appProperty;
            } else {
                this.versionName = "?.?.?";
            }
            String gameCode;
            if ((gameCode = Globals.app.getAppProperty("WAP-Games")) != null && gameCode.length() > 0) {
                this.partnerCode = gameCode;
            }
            String suffix;
            if ((suffix = Globals.app.getAppProperty("Questionary-suffix")) != null && suffix.length() > 0) {
                this.surveyUrl = this.surveyUrl + suffix;
            }
            // Created before any font file is read, so the fonts mode has something to fall back
            // on if loading fails.
            Engine.fallbackFont = new FontTextEncoder();
            if (this.sessionStartMs == 0L) {
                this.sessionStartMs = System.currentTimeMillis();
            }

            RecordStore store = null;
            ByteArrayInputStream byteStream = null;
            DataInputStream dataStream = null;

            try {
                // Record 1 holds SaveSerializer state, then a marker byte, then the settings. The
                // stream is decrypted with GameConfig.resKey, and the reads must follow saveGame's
                // write order. When the store does not exist yet, as on a first run, nothing is
                // read and the GameConfig defaults and these fields stay as they are.
                byte[] record = (store = RecordStore.openRecordStore("game", false)).getRecord(1);
                byteStream = new ByteArrayInputStream(record);
                SaveSerializer.readState(dataStream = new DataInputStream(new DecryptInputStream(byteStream, GameConfig.resKey)));
                Globals.profile.load(false);
                // A negative version byte means there are no settings to read.
                if (dataStream.readByte() >= 0) {
                    // Each field is read in the order saveGame writes it. Moving one read shifts
                    // every later field and loads the wrong values.
                    GameConfig.languageIndex = dataStream.readByte();
                    this.surveyStarted = dataStream.readBoolean();
                    GameConfig.volumeLevel = dataStream.readInt();
                    GameConfig.soundOn = dataStream.readBoolean();
                    GameConfig.musicOn = dataStream.readBoolean();
                    GameConfig.vibrationOn = dataStream.readBoolean();
                    this.savedProgress = dataStream.readInt();
                    this.sessionStartMs = dataStream.readLong();
                    this.surveyDone = dataStream.readBoolean();
                }
            } catch (RecordStoreNotFoundException notFound) {
            } catch (OutOfMemoryError outOfMemory) {
                Globals.log("Game.load: can't load from RMS, out of memory ...");
                outOfMemory.printStackTrace();
            } catch (Exception exception) {
                Globals.log("Game.load: can't load from RMS ...");
                exception.printStackTrace();
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (dataStream != null) {
                        dataStream.close();
                    }
                } catch (Exception ignored) {
                }
                try {
                    if (byteStream != null) {
                        byteStream.close();
                    }
                } catch (Exception ignored) {
                }
                // Runs whether or not loading worked, after all three closes, freeing the record
                // buffer before the large asset loads that follow.
                System.gc();
            }
            // Writes straight back, so after any first run the store holds record 1 with the
            // current values. On a fresh store setRecord fails, and saveGame falls back to
            // addRecord, which on a new store gives the first record ID, 1.
            saveGame();
            if (GameConfig.languageIndex == -1) {
                // Pick the device language, else English, else the first one.
                String language = Application.getLocale();
                int englishIndex = -1;
                // Example with codes {"de","en","fr"}: a device locale of "fr" gives 2. Locale
                // "it" matches nothing, so englishIndex 1 is used. With no "en" in the list
                // either, index 0 is used.
                for (int index = 0; index < GameConfig.languageCodes.length; index++) {
                    if ("en".equals(GameConfig.languageCodes[index])) {
                        englishIndex = index;
                    }
                    if (language.equals(GameConfig.languageCodes[index])) {
                        GameConfig.languageIndex = (byte) index;
                        break;
                    }
                }
                if (GameConfig.languageIndex == -1) {
                    GameConfig.languageIndex = (byte) englishIndex;
                }
                if (GameConfig.languageIndex == -1) {
                    GameConfig.languageIndex = 0;
                }
            }
            // AssetPaths gets the screen width and height. Every later mode reads its file paths
            // from Globals.assets, so no mode branch can run before this point.
            Globals.assets = new AssetPaths(GameConfig.screenRect.width, GameConfig.screenRect.height);
            Globals.constants = new GameConstants();
        }
        InputState.processPointer();
        // Cancel quits the app, and the hold key skips the remaining logos and goes to font
        // loading.
        if (super.mode == _splashMode) {
            if (InputState.keyCancel) {
                InputState.resetKeys();
                Application.stopGame();
            } else if (InputState.keyHold) {
                InputState.resetKeys();
                this.setMode(_fontsLoadMode);
            }
            // The 2500 ms timer only runs while a logo is on screen; on the first frame there is
            // none, so one is loaded at once.
            if (this.splashLogo != null) {
                this.splashElapsedMs += elapsed;
                if (this.splashElapsedMs > 2500L) {
                    this.splashTimedOut = true;
                }
            }
            // Loads the next logo pair when the current one has timed out or none is shown yet.
            // Example where logo0 and logo1 exist but logo2 does not: logo0 shows for 2.5 s, then
            // logo1 for 2.5 s, then logo2 fails to load, logoIndex falls back to 1 and logo1 is
            // queued once more before the fonts mode.
            if (this.splashTimedOut || this.splashLogo == null) {
                final String binPath = "logo" + this.logoIndex + ".bin";
                final String pngPath = "logo" + this.logoIndex + ".png";
                Engine.resetQueue();
                Engine.enqueue(binPath);
                Engine.enqueue(pngPath);

                try {
                    Engine.loadQueued();
                } catch (Exception ignored) {
                }

                // If either file is missing, the logo sequence ends. logoIndex steps back to the
                // last pair that loaded, or to -1 if logo0 is missing, and the intro mode reuses
                // that value.
                if (Engine.getResource(binPath) == null || Engine.getResource(pngPath) == null) {
                    this.logoIndex -= 1;
                    final String binPath2 = "logo" + this.logoIndex + ".bin";
                    final String pngPath2 = "logo" + this.logoIndex + ".png";
                    Engine.resetQueue();
                    Engine.enqueue(binPath2);
                    Engine.enqueue(pngPath2);

                    try {
                        Engine.loadQueued();
                    } catch (Exception ignored) {
                    }

                    this.setMode(_fontsLoadMode);
                    return;
                }

                // Centring: (screen − frame) >> 1 halves the gap, for example (240 − 100) >> 1 =
                // 70. The shift binds after the subtraction, so no parentheses are needed.
                this.splashLogo = new Sprite(binPath, pngPath);
                this.splashLogo.frame = 0;
                final Rect rect = this.splashLogo.getFrameRect(this.splashLogo.frame);
                this.splashLogo.position.x = GameConfig.screenRect.width - rect.width >> 1;
                this.splashLogo.position.y = GameConfig.screenRect.height - rect.height >> 1;

                this.splashElapsedMs = 0L;
                this.splashTimedOut = false;
                // Incremented only after a successful load, so the next timeout asks for the
                // following pair.
                ++this.logoIndex;
            }
        } else if (super.mode == _fontsLoadMode) {
            Globals.appScreen.stopMedia();

            try {
                // Three font files go into one GlyphFont: English, digits, then the current
                // language, for example ingame_de.fnt for "de". Any exception drops the whole set,
                // and the FontTextEncoder created during setup is used instead.
                final GlyphFont fonts = new GlyphFont((byte) 3);
                fonts.load("ingame_en.fnt");
                fonts.load("ingame_num.fnt");
                fonts.load("ingame_" + GameConfig.languageCodes[GameConfig.languageIndex] + ".fnt");
                Engine.font = fonts;
            } catch (Exception exception) {
                exception.printStackTrace();
                System.out.println("Game.processImpl: can't init fonts - ingame_en.fnt, ingame_num.fnt, ingame_" + GameConfig.languageCodes[GameConfig.languageIndex] + ".fnt" + '.');
                Engine.font = Engine.fallbackFont;
            }

            this.setMode(_introMode);
        } else if (super.mode == _introMode) {
            if (InputState.keyCancel) {
                InputState.resetKeys();
                Application.stopGame();
            }
            // On a needsRedraw frame this queues and loads the splash art plus the last logo pair.
            // On the next frame without needsRedraw the mode moves on, first stamping
            // Engine.startTime for the load timing done in the menu-init mode.
            if (this.needsRedraw) {
                final String binPath = "logo" + this.logoIndex + ".bin";
                final String pngPath = "logo" + this.logoIndex + ".png";
                Engine.resetQueue();
                Engine.enqueue(Globals.assets.splashBinPath);
                Engine.enqueue(Globals.assets.splashPngPath);
                Engine.enqueue(binPath);
                Engine.enqueue(pngPath);

                try {
                    Engine.loadQueued();
                } catch (Exception ignored) {
                }

                // introLogo is only built when both splash files loaded. Otherwise it stays null,
                // and paint keeps showing splashLogo in this mode.
                if (Engine.getResource(Globals.assets.splashBinPath) != null && Engine.getResource(Globals.assets.splashPngPath) != null) {
                    this.introLogo = new Sprite(Globals.assets.splashBinPath, Globals.assets.splashPngPath);
                    this.introLogo.frame = 0;
                    final Rect rect = this.introLogo.getFrameRect(0);
                    this.introLogo.position.x = GameConfig.screenRect.width - rect.width >> 1;
                    this.introLogo.position.y = GameConfig.screenRect.height - rect.height >> 1;
                }
            } else {
                Engine.startTime = System.currentTimeMillis();
                this.setMode(_assetLoadMode);
            }
        } else if (super.mode == _assetLoadMode) {
            if (InputState.keyCancel) {
                InputState.resetKeys();
                Application.stopGame();
            }
            // The queue is filled only on the needsRedraw frame. With redrawSplash the splash
            // files are queued again along with the assets, so introLogo's art is part of this
            // load. After that frame, only the progress is polled.
            if (this.needsRedraw) {
                Engine.resetQueue();
                Engine.enqueueAll(Globals.assets.assetPaths);
                if (GameConfig.redrawSplash) {
                    Engine.enqueue(Globals.assets.splashBinPath);
                    Engine.enqueue(Globals.assets.splashPngPath);
                }
            }
            // loadPercent also sets the progress bar width in paint, and reaching 100 ends
            // this mode.
            this.loadPercent = Engine.getProgress();
            if (this.loadPercent >= 100) {
                this.setMode(_languageMode);
            }
        } else if (super.mode == _languageMode) {
            if (InputState.keyCancel) {
                InputState.resetKeys();
                Application.stopGame();
            }

            // A language that fails to load becomes a RuntimeException naming its code, which ends
            // this update call before the mode can change.
            try {
                Engine.initLanguage();
            } catch (IOException exception) {
                throw new RuntimeException("Can't init language: " + GameConfig.languageCodes[GameConfig.languageIndex]);
            }

            this.setMode(_menuInitMode);
        } else if (super.mode == _menuInitMode) {
            // Runs once after the language mode. Each back action sends the command that leads to
            // its parent: settings through _languageChangeCommand, player, help and credits
            // through _moreCommand, and the more menu through _mainReturnCommand.
            Globals.guiSprite = new Sprite(Globals.assets.ingameGuiBinPath, Globals.assets.ingameGuiPngPath);
            Globals.profile.init();
            this.buildMainMenu();

            this.settingsMenu = new MenuForm(this, new TextBlock(Resources.settingsTitle));
            this.settingsMenu.addAction(Resources.backLabel, 42, _languageChangeCommand);

            // With volumeControl, sound is a six-step choice: auto, then 1..5. Otherwise it is an
            // on/off toggle. Only one of volumeChoice and soundToggle is ever created, so
            // every later use branches on volumeControl the same way.
            if (GameConfig.volumeControl) {
                // The initial selection is volumeLevel while sound is on, and index 0 while it is
                // off.
                if (GameConfig.soundOn) {
                    this.volumeChoice = new OptionSelector(new TextBlock(Resources.soundLabel), new TextBlock[]{new TextBlock(Resources.soundOffOption), new TextBlock("1"), new TextBlock("2"), new TextBlock("3"), new TextBlock("4"), new TextBlock("5")}, new TextBlock(Resources.selectLabel), GameConfig.volumeLevel, _toggleSoundCommand);
                } else {
                    this.volumeChoice = new OptionSelector(new TextBlock(Resources.soundLabel), new TextBlock[]{new TextBlock(Resources.soundOffOption), new TextBlock("1"), new TextBlock("2"), new TextBlock("3"), new TextBlock("4"), new TextBlock("5")}, new TextBlock(Resources.selectLabel), 0, _toggleSoundCommand);
                }
            } else {
                this.soundToggle = new CheckBox(new TextBlock(Resources.soundLabel), GameConfig.soundOn, new TextBlock(Resources.selectLabel), _toggleSoundCommand);
            }

            this.musicToggle = new CheckBox(new TextBlock(Resources.musicLabel), GameConfig.musicOn, new TextBlock(Resources.selectLabel), _toggleMusicCommand);
            this.vibrationToggle = new CheckBox(new TextBlock(Resources.vibrationLabel), GameConfig.vibrationOn, new TextBlock(Resources.selectLabel), _toggleVibrationCommand);

            // The language options are shown as their raw codes from GameConfig.languageCodes, in
            // the same order, so a selected index is also a languageIndex.
            TextBlock[] languageOptions = new TextBlock[GameConfig.languageCodes.length];

            for (int index = 0; index < languageOptions.length; ++index) {
                languageOptions[index] = new TextBlock(GameConfig.languageCodes[index]);
            }

            this.languageChoice = new OptionSelector(new TextBlock(Resources.languageLabel), languageOptions, new TextBlock(Resources.selectLabel), GameConfig.languageIndex, _languageSelectCommand);

            // The sound widget goes first in the form, followed by music, vibration and language,
            // in the order they are added.
            if (GameConfig.volumeControl) {
                this.settingsMenu.addItem(this.volumeChoice);
            } else {
                this.settingsMenu.addItem(this.soundToggle);
            }

            this.settingsMenu.addItem(this.musicToggle);
            this.settingsMenu.addItem(this.vibrationToggle);
            this.settingsMenu.addItem(this.languageChoice);
            this.settingsMenu.build();

            this.playerMenu = new MenuForm(this, new TextBlock(Resources.playerTitle));
            this.playerMenu.addItem(new ScrollBar(new TextBlock(Resources.baseId + 45, Globals.assets.medalsBinPath, Globals.assets.medalsPngPath), 0));
            this.playerMenu.build();
            this.playerMenu.addAction(Resources.backLabel, 42, _moreCommand);

            // The help, credits and player screens each hold a single ScrollBar with their text.
            this.helpMenu = new MenuForm(this, new TextBlock(Resources.helpTitle));
            this.helpMenu.addAction(Resources.backLabel, 42, _moreCommand);
            this.helpMenu.addItem(new ScrollBar(new TextBlock(Resources.creditsText), 0));
            this.helpMenu.build();

            this.creditsMenu = new MenuForm(this, new TextBlock(Resources.creditsTitle));
            this.creditsMenu.addAction(Resources.backLabel, 42, _moreCommand);
            // Credits text is the title text, then the version followed by " ^", then the status
            // label; '^' is the same marker onError places between its parts.
            TextBlock versionLabel = new TextBlock(BubbleGame.titleTextId);
            versionLabel.appendText(this.versionName + " ^");
            versionLabel.appendText(Engine.labels[Resources.statusLabel]);
            this.creditsMenu.addItem(new ScrollBar(versionLabel, 0));
            this.creditsMenu.build();

            // The more menu lists stats, player, settings, help, social and credits, in the order
            // added, each sending the command that opens its mode.
            this.moreMenu = new MenuList(this);
            this.moreMenu.addAction(Resources.backLabel, 42, _mainReturnCommand);
            this.moreMenu.addItem(Resources.baseId + 27, _statsCommand);
            this.moreMenu.addItem(Resources.playerTitle, _playerCommand);
            this.moreMenu.addItem(Resources.settingsTitle, _settingsCommand);
            this.moreMenu.addItem(Resources.helpTitle, _helpPageCommand);
            this.moreMenu.addItem(Resources.socialLabel, _socialCommand);
            this.moreMenu.addItem(Resources.creditsTitle, _creditsCommand);

            // Engine.startTime held the clock at the end of the intro, so subtracting turns it
            // into the loading time: for example 13,500 − 10,000 = 3,500 ms.
            Engine.startTime = System.currentTimeMillis() - Engine.startTime;
            this.setMode(_titleMode);
        } else if (super.mode == _titleMode) {
            if (this.needsRedraw) {
                // Built on entry and laid out to the screen width, so paint can take its height
                // when placing it above the bar.
                this.footerLabel = new TextBlock(Resources.footerText);
                this.footerLabel.layout(GameConfig.screenRect.width);
            }
            // Any key or tap moves on to the menu. The input is consumed first so that the same
            // press does not also pick a menu item.
            if (InputState.keyAny || InputState.tapTracker.active) {
                InputState.resetKeys();
                InputState.releaseLastKey();
                InputState.tapTracker.consume();
                // With redrawSplash the assets are loaded again from a queue without the splash
                // files, and introLogo is set to null so no later mode draws it.
                if (GameConfig.redrawSplash) {
                    Engine.resetQueue();
                    Engine.enqueueAll(Globals.assets.assetPaths);
                    Engine.loadQueued();
                    this.introLogo = null;
                }

                // The main menu opens with the sound question on top: OK sends _soundOnCommand and
                // Cancel sends _soundOffCommand.
                this.mainMenu.showOverlay(Resources.soundPrompt, Resources.okLabel, _soundOnCommand, Resources.cancelLabel, _soundOffCommand);
                this.setMode(_mainMenuMode);
            }
        } else if (super.mode == _mainMenuMode) {
            // Example: an elapsed time of 33 makes startTime 33, which is above 0, so the flag
            // clears on that frame. A frame with 0 elapsed keeps it armed.
            if (startTimeValid && (startTime += elapsed) > 0L) {
                startTime = 0L;
                startTimeValid = false;
            }
            this.mainMenu.update(elapsed);
            updateParticles(elapsed);
            if (InputState.tapTracker.active && !this.mainMenu.hasOverlay()) {
                return;
            }
        } else if (super.mode == _profileMode) {
            // The profile screen runs until it reports finished, then the app returns to whichever
            // mode was active before it.
            Globals.profile.tick(elapsed);
            if (Globals.profile.finished) {
                this.setMode(this.previousMode);
            }
            updateParticles(elapsed);
        } else if (super.mode == _optionsMode) {
            if (this.needsRedraw) {
                if (GameConfig.volumeControl) {
                    // The widgets are refreshed from GameConfig on entry, so changes made
                    // elsewhere, such as the sound prompt, show up here. While sound is on, a
                    // volume level of 0 becomes 1, so the choice never shows "auto" with sound on.
                    if (GameConfig.soundOn) {
                        if (GameConfig.volumeLevel == 0) {
                            GameConfig.volumeLevel = 1;
                        }
                        this.volumeChoice.setSelected(GameConfig.volumeLevel);
                    } else {
                        this.volumeChoice.setSelected(0);
                    }
                } else {
                    this.soundToggle.checked = GameConfig.soundOn;
                }
                this.musicToggle.checked = GameConfig.musicOn;
                this.vibrationToggle.checked = GameConfig.vibrationOn;
                this.languageChoice.setSelected(GameConfig.languageIndex);
            }

            this.settingsMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _statsMode) {
            this.statsMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _moreMode) {
            this.moreMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _socialMode) {
            // The social screen is a MenuScreen singleton that was shown by _socialCommand. It is
            // ticked here and left when it reports finished.
            BaseScreen screen = MenuScreen.getInstance();
            screen.tick(elapsed);
            updateParticles(elapsed);
            if (screen.finished) {
                this.setMode(this.previousMode);
            }
        } else if (super.mode == _playerMode) {
            this.playerMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _helpPageMode) {
            this.helpMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _creditsMode) {
            this.creditsMenu.update(elapsed);
            updateParticles(elapsed);
        } else if (super.mode == _playMode) {
            // While _playMode is active, Globals.gamePlay gets every frame. When it reports finished,
            // control returns to the main menu mode and the menu sound restarts.
            Globals.gamePlay.tick(elapsed);
            if (Globals.gamePlay.finished) {
                this.setMode(_mainMenuMode);
                this.buildMainMenu();
                AudioController.play(Resources.menuSound, -1);
            }
        } else if (super.mode == _errorMode) {
            // errorMenu is set by onError before it switches to this mode, so it exists whenever
            // this branch runs.
            this.errorMenu.update(elapsed);
            // KEY_NUM0 is the '0' key, the one named in the error text.
            if (InputState.keyAny && InputState.lastKey == Canvas.KEY_NUM0) {
                Application.stopGame();
            }
        }
    }

    /**
     * Rebuilt whenever a game starts so it starts fresh. The website entry is left out when
     * partnerCode is "0" after trimming, or unset because sms.ini and the WAP-Games property give
     * no value.
     */
    private void buildMainMenu() {
        // Items appear in addItem order: online game, phone game, resume if available, profile,
        // website if set, then help, which opens the more menu. The exit action shows the confirm
        // overlay.
        this.mainMenu = new MenuList(this);
        this.mainMenu.addAction(Resources.exitPrompt, 43, _exitPromptCommand);
        this.mainMenu.addItem(Resources.baseId + 23, _onlineGameCommand);
        this.mainMenu.addItem(Resources.baseId + 22, _phoneGameCommand);
        if (Globals.gamePlay.game.resumeAvailable) {
            this.mainMenu.addItem(Resources.resumeLabel, _resumeCommand);
        }
        this.mainMenu.addItem(Resources.profileLabel, _profileCommand);
        // For example, " 0 " trims to "0" and hides the entry, while any other value shows it and
        // becomes the address the entry opens.
        if (this.partnerCode != null && !this.partnerCode.trim().equals("0")) {
            this.mainMenu.addItem(Resources.websiteLabel, _websiteCommand);
        }
        this.mainMenu.addItem(Resources.helpLabel, _moreCommand);
    }

    /**
     * Every menu built in this class reports here with the command number it was given, and each
     * branch handles one command constant.
     */
    public final void onCommand(final Object src, final int cmd) {
        if (cmd == _exitPromptCommand) {
            // The confirmation overlay sends _exitCommand on OK and _mainReturnCommand on cancel.
            this.mainMenu.showOverlay(Resources.confirmPrompt, Resources.okLabel, _exitCommand, Resources.cancelLabel, _mainReturnCommand);
        } else if (cmd == _resumeCommand) {
            // Same setup as beginSurvey, but it reopens the saved game through open(11) instead of
            // starting a new one.
            this.setMode(_playMode);
            this.surveyStarted = true;
            this.buildMainMenu();
            if (GameConfig.musicOn) {
                AudioController.stop();
            }

            Globals.gamePlay.open(11);
        } else if (cmd == _openBrowserCommand) {
            // Back to the main menu first, so the menu is what shows if the app keeps running
            // after the open attempt.
            this.setMode(_mainMenuMode);
            try {
                if (Application.openUrl(null)) {
                    Application.stopGame();
                }
            } catch (Exception e) {
                return;
            }
        } else if (cmd == _onlineGameCommand) {
            // surveyCompleted records which kind of game is running: false for an online game and
            // true for the phone game below. Unlike the phone and resume paths, this one leaves
            // surveyStarted as it is.
            this.surveyCompleted = false;
            this.setMode(_playMode);
            this.buildMainMenu();
            if (GameConfig.musicOn) {
                AudioController.stop();
            }

            Globals.gamePlay.startOnlineGame();
        } else if (cmd == _phoneGameCommand) {
            this.surveyCompleted = true;
            this.beginSurvey();
        } else if (cmd == _settingsHideCommand) {
            this.settingsMenu.hideOverlay();
        } else if (cmd == _settingsCloseCommand) {
            this.settingsMenu.hideOverlay();
        } else if (cmd == _exitModeCommand) {
            this.setMode(_exitMode);
        } else if (cmd == _exitSurveyConfirmCommand) {
            // OK on this overlay sends _surveyContinueCommand, and cancel sends
            // _mainReturnCommand.
            this.mainMenu.showOverlay(Resources.exitSurveyPrompt, Resources.okLabel, _surveyContinueCommand, Resources.cancelLabel, _mainReturnCommand);
        } else if (cmd == _surveyContinueCommand) {
            this.mainMenu.hideOverlay();
            // surveyDone is set before the browser opens. It only reaches the store at the next
            // saveGame call.
            this.surveyDone = true;
            Application.prepareBrowser();
            this.buildMainMenu();
            this.setMode(_mainMenuMode);
            // When openUrl returns true, the app stops. Otherwise it stays on the rebuilt main
            // menu.
            if (Application.openUrl(this.surveyUrl)) {
                Application.stopGame();
            }
        } else if (cmd == _profileCommand) {
            // The profile screen is shown first, then _profileMode ticks it until it reports
            // finished.
            Globals.profile.show();
            this.setMode(_profileMode);
        } else if (cmd == _settingsCommand) {
            this.setMode(_optionsMode);
        } else if (cmd == _playerCommand) {
            this.setMode(_playerMode);
        } else if (cmd == _websiteCommand) {
            this.setMode(_mainMenuMode);
            // partnerCode is passed as the address; when openUrl returns true, the app stops.
            if (Application.openUrl(this.partnerCode)) {
                Application.stopGame();
            }
        } else if (cmd == _statsCommand) {
            // Rebuilt on every visit so the counts read from BubbleGame and GameScreen are
            // current.
            Globals.appScreen.stopMedia();
            this.statsMenu = new MenuForm(this, new TextBlock(Resources.baseId + 27));
            this.statsMenu.addAction(Resources.backLabel, 42, _moreCommand);
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 28), new TextBlock(Integer.toString(BubbleGame.gamesPlayed))));
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 33), new TextBlock(Integer.toString(GameScreen.winCount))));
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 29), new TextBlock(Integer.toString(GameScreen.lossCount))));
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 30), new TextBlock(Integer.toString(GameScreen.tieCount))));
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 31), new TextBlock(Integer.toString(BubbleGame.cancelCount))));
            this.statsMenu.addItem(new RangeBar(new TextBlock(Resources.baseId + 32), new TextBlock(Integer.toString(GameScreen.bestScore))));
            this.statsMenu.build();
            this.setMode(_statsMode);
        } else if (cmd == _moreCommand) {
            this.setMode(_moreMode);
        } else if (cmd == _mainReturnCommand) {
            // Returning to the main menu also saves, so settings and flags changed since the last
            // save reach the store.
            this.mainMenu.hideOverlay();
            this.setMode(_mainMenuMode);
            this.saveGame();
        } else if (cmd == _languageChangeCommand) {
            // The first back press after a language pick shows a notice whose only button sends
            // this same command. Since languageChanged is then false, that second press closes
            // settings, returns to the more menu and saves.
            if (GameConfig.languageChanged) {
                Globals.log("ConfigIni.currentLanguageWasChanged = " + GameConfig.languageChanged);
                GameConfig.languageChanged = false;
                this.settingsMenu.showOverlay(new TextBlock(Resources.languageChangedMsg), Resources.reloadLabel, _languageChangeCommand, -1, -1);
            } else {
                this.settingsMenu.hideOverlay();
                this.mainMenu.hideOverlay();
                this.setMode(_moreMode);
                this.saveGame();
            }
        } else if (cmd == _playerCommand) {
            this.setMode(_playerMode);
        } else if (cmd == _toggleSoundCommand) {
            if (GameConfig.volumeControl) {
                // The selected index becomes volumeLevel, and sound counts as on for any index above
                // 0. The volume is index * 20: 3 gives 60 and 0 gives 0.
                GameConfig.soundOn = (GameConfig.volumeLevel = this.volumeChoice.getSelected()) > 0;
                AudioController.setVolume(GameConfig.volumeLevel * 20);
            } else {
                GameConfig.soundOn = this.soundToggle.checked;
            }

            // Audio is prepared here only when sound ends up on and AudioController has not been
            // prepared yet.
            if (GameConfig.soundOn && !AudioController.prepared) {
                AudioController.prepare(Resources.firstSound, Resources.soundCount, GameConfig.useManyPlayers, GameConfig.useThread, GameConfig.useResetPos, GameConfig.enableStop);
            }
        } else if (cmd == _toggleMusicCommand) {
            // The assignment is the test: musicOn takes the toggle's value and the branch
            // follows it.
            if (GameConfig.musicOn = this.musicToggle.checked) {
                if (!AudioController.prepared) {
                    AudioController.prepare(Resources.firstSound, Resources.soundCount, GameConfig.useManyPlayers, GameConfig.useThread, GameConfig.useResetPos, GameConfig.enableStop);
                }

                // When sound is on, any playing audio is stopped before the menu sound starts.
                if (GameConfig.soundOn) {
                    AudioController.stop();
                }

                AudioController.play(Resources.menuSound, -1);
            } else {
                AudioController.stop();
            }
        } else if (cmd == _toggleVibrationCommand) {
            // As with music, the assignment is the test. Turning vibration on triggers one
            // vibrate(500) as feedback.
            if (GameConfig.vibrationOn = this.vibrationToggle.checked) {
                Application.vibrate(500);
            }
        } else if (cmd == _languageSelectCommand) {
            GameConfig.languageIndex = (byte) this.languageChoice.getSelected();
            // A pick only counts as a change when there is more than one language. That flag
            // drives the notice shown in _languageChangeCommand.
            GameConfig.languageChanged = GameConfig.languageCodes.length > 1;
        } else if (cmd == _helpPageCommand) {
            this.setMode(_helpPageMode);
        } else if (cmd == _socialCommand) {
            MenuScreen.getInstance().show();
            this.setMode(_socialMode);
        } else if (cmd == _creditsCommand) {
            this.setMode(_creditsMode);
        } else if (cmd == _exitCommand) {
            Application.stopGame();
        } else if (cmd == _settingsPlayCommand) {
            // Starts the same phone game as _phoneGameCommand, but leaves surveyCompleted as it
            // is.
            this.settingsMenu.hideOverlay();
            this.beginSurvey();
        } else if (cmd == _soundOnCommand) {
            // Sound on: both flags are set and the volume level becomes 2, and the widgets are
            // updated to match so the settings screen agrees. It also arms the one-tick startTime flag
            // checked in the main menu mode.
            GameConfig.soundOn = true;
            GameConfig.musicOn = true;
            GameConfig.volumeLevel = 2;
            if (GameConfig.volumeControl) {
                this.volumeChoice.setSelected(GameConfig.volumeLevel);
            } else {
                this.soundToggle.checked = GameConfig.soundOn;
            }

            this.musicToggle.checked = GameConfig.musicOn;

            AudioController.prepare(Resources.firstSound, Resources.soundCount, GameConfig.useManyPlayers, GameConfig.useThread, GameConfig.useResetPos, GameConfig.enableStop);
            AudioController.play(Resources.menuSound, -1);
            this.mainMenu.hideOverlay();
            startTimeValid = true;
            startTime = 0L;
            this.setMode(_mainMenuMode);
        } else if (cmd == _soundOffCommand) {
            // Mirrors the sound-on answer, but clears both flags and sets the widgets to off.
            // volumeLevel is kept, and no audio is prepared or stopped.
            GameConfig.soundOn = false;
            GameConfig.musicOn = false;
            if (GameConfig.volumeControl) {
                this.volumeChoice.setSelected(0);
            } else {
                this.soundToggle.checked = GameConfig.soundOn;
            }

            this.musicToggle.checked = GameConfig.musicOn;
            this.mainMenu.hideOverlay();
            startTimeValid = true;
            startTime = 0L;
            this.setMode(_mainMenuMode);
        }
    }

    /**
     * Writes the layout that update reads back: SaveSerializer state, a 0 marker byte
     * (non-negative, so the load reads the fields), then the fields in fixed order. Everything
     * goes through XorOutputStream with GameConfig.resKey, the key the load's
     * DecryptInputStream uses. Failures are printed and swallowed, so a failed save leaves the
     * previous record in place.
     */
    public final void saveGame() {
        // The XOR stream sits between the DataOutputStream and the byte buffer, so the array taken
        // after the last write is already encoded.
        final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(new XorOutputStream(byteStream, GameConfig.resKey));
        RecordStore openRecordStore = null;
        try {
            SaveSerializer.writeState(dataOutputStream);
            Globals.profile.save(false);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(GameConfig.languageIndex);
            dataOutputStream.writeBoolean(this.surveyStarted);
            dataOutputStream.writeInt(GameConfig.volumeLevel);
            dataOutputStream.writeBoolean(GameConfig.soundOn);
            dataOutputStream.writeBoolean(GameConfig.musicOn);
            dataOutputStream.writeBoolean(GameConfig.vibrationOn);
            dataOutputStream.writeInt(this.savedProgress);
            dataOutputStream.writeLong(this.sessionStartMs);
            dataOutputStream.writeBoolean(this.surveyDone);
            final byte[] array = byteStream.toByteArray();
            // The store is created if missing. setRecord(1) throws when the store has no record 1,
            // and addRecord then creates it.
            openRecordStore = RecordStore.openRecordStore("game", true);
            try {
                openRecordStore.setRecord(1, array, 0, array.length);
            } catch (Exception setFailed) {
                try {
                    openRecordStore.addRecord(array, 0, array.length);
                } catch (final Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } catch (OutOfMemoryError outOfMemory) {
            outOfMemory.printStackTrace();
        } finally {
            try {
                if (openRecordStore != null) {
                    openRecordStore.closeRecordStore();
                }
            } catch (Exception ignored) { }
            try {
                dataOutputStream.close();
            } catch (Exception ignored) { }
            try {
                byteStream.close();
            } catch (Exception ignored) { }
            System.gc();
        }
    }

    public final void stopMedia() {
        AudioController.stop();
    }

    /**
     * The menu sound restarts only outside _playMode and only when musicOn is on.
     */
    public final void resumeMusic() {
        // For example, resumeMusic during a game does nothing, and after the game ends the
        // play-mode branch of update restarts the menu sound itself.
        if (super.mode != _playMode && GameConfig.musicOn) {
            AudioController.play(Resources.menuSound, -1);
        }
    }

    public static void releaseResources() {
        Engine.release();
    }

    /**
     * Only draws; every mode change happens in update or onCommand. The startup modes fill the
     * screen with 16777215 (0xFFFFFF) before drawing their logo, so no earlier frame shows around
     * it.
     */
    protected final void paint(final Graphics graphics) {
        if (super.mode == _splashMode) {
            if (this.splashLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.splashLogo.paint(graphics);
            }
        } else if (super.mode == _fontsLoadMode) {
            if (this.splashLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.splashLogo.paint(graphics);
            }
        } else if (super.mode == _introMode) {
            // The splash logo stays on screen until the intro logo has loaded, then the intro logo
            // replaces it.
            if (this.introLogo == null && this.splashLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.splashLogo.paint(graphics);
            }
            if (this.introLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.introLogo.paint(graphics);
            }
        } else if (super.mode == _assetLoadMode || super.mode == _languageMode || super.mode == _menuInitMode) {
            graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
            if (GameConfig.redrawSplash && this.introLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.introLogo.paint(graphics);
            }
            // Loading progress bar along the bottom edge.
            graphics.setColor(16262399);
            // The bar is 5 px tall, and its width is screen width × loadPercent / 100, for example
            // 240 × 50 / 100 = 120.
            graphics.fillRect(0, GameConfig.screenRect.height - 5, GameConfig.screenRect.width * this.loadPercent / 100, 5);
        } else if (super.mode == _titleMode) {
            if (GameConfig.redrawSplash && this.introLogo != null) {
                graphics.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
                this.introLogo.paint(graphics);
            }
            // loadPercent reached 100 to leave the asset-load mode, so here the bar spans the
            // whole width.
            graphics.setColor(16262399);
            graphics.fillRect(0, GameConfig.screenRect.height - 5, GameConfig.screenRect.width * this.loadPercent / 100, 5);
            // The footer sits just above the bar: with a height of 320 and a 20 px label, y = 320
            // − 5 − 20 = 295.
            this.footerLabel.draw(graphics, 0, GameConfig.screenRect.height - 5 - this.footerLabel.getHeight(), 0);
        } else if (super.mode == _mainMenuMode) {
            // Each menu mode draws the background, then the snow, then its menu, so the menu is on
            // top.
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.mainMenu.paint(graphics);
        } else if (super.mode == _profileMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            Globals.profile.paint(graphics);
        } else if (super.mode == _optionsMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.settingsMenu.paint(graphics);
        } else if (super.mode == _moreMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.moreMenu.paint(graphics);
        } else if (super.mode == _statsMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.statsMenu.paint(graphics);
        } else if (super.mode == _playerMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.playerMenu.paint(graphics);
        } else if (super.mode == _helpPageMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.helpMenu.paint(graphics);
        } else if (super.mode == _creditsMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            this.creditsMenu.paint(graphics);
        } else if (super.mode == _socialMode) {
            Painter.drawBackground(graphics);
            paintParticles(graphics);
            MenuScreen.getInstance().paint(graphics);
        } else if (super.mode == _playMode) {
            // During a game, only the game draws; there is no background or snow.
            Globals.gamePlay.paint(graphics);
        } else if (super.mode == _errorMode) {
            Painter.drawBackground(graphics);
            this.errorMenu.paint(graphics);
        }
    }

    public static int getPlatformScore() {
        return BubbleGame.computeScore();
    }

    public final int getSavedProgress() {
        return this.savedProgress;
    }

    public final String getVersionName() {
        return this.versionName;
    }

    /**
     * Only the first error is shown. A later one, while already in error mode, is only printed so
     * the original message stays on screen.
     */
    public final void onError(final Throwable throwable) {
        throwable.printStackTrace();
        // A later error while already in error mode keeps the first message on screen.
        if (super.mode != _errorMode) {
            final StringBuffer sb = new StringBuffer();
            // The mode is the raw counter value, so an error during a game reads "Game mode: 15".
            sb.append("Game mode: " + super.mode + '^');
            sb.append("Exception: " + throwable.toString() + '^');
            sb.append("Press [0] to exit");
            this.errorMenu = new MenuForm(this, new TextBlock());
            this.errorMenu.addItem(new ScrollBar(new TextBlock(sb.toString()), 10, 1));
            this.errorMenu.build();
            this.setMode(_errorMode);
        }
    }

    public static void paintParticles(final Graphics graphics) {
        // Draws nothing until both snow files are in the Engine cache. Then it paints slots
        // flakeCount − 1 down to 0.
        if (Engine.getResource(Globals.assets.snowBinPath) == null || Engine.getResource(Globals.assets.snowPngPath) == null) {
            return;
        }
        short index = flakeCount;
        while (--index >= 0) {
            snowflakes[index].paint(graphics);
        }
    }

    public static void updateParticles(final long elapsed) {
        // While either snow file is missing, nothing moves and the spawn counter stands still.
        if (Engine.getResource(Globals.assets.snowBinPath) != null && Engine.getResource(Globals.assets.snowPngPath) != null) {
            short index = flakeCount;
            while (--index >= 0) {
                flakeTimers[index] = (int) (flakeTimers[index] + elapsed);
                // y is recomputed from the timer on every update rather than stepped: height ×
                // timer / delay, for example 320 × 6000 / 12000 = 160, so each flake takes its
                // whole delay to cross the screen.
                snowflakes[index].position.y = GameConfig.screenRect.height * flakeTimers[index] / flakeTargetDelays[index];
                snowflakes[index].update(elapsed);
                // A flake that reached the bottom starts again at the top.
                if (flakeTimers[index] >= flakeTargetDelays[index]) {
                    // A respawned flake takes its x from Engine.now modulo the width.
                    snowflakes[index].position.x = (short) (Engine.now % GameConfig.screenRect.width);
                    snowflakes[index].position.y = 0;
                    flakeTimers[index] = 0;
                    // The new fall time is 10000 to 14999 ms and the new frame is 0 to 4. Math.abs
                    // of each remainder keeps both values non-negative.
                    flakeTargetDelays[index] = 10000 + Math.abs(Engine.random.nextInt() % 5000);
                    snowflakes[index].setFrame(Math.abs(Engine.random.nextInt() % 5));
                    snowflakes[index].reset();
                }
            }
            // Five calls are skipped between spawns, so one flake is added on every sixth call.
            if (flakeSpawnCounter < 5) {
                ++flakeSpawnCounter;
                return;
            }
            // The test flakeCount + 1 < 75 stops spawning at 74 flakes. After that, the counter
            // stays at 5 and the existing flakes keep recycling.
            if (flakeCount + 1 < 75) {
                snowflakes[flakeCount] = new Sprite(Globals.assets.snowBinPath, Globals.assets.snowPngPath);
                snowflakes[flakeCount].position.x = Math.abs(Engine.random.nextInt() % GameConfig.screenRect.width);
                // A new flake starts above the top edge, up to a quarter of the screen height
                // higher.
                snowflakes[flakeCount].position.y = -Math.abs(Engine.random.nextInt() % (GameConfig.screenRect.height >> 2));
                flakeTargetDelays[flakeCount] = 10000 + Math.abs(Engine.random.nextInt() % 5000);
                flakeTimers[flakeCount] = 0;
                snowflakes[flakeCount].setFrame(Math.abs(Engine.random.nextInt() % 5));
                snowflakes[flakeCount].reset();
                ++flakeCount;
                flakeSpawnCounter = 0;
            }
        }
    }
}
