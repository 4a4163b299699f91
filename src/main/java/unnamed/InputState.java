package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputState
{
	public static final PointerTracker tapTrackerA = new PointerTracker();

	public static final PointerTracker tapTrackerB = new PointerTracker();

	public static final PointerTracker tapTrackerC = new PointerTracker();

	private static PointerTracker tapTrackerD = new PointerTracker();

	private static boolean pressed = false;

	private static boolean released = false;

	private static boolean moveQueued = false;

	private static long pressTime = 0L;

	private static long releaseTime = 0L;

	private static Point downPoint = new Point();

	private static Point upPoint = new Point();

	private static Point dragPoint = new Point();

	private static Point lastPoint = new Point();

	private static Point delta = new Point();

	private static Point accumulated = new Point();

	static {
		new FlagToggler();
		String[] debugOptions = {"fps", "memory", "LOCAL_PLAYER_IS_AI_ON/OFF"};
	}

	private static byte keyBit = 0;

	/**
	 * The key constants are numbered 0, 1, 2 in declaration order through keyBit, so reordering
	 * these lines renumbers them.
	 */
	public static final byte KEY_LEFT = keyBit++;

	public static final byte KEY_RIGHT = keyBit++;

	public static final byte KEY_FIRE = keyBit++;

	public static boolean keyLeft;

	public static boolean keyRight;

	public static boolean keyUp;

	public static boolean keyDown = false;

	public static boolean keyPrev = false;

	public static boolean keyNext = false;

	public static boolean keySelect = false;

	public static boolean keyBack = false;

	public static boolean keyStart = false;

	public static boolean keyAlt = false;

	public static boolean keyHold = false;

	public static boolean keyCancel = false;

	public static boolean keyAny = false;

	public static boolean keyMenu = false;

	public static byte lastEventType = 0;

	public static int lastX = 0;

	public static int lastY = 0;

	public static int lastKey = 0;
	
	/**
	 * mode is true on press and false on release. A press records lastKey and keyAny so
	 * releaseLastKey can undo it. Codes are Canvas KEY_NUM values ('5' is 53). 1, 3, 7 and 9 are
	 * ignored, and '*' and '#' are checked before game actions.
	 */
	public static void setKey(int key, boolean mode)
	{
		if(mode) {
			lastKey = key;
			keyAny = true;
		}

		if(key == 53) {
			keyHold = mode;
			keyDown = mode;
		}
		else if(key == GameConfig.softkey1Code || key == GameConfig.softkey11Code || key == GameConfig.softkey3Code) {
			keyHold = mode;
			keyStart = mode;
		}
		else if(key == GameConfig.softkey2Code || key == GameConfig.softkey22Code) {
			keyCancel = mode;
			keyAlt = mode;
		}
		else if(key == GameConfig.deleteKeyCode) {
			keyCancel = mode;
		}
		else if(key == 50) {
			keyPrev = mode;
		}
		else if(key == 52) {
			keySelect = mode;
		}
		else if(key == 54) {
			keyBack = mode;
		}
		else if(key == 56) {
			keyNext = mode;
		}
		else if(key != 49 && key != 51 && key != 55 && key != 57) {
			if (key == 42) keyHold = mode;
			else if (key == 35) keyCancel = mode;
			else {
				// Game actions follow the keypad layout: RIGHT means back, LEFT means select, UP
				// means previous, DOWN means next, and FIRE means hold plus down.
				switch (((Canvas) Globals.gameCanvas).getGameAction(key)) {
				case 5:
					keyBack = mode;
					break;
				case 8:
					keyHold = mode;
					keyDown = mode;
					break;
				case 6:
					keyNext = mode;
					break;
				case 1:
					keyPrev = mode;
					break;
				case 2:
					keySelect = mode;
					break;
				}
			}
		}

	}

	/**
	 * Only the most recent key is released; earlier keys keep their flags.
	 */
	public static void releaseLastKey()
	{
		keyAny = false;
		setKey(lastKey, false);
	}

	/**
	 * keyLeft, keyRight and keyUp are not cleared here.
	 */
	public static void resetKeys()
	{
		keyDown = false;
		keyPrev = false;
		keyNext = false;
		keySelect = false;
		keyBack = false;
		keyStart = false;
		keyAlt = false;
		keyHold = false;
		keyCancel = false;
		keyAny = false;
		keyMenu = false;
		lastKey = 0;
	}

	public static final void updateTrackers()
	{
		tapTrackerA.consume();
		tapTrackerB.consume();
		tapTrackerC.consume();
		tapTrackerD.consume();
	}

	public static final void pointerPressed(int x, int y)
	{
		// A press resets the drag baseline and the total movement used for tap detection.
		downPoint.x = x;
		downPoint.y = y;
		pressTime = System.currentTimeMillis();
		lastPoint.set(downPoint);
		delta.clear();
		accumulated.clear();
		lastEventType = 1;
		lastX = x;
		lastY = y;
	}

	public static final void pointerDragged(int x, int y)
	{
		// Pointer callbacks only record state; processPointer does the work. released marks a
		// pending drag and pressed a pending pointer-up.
		released = true;
		moveQueued = true;
		dragPoint.x = x;
		dragPoint.y = y;
		lastEventType = 3;
		lastX = x;
		lastY = y;
	}

	public static final void pointerReleased(int x, int y)
	{
		pressed = true;
		upPoint.x = x;
		upPoint.y = y;
		releaseTime = System.currentTimeMillis();
		lastEventType = 2;
		lastX = x;
		lastY = y;
	}

	public static final void processPointer()
	{
		if(released) {
			released = false;
			// delta adds the move since the last processed drag point. accumulated keeps the
			// running total since the press.
			delta.x += dragPoint.x - lastPoint.x;
			delta.y += dragPoint.y - lastPoint.y;
			accumulated.add(delta);
			lastPoint.set(dragPoint);
			// A drag processed together with the pointer-up goes to tracker C as the final move.
			// Otherwise it goes to tracker B as an ongoing drag.
			if(pressed) {
				moveQueued = false;

				tapTrackerC.active = true;
				tapTrackerC.position.set(dragPoint);
				tapTrackerC.delta.set(delta);

				delta.clear();
			}
			else {
				tapTrackerB.active = true;
				tapTrackerB.position.set(dragPoint);
				tapTrackerB.delta.set(delta);

				delta.clear();
			}
		}

		// Update tap tracker on pointer up
		if(pressed) {
			// A tap needs the release within 400 ms of the press and total movement within
			// tapSlop.
			if ((releaseTime - pressTime) <= 400L
					&& accumulated.length() <= Globals.constants.gestureHoldMaxDeltaSquared) {
				tapTrackerA.active = true;
				tapTrackerA.position.set(upPoint);
			}

			// If a drag was handled earlier and the pointer-up came later, this emits a final C
			// move from the last point to the release point.
			if (moveQueued) {
				moveQueued = false;

				delta.x = upPoint.x - lastPoint.x;
				delta.y = upPoint.y - lastPoint.y;

				tapTrackerC.active = true;
				tapTrackerC.position.set(upPoint);
				tapTrackerC.delta.set(delta);

				delta.clear();
			}

			// Cleared so the next press starts fresh.
			pressed = false;
			pressTime = 0L;
			releaseTime = 0L;
			downPoint.clear();
			upPoint.clear();
		}
	}
}
