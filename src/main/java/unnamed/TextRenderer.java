package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Render for text
 */
public abstract class TextRenderer {

	/**
	 * This is applied after String.toLowerCase(), so it only changes Cyrillic capitals that
	 * toLowerCase left as they were. Other chars pass through unchanged.
	 */
	private static char[][] UPPER_TO_LOWER = {
		{'Й', 'й'},
		{'Ц', 'ц'},
		{'У', 'у'},
		{'К', 'к'},
		{'Е', 'е'},
		{'Н', 'н'},
		{'Г', 'г'},
		{'Ш', 'ш'},
		{'Щ', 'щ'},
		{'З', 'з'},
		{'Х', 'х'},
		{'Ъ', 'ъ'},
		{'Ф', 'ф'},
		{'Ы', 'ы'},
		{'В', 'в'},
		{'А', 'а'},
		{'П', 'п'},
		{'Р', 'р'},
		{'О', 'о'},
		{'Л', 'л'},
		{'Д', 'д'},
		{'Ж', 'ж'},
		{'Э', 'э'},
		{'Я', 'я'},
		{'Ч', 'ч'},
		{'С', 'с'},
		{'М', 'м'},
		{'И', 'и'},
		{'Т', 'т'},
		{'Ь', 'ь'},
		{'Б', 'б'},
		{'Ю', 'ю'},
		{'Ё', 'ё'}};

	/**
	 * Static, so setFontStyle affects every renderer at once.
	 */
	protected static byte fontStyle = 0;

	short lineHeight = 0;

	public short spaceWidth = 0;

	/**
	 * Width of an inline icon in the text being laid out, set by TextBlock.layout, which reads it too, for measure.
	 */
	short iconWidth = 0;

	protected abstract short[] wrapLine(short[] lineBuffer);

	public abstract boolean isIconMarker(short charCode);

	public abstract boolean isLineBreak(short charCode);

	public abstract boolean isBlank(short charCode);

	public abstract short measure(short[] chars, int start, int end);

	/**
	 * Provides glyph's width
	 */
	public abstract int glyphWidth(short glyphCode);

	/**
	 * Converts string to the glyph buffer
	 */
	public abstract short[] toGlyphs(String text);

	/**
	 * Converts glyph array to the plain text
	 */
	public abstract String toText(short[] buf);

	/**
	 * Actually draws text on canvas
	 */
	public abstract void drawText(Graphics g, int x, int y, short[] buf,
			Sprite iconSprite, Rect iconRect, int start, int end);

	public abstract void reset();

	public static void setFontStyle(byte style) {
		fontStyle = style;
	}

	/**
	 * Lower-cases the string, also mapping Cyrillic capitals explicitly
	 */
	public static String normalizeCase(String source) {
		// The output has the same length as the lower-cased input, and each char is looked up in
		// the table once.
		final String lowerCased = source.toLowerCase();
		final StringBuffer target = new StringBuffer(lowerCased.length());
		for (int charIndex = 0; charIndex < lowerCased.length(); charIndex++) {
			char toTest = lowerCased.charAt(charIndex);
			// The labelled break only leaves the table scan; the char is still appended below.
			outer : for (int mapEntry = 0; mapEntry < UPPER_TO_LOWER.length; mapEntry++) {
				if (toTest == UPPER_TO_LOWER[mapEntry][0]) {
					toTest = UPPER_TO_LOWER[mapEntry][1];
					break outer;
				}
			}
			target.append(toTest);
		}
		return target.toString();
	}
}
