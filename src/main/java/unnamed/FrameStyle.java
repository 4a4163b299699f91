/*
 * Sprite frame ids and edge colours for BorderDrawer, indexed by style number.
 */
package unnamed;

public final class FrameStyle {

	public static final int[] topCornerIds = {10, 12};
	public static final int[] bottomCornerIds = {11, 13};
	public static final int[] borderColors   = {0xFFFFFF, 0xFFFFFF};
	
}
