package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Something updated and painted every frame.
 */
public abstract class Component {

	public abstract void update(long time);

	protected abstract void paint(Graphics g);
}
