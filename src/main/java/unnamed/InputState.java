/*
 * Holds the global key flags and turns raw pointer callbacks into tap, drag and drag-end events.
 * setKey maps device key codes to logical flags; resetKeys and releaseLastKey clear them. The
 * pointer callbacks only record points and times. processPointer then turns that record into
 * tracker state, which readers take and consumeTrackers clears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class InputState
{
	/**
	 * Set when a release counts as a tap; it holds the release point.
	 */
	public static final PointerTracker tapTracker = new PointerTracker();

	public static final PointerTracker dragTracker = new PointerTracker();

	public static final PointerTracker dragEndTracker = new PointerTracker();

	/**
	 * Nothing in this class sets this tracker; consumeTrackers clears it with the others.
	 */
	private static PointerTracker tapTrackerD = new PointerTracker();

	private static boolean releasePending = false;

	private static boolean dragPending = false;

	/**
	 * True after a drag, until a release closes the gesture with a final move.
	 */
	private static boolean moveQueued = false;

	private static long pressTime = 0L;

	private static long releaseTime = 0L;

	private static Point downPoint = new Point();

	private static Point upPoint = new Point();

	private static Point dragPoint = new Point();

	private static Point lastPoint = new Point();

	/**
	 * delta holds the movement of the segment now being processed. accumulated collects the
	 * segments since the press and is used by the tap test.
	 */
	private static Point delta = new Point();

	private static Point accumulated = new Point();

	static {
		new FlagToggler();
		String[] debugOptions = {"fps", "memory", "LOCAL_PLAYER_IS_AI_ON/OFF"};
	}

	private static byte keyBit = 0;

	/**
	 * keyBit goes up by one after each declaration, so KEY_LEFT, KEY_RIGHT and KEY_FIRE are 0, 1
	 * and 2.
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
	 * A true mode means a press. Only the first matching branch applies, so the soft-key and
	 * delete codes from GameConfig win over the keypad and game-action checks that follow. Keys 1,
	 * 3, 7 and 9 set no flag except keyAny and lastKey.
	 */
	public static void setKey(int key, boolean mode)
	{
		if(mode) {
			lastKey = key;
			keyAny = true;
		}

		if(key == Canvas.KEY_NUM5) {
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
		else if(key == Canvas.KEY_NUM2) {
			keyPrev = mode;
		}
		else if(key == Canvas.KEY_NUM4) {
			keySelect = mode;
		}
		else if(key == Canvas.KEY_NUM6) {
			keyBack = mode;
		}
		else if(key == Canvas.KEY_NUM8) {
			keyNext = mode;
		}
		else if(key != Canvas.KEY_NUM1 && key != Canvas.KEY_NUM3 && key != Canvas.KEY_NUM7 && key != Canvas.KEY_NUM9) {
			if (key == Canvas.KEY_STAR) keyHold = mode;
			else if (key == Canvas.KEY_POUND) keyCancel = mode;
			else {
				// Only keys not matched by any explicit code reach the game-action mapping. RIGHT
				// maps to keyBack and LEFT to keySelect, the same as keypad 6 and 4.
				switch (Globals.gameCanvas.getGameAction(key)) {
				case Canvas.RIGHT:
					keyBack = mode;
					break;
				case Canvas.FIRE:
					keyHold = mode;
					keyDown = mode;
					break;
				case Canvas.DOWN:
					keyNext = mode;
					break;
				case Canvas.UP:
					keyPrev = mode;
					break;
				case Canvas.LEFT:
					keySelect = mode;
					break;
				}
			}
		}

	}

	public static void releaseLastKey()
	{
		keyAny = false;
		// Clears only the flags of the most recently pressed key.
		setKey(lastKey, false);
	}

	/**
	 * Clears every logical flag except keyLeft, keyRight and keyUp, which are left as they are.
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

	public static final void consumeTrackers()
	{
		tapTracker.consume();
		dragTracker.consume();
		dragEndTracker.consume();
		tapTrackerD.consume();
	}

	public static final void pointerPressed(int x, int y)
	{
		downPoint.x = x;
		downPoint.y = y;
		pressTime = System.currentTimeMillis();
		// lastPoint starts at the press point, so the first drag segment is measured from the
		// press.
		lastPoint.set(downPoint);
		delta.clear();
		accumulated.clear();
		lastEventType = 1;
		lastX = x;
		lastY = y;
	}

	public static final void pointerDragged(int x, int y)
	{
		// Pointer callbacks only record state; processPointer does the work.
		dragPending = true;
		moveQueued = true;
		dragPoint.x = x;
		dragPoint.y = y;
		lastEventType = 3;
		lastX = x;
		lastY = y;
	}

	public static final void pointerReleased(int x, int y)
	{
		releasePending = true;
		upPoint.x = x;
		upPoint.y = y;
		releaseTime = System.currentTimeMillis();
		lastEventType = 2;
		lastX = x;
		lastY = y;
	}

	public static final void processPointer()
	{
		if(dragPending) {
			dragPending = false;
			// For a press at (10,10) and a drag to (15,12), delta becomes (5,2) and lastPoint
			// moves to (15,12) for the next segment.
			delta.x += dragPoint.x - lastPoint.x;
			delta.y += dragPoint.y - lastPoint.y;
			accumulated.add(delta);
			lastPoint.set(dragPoint);
			// A drag processed together with the pointer-up goes to dragEndTracker as the final
			// move. Otherwise it goes to dragTracker as an ongoing drag.
			if(releasePending) {
				moveQueued = false;

				dragEndTracker.active = true;
				dragEndTracker.position.set(dragPoint);
				dragEndTracker.delta.set(delta);

				delta.clear();
			}
			else {
				dragTracker.active = true;
				dragTracker.position.set(dragPoint);
				dragTracker.delta.set(delta);

				delta.clear();
			}
		}

		// Update tap tracker on pointer up
		if(releasePending) {
			// A tap needs the release within 400 ms of the press and total movement within
			// gestureHoldMaxDeltaSquared.
			if ((releaseTime - pressTime) <= 400L
					&& accumulated.lengthSquared() <= Globals.constants.gestureHoldMaxDeltaSquared) {
				tapTracker.active = true;
				tapTracker.position.set(upPoint);
			}

			// If a drag was handled earlier and the pointer-up came later, this emits a final
			// dragEndTracker move from the last point to the release point.
			if (moveQueued) {
				moveQueued = false;

				delta.x = upPoint.x - lastPoint.x;
				delta.y = upPoint.y - lastPoint.y;

				dragEndTracker.active = true;
				dragEndTracker.position.set(upPoint);
				dragEndTracker.delta.set(delta);

				delta.clear();
			}

			// Clears the press and release record so the next gesture starts fresh.
			releasePending = false;
			pressTime = 0L;
			releaseTime = 0L;
			downPoint.clear();
			upPoint.clear();
		}
	}
}
