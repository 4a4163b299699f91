package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base for form items. bounds is relative to the owner, and callers pass the owner's offset to
 * paint and hitTest.
 */
public abstract class Widget {

	public TextBlock softKeyLabel = null;
	public int spacing = 4;
	public Rect bounds = new Rect();
	/**
	 * Starts false; subclasses such as BitFlagRow set it in their constructor.
	 */
	public boolean focusable = false;
	public boolean steppable = false;
	public boolean focused = false;

	public Widget(TextBlock softKeyLabel) {
		this.softKeyLabel = softKeyLabel;
	}

	public int getTop() {
		return bounds.y;
	}

	public int getBottom() {
		return bounds.y + bounds.height;
	}

	/**
	 * Adjusts maximal widget width
	 */
	public abstract void setWidth(int maxWidth);

	public void stepUp(){};

	public void stepDown(){};

	public boolean canStepUp() {
		return false;
	}

	public void onPress(CommandListener listener, int x, int y){};

	public void handleKeys(CommandListener listener){}

	public void tick(CommandListener listener, long dt){}

	public boolean canStepDown() {
		return false;
	}

	/**
	 * Checks if pointer event occurs within the widget
	 * @param e pointer event
	 * @param relativeX widget offset within owner
	 * @param relativeY widget offset within owner
	 * @return <code>true</code> if pointer event occurs within widget
	 */
	protected final boolean hitTest(PointerTracker e, int relativeX, int relativeY) {
		// Edges are inclusive on both sides, so a widget 10 wide at x=0 accepts x from 0 to 10.
		// Inactive events never hit.
		return e.active &&
			e.position.x - relativeX >= bounds.x &&
			e.position.x - relativeX <= bounds.x + bounds.width &&
			e.position.y - relativeY >= bounds.y &&
			e.position.y - relativeY <= bounds.y + bounds.height;

	}

	void paintFrame(Graphics g, int relativeX, int relativeY){}

	/**
	 * Only the body is drawn here. paintFrame has to be called separately when a frame is wanted.
	 */
	final void paint(Graphics g, int relativeX, int relativeY) {
		paintBody(g, relativeX, relativeY);
	}

	/**
	 * Actually draws widget content adjusting by offset
	 * @param g
	 * @param offsetX drawing x offset within owner
	 * @param offsetY drawing y offset within owner
	 */
	protected abstract void paintBody(Graphics g, int offsetX, int offsetY);
}
