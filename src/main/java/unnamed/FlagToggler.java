/*
 * Command listener that flips one InputState key flag chosen by actionId; -1 and any unmatched id
 * leave all flags unchanged.
 */
package unnamed;

final class FlagToggler implements CommandListener {

	public final void onCommand(Object source, int actionId) {
		if (actionId == -1) {
			return;
		}

		if (actionId == InputState.KEY_LEFT) {
			InputState.keyLeft = !InputState.keyLeft;
		} else if (actionId == InputState.KEY_RIGHT) {
			InputState.keyRight = !InputState.keyRight;
		} else if (actionId == InputState.KEY_FIRE) {
			InputState.keyUp = !InputState.keyUp;
		}
	}

}
