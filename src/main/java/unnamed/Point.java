package unnamed;

/**
 * A point or a vector; lengthSquared() is the squared length.
 */
public final class Point {

	public int x = 0;
	public int y = 0;

	public Point() {}

	public Point(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void set(Point p) {
		x = p.x;
		y = p.y;
	}

	public final void clear() {
		x = 0;
		y = 0;
	}

	public final void add(Point p) {
		x += p.x;
		y += p.y;
	}

	public final int lengthSquared() {
		return x * x + y * y;
	}
}
