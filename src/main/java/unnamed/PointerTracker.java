package unnamed;

/**
 * One kind of pointer event (tap, drag, final move) as InputState reports it: active until a
 * consumer takes it, at position, moved by delta.
 */
public final class PointerTracker {

	public boolean active = false;
	public final Point position = new Point();
	public final Point delta = new Point();

	public final void consume() {
		active = false;
	}
}
