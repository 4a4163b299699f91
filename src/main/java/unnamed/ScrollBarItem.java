package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Editable text field drawn as a box of end caps and tiled middle sprites. A press or the start
 * key opens TextInputScreen with this item.
 */
public final class ScrollBarItem extends Widget  implements TextItem
{
	// appearance:
	private static Rect		style = null;		// style rectangle.

	// contents:
	private TextBlock		leftIcon = null;		// set it as null to disable.
	private TextBlock		text = null;
	private String		label;
	private int		labelStyle;
	private byte		labelFlags;

	// constructor:
	public ScrollBarItem (
		TextBlock		leftIcon,
		TextBlock		text,
		String		label,
		int		labelStyle,
		byte		labelFlags,
		TextBlock		parent)
	{
		super (parent);
		
		this.leftIcon = leftIcon;
		this.text = text;

		// style rectangle.
		if (style == null) {
			// The sprite 28 metrics are cached once in a static and shared by every instance. The
			// item height comes from them.
			style = Globals.guiSprite.getFrameRect (28);
		}
		bounds.height = style.height;

		visible = true;

		this.label = label;
		this.labelStyle = labelStyle;
		this.labelFlags = labelFlags;
	}

	public ScrollBarItem (
		TextBlock		text,
		String		label,
		int 		labelStyle,
		byte		labelFlags,
		TextBlock		parent)
	{
		super (parent);

		// No left icon is set here, so the text is always laid out over the full width.
		this.text = text;

		// style rectangle.
		if (style == null) {
			style = Globals.guiSprite.getFrameRect (28);
		}
		bounds.height = style.height;

		visible = true;

		this.label = label;
		this.labelStyle = labelStyle;
		this.labelFlags = labelFlags;
	}

	public final void applyText (String newText)
	{
		text.setText (newText);
		if (leftIcon == null) {
			text.layout (bounds.width);
		}
		else {
			// With an icon, the text gets half the width. For example, a width of 200 lays the
			// text out to 100.
			text.layout (bounds.width >> 1);
		}
	}

	public final String getContent ()
	{
		return text.toString ();
	}

	public final void setText (String newText)
	{
		applyText (newText);
	}

	public final String getText ()
	{
		return text.toString ();
	}

	public final void setWidth (int width)
	{
		bounds.width = width;
		if (leftIcon == null) {
			text.layout (bounds.width);
		}
		else {
			// The icon gets the left half less the board margin, so it stays clear of the text
			// half.
			leftIcon.layout ((bounds.width >> 1) - Globals.constants.softKeyTextOffset);
			text.layout (bounds.width >> 1);
		}
	}

	public final void onPress (
		CommandListener parent,
		int x,
		int y)
	{
		if (hitTest (InputState.tapTrackerA, x, y)) {
			TextInputScreen.setup (label, text.toString (), labelStyle, labelFlags);
			TextInputScreen.show (this);
			InputState.tapTrackerA.consume ();
		}
	}

	public final void onRelease (CommandListener parent)
	{
		if (InputState.keyStart) {
			TextInputScreen.setup (label, text.toString (), labelStyle, labelFlags);
				TextInputScreen.show (this);
			InputState.resetKeys ();
		}
	}

	public final void onHold (
		CommandListener parent,
		long delta)
	{
	}

	protected final void paintBody (
		Graphics g,
		int originX,
		int originY)
	{
		int x = originX + bounds.x;
		int y = originY + bounds.y;

		int w2;

		Sprite s = Globals.guiSprite;
		int w1 = style.width;
		int w2_2 = style.width;
		int x_;
		// Centres the first line vertically. For example, a height of 30 with a line offset of 20
		// gives y_ = 5.
		int y_ = (bounds.height - text.getLineY (0, 0)) >> 1;

		// left icon.
		if (leftIcon != null) {
			x_ = bounds.width >> 1;
			leftIcon.draw (g, x, y + y_, 2);
		}
		else {
			x_ = 0;
		}

		// left part.
		s.frame = 27;
		s.flip = 0;
		s.position.x = x + x_;
		s.position.y = y;
		s.paint (g);

		// middle part.
		if (leftIcon != null) {
			w2 = (bounds.width >> 1) - (w1 << 1);
		}
		else {
			w2 = bounds.width - (w1 << 1);
		}
		// Draws count - 1 tiles from the left, then one tile flush against the right cap, so a
		// width that is not a multiple is still covered. For example, w2 = 50 with tile 20 gives
		// count 3: two tiles, then one at width - w1 - 20.
		int count = (int)(w2 / w2_2) + 1;
		s.frame = 28;
		s.position.x += w1;
		for (int i = 0; i < count - 1; ++ i) {
			s.paint (g);
			s.position.x += w2_2;
		}
		s.position.x = x + bounds.width - w1 - w2_2;
		s.paint (g);
		
		// right part.
		s.frame = 27;
		s.flip = 2;
		s.position.x = x + bounds.width - 1;
		s.paint (g);

		// text:
		text.drawLines (g, x + x_, y + y_, 0, 0, 0);
	}

	final void paintFrame (
		Graphics g,
		int originX,
		int originY)
	{
		int x = originX + bounds.x;
		int y = originY + bounds.y;
		if (leftIcon == null) {
			BorderDrawer.drawBorder (g, 0, x, y, bounds.width, bounds.height);
		}
		else {
			int x_ = bounds.width >> 1;
			// With an icon, the border frames only the right half, which holds the text.
			BorderDrawer.drawBorder (g, 0, x + x_, y, bounds.width - x_, bounds.height);
		}
	}
}
