package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Editable text field drawn as a box of end caps and tiled middle sprites. A press or the start
 * key opens TextInputScreen with this item.
 */
public final class ScrollBarItem extends Widget  implements TextItem
{
	// appearance:
	private static Rect		tileRect = null;		// the middle tile's rectangle.

	// contents:
	private TextBlock		caption = null;		// set it as null to disable.
	private TextBlock		text = null;
	private String		title;
	private int		maxSize;
	private byte		inputType;

	// constructor:
	public ScrollBarItem (
		TextBlock		caption,
		TextBlock		text,
		String		title,
		int		maxSize,
		byte		inputType,
		TextBlock		softKeyLabel)
	{
		super (softKeyLabel);
		
		this.caption = caption;
		this.text = text;

		// the middle tile's rectangle.
		if (tileRect == null) {
			// The sprite 28 metrics are cached once in a static and shared by every instance. The
			// item height comes from them.
			tileRect = Globals.guiSprite.getFrameRect (28);
		}
		bounds.height = tileRect.height;

		focusable = true;

		this.title = title;
		this.maxSize = maxSize;
		this.inputType = inputType;
	}

	public ScrollBarItem (
		TextBlock		text,
		String		title,
		int 		maxSize,
		byte		inputType,
		TextBlock		softKeyLabel)
	{
		super (softKeyLabel);

		// No caption is set here, so the text is always laid out over the full width.
		this.text = text;

		// the middle tile's rectangle.
		if (tileRect == null) {
			tileRect = Globals.guiSprite.getFrameRect (28);
		}
		bounds.height = tileRect.height;

		focusable = true;

		this.title = title;
		this.maxSize = maxSize;
		this.inputType = inputType;
	}

	public final void applyText (String newText)
	{
		text.setText (newText);
		if (caption == null) {
			text.layout (bounds.width);
		}
		else {
			// With a caption, the text gets half the width. For example, a width of 200 lays the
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
		if (caption == null) {
			text.layout (bounds.width);
		}
		else {
			// The caption gets the left half less the board margin, so it stays clear of the text
			// half.
			caption.layout ((bounds.width >> 1) - Globals.constants.softKeyTextOffset);
			text.layout (bounds.width >> 1);
		}
	}

	public final void onPress (
		CommandListener listener,
		int x,
		int y)
	{
		if (hitTest (InputState.tapTracker, x, y)) {
			TextInputScreen.setup (title, text.toString (), maxSize, inputType);
			TextInputScreen.show (this);
			InputState.tapTracker.consume ();
		}
	}

	public final void handleKeys (CommandListener listener)
	{
		if (InputState.keyStart) {
			TextInputScreen.setup (title, text.toString (), maxSize, inputType);
				TextInputScreen.show (this);
			InputState.resetKeys ();
		}
	}

	public final void tick (
		CommandListener listener,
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

		int middleWidth;

		Sprite s = Globals.guiSprite;
		int capWidth = tileRect.width;
		int tileWidth = tileRect.width;
		int textX;
		// Centres the first line vertically. For example, a height of 30 with a line offset of 20
		// gives textY = 5.
		int textY = (bounds.height - text.getLineY (0, 0)) >> 1;

		// caption.
		if (caption != null) {
			textX = bounds.width >> 1;
			caption.draw (g, x, y + textY, 2);
		}
		else {
			textX = 0;
		}

		// left part.
		s.frame = 27;
		s.flip = 0;
		s.position.x = x + textX;
		s.position.y = y;
		s.paint (g);

		// middle part.
		if (caption != null) {
			middleWidth = (bounds.width >> 1) - (capWidth << 1);
		}
		else {
			middleWidth = bounds.width - (capWidth << 1);
		}
		// Draws count - 1 tiles from the left, then one tile flush against the right cap, so a
		// width that is not a multiple is still covered. For example, middleWidth = 50 with tile 20
		// gives count 3: two tiles, then one at width - capWidth - 20.
		int count = middleWidth / tileWidth + 1;
		s.frame = 28;
		s.position.x += capWidth;
		for (int i = 0; i < count - 1; ++ i) {
			s.paint (g);
			s.position.x += tileWidth;
		}
		s.position.x = x + bounds.width - capWidth - tileWidth;
		s.paint (g);
		
		// right part.
		s.frame = 27;
		s.flip = 2;
		s.position.x = x + bounds.width - 1;
		s.paint (g);

		// text:
		text.drawLines (g, x + textX, y + textY, 0, 0, 0);
	}

	final void paintFrame (
		Graphics g,
		int originX,
		int originY)
	{
		int x = originX + bounds.x;
		int y = originY + bounds.y;
		if (caption == null) {
			BorderDrawer.drawBorder (g, 0, x, y, bounds.width, bounds.height);
		}
		else {
			int textX = bounds.width >> 1;
			// With a caption, the border frames only the right half, which holds the text.
			BorderDrawer.drawBorder (g, 0, x + textX, y, bounds.width - textX, bounds.height);
		}
	}
}
