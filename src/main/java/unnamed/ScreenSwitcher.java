package unnamed;

/**
 * Checks for a saved game and shows the main menu with the appropriate entry
 */
final class ScreenSwitcher implements Runnable
{
	private final MenuScreen owner;
	
	ScreenSwitcher( MenuScreen owner )
	{
		this.owner = owner;
	}
	
	public final void run()
	{
		// Both branches show the same main menu. Only the TextBlock passed in differs, and it is
		// Continue when a save exists.
		if ( SaveSerializer.lastSendSucceeded() ) {
			MenuScreen.getMainMenu( owner ).showOverlay(new TextBlock(Resources.textContinue), Resources.menuTitle, 0, -1, -1);
		}
		else {
			MenuScreen.getMainMenu( owner ).showOverlay(new TextBlock(Resources.textNewGame), Resources.menuTitle, 0, -1, -1);
		}
	}
}
