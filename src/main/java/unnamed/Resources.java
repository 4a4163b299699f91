/*
 * Holds only compile-time int constants, so every use is inlined into the calling code. Text ids
 * fall in two runs: the shared ones, 0..46, and the game's block, which starts at 47. Sound ids
 * are a separate numbering that starts again at 0.
 */
package unnamed;

/**
 * Text ids (indexes into Engine.labels / Engine.texts, as numbered in the language files) and
 * sound ids (indexes into res.ini "sounds"). The code also names the text ids 6 (the result
 * dialog's button), 9 and 10 (the dialog buttons) directly.
 */
public final class Resources {
	/**
	 * The shared ids run without gaps from 0 here to INPUT_HINT at 46, so baseId at 47 begins
	 * right after them.
	 */
	public static final int title = 0;
	public static final int mainTitle = 1;
	public static final int menuTitle = 2;
	public static final int backLabel = 3;
	/**
	 * MenuForm uses this as the soft key label of the action buttons it adds, and ProfileScreen
	 * uses it for its name field and avatar grid.
	 */
	public static final int selectLabel = 4;
	public static final int reloadLabel = 5;
	public static final int menuLabel = 6;
	public static final int sendLabel = 7;
	public static final int itemLabel = 8;
	public static final int okLabel = 9;
	public static final int cancelLabel = 10;
	public static final int helpLabel = 11;
	/**
	 * ProfileScreen's form title; playerTitle (27) labels its name field.
	 */
	public static final int profileLabel = 12;
	public static final int websiteLabel = 13;
	public static final int socialLabel = 14;
	public static final int exitPrompt = 15;
	public static final int confirmPrompt = 16;
	public static final int soundPrompt = 17;
	public static final int exitSurveyPrompt = 18;
	public static final int footerText = 19;
	public static final int settingsTitle = 20;
	public static final int soundLabel = 21;
	public static final int soundOffOption = 22;
	public static final int musicLabel = 23;
	public static final int vibrationLabel = 24;
	public static final int languageLabel = 25;
	public static final int languageChangedMsg = 26;
	public static final int playerTitle = 27;
	public static final int helpTitle = 28;
	public static final int helpText = 29;
	public static final int creditsTitle = 30;
	public static final int creditsText = 31;
	public static final int statusLabel = 32;
	public static final int smsLabel = 33;
	public static final int numberLabel = 34;
	public static final int numberHint = 35;
	public static final int contactsTitle = 36;
	public static final int noContactsText = 37;
	public static final int sendingText = 38;
	public static final int textContinue = 39;
	public static final int textNewGame = 40;
	public static final int messageKey = 41;
	public static final int loadingText = 42;
	public static final int ALPHA_INPUT_HELP = 43;
	public static final int NUMERIC_INPUT_HELP = 44;
	public static final int NUMERIC_INPUT_HELP_ALT = 45;
	public static final int INPUT_HINT = 46;
	/** The game's block: baseId + 0..47. */
	public static final int baseId = 47;
	/** showMessage's hints are baseId + 15..21. */
	public static final int messageBase = baseId;
	/**
	 * Works out to 47 + 48 = 95.
	 */
	public static final int resumeLabel = baseId + 48;

	/**
	 * A sound id of 0 and a text id of 0 name different entries, since they index different
	 * tables.
	 */
	public static final int menuSound = 0;
	public static final int winSound = 1;
	public static final int loseSound = 2;
	public static final int SOUND_SHOOT = 3;
	public static final int SOUND_COMBO = 4;
	public static final int SOUND_SPECIAL = 5;
	public static final int SOUND_GAME_OVER = 6;
	/** The sound list for AudioController.prepare: first id and count. */
	public static final int firstSound = 0;
	/**
	 * With firstSound 0, a count of 7 spans ids 0..6, from menuSound to SOUND_GAME_OVER; a new
	 * sound needs this count raised.
	 */
	public static final int soundCount = 7;
}
