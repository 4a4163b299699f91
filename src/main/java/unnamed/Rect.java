package unnamed;

/**
 * Used to save information about a point's location and size.
 */
public final class Rect {
	
	// These represent the top left points of the rect
	public int x = 0;
	public int y = 0;
	// These represent the width and height from the position
	public int width = 0;
	public int height = 0;
	
	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
	
	public Rect() {}
	
	public Rect(Rect toCopy) {
		x = toCopy.x;
		y = toCopy.y;
		width = toCopy.width;
		height = toCopy.height;
	}
	
	/**
	 * Returns a formatted string containing this Rect's information.
	 */
	public final String toString() {
		return "<" + x + ", " + y + ", " + width + ", " + height + ">";
	}
}
