/*
 * Measures, converts and draws text with the device's small plain monospace font, as a
 * TextRenderer. Text is held as short arrays of UTF-16 code units, where '^' is a line break, ' '
 * is a blank and '&' plus the following char is an inline icon. toGlyphs and toText convert
 * between strings and these arrays. measure and glyphWidth supply pixel widths for line layout,
 * and drawText paints one char range, using drawString for plain runs and a Sprite for icons. The
 * constructor sets lineHeight and spaceWidth from the font, and the first encoder built becomes
 * the one getInstance returns.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FontTextEncoder extends TextRenderer {

  /**
   * Holds the first encoder constructed; constructing later encoders leaves it unchanged.
   */
  private static FontTextEncoder instance = null;
  private Font font = null;

	public FontTextEncoder() {
    
    this.font = Font.getFont(
      Font.FACE_MONOSPACE, 
      Font.STYLE_PLAIN, 
      Font.SIZE_SMALL);
    
    this.lineHeight = (short)font.getHeight();
    this.spaceWidth = (short)font.charWidth(' ');

    if ( instance == null ) {
      instance = this;
    }
  }


  /**
   * When no encoder exists yet, this builds one, and that encoder's constructor registers it as
   * instance.
   */
  static FontTextEncoder getInstance() {
    if ( instance == null ) {
      return new FontTextEncoder();
    }
    return instance;
  }



  /**
   * With the shared fontStyle set to bold the chars pass through untouched; otherwise they go
   * through GlyphFont.getInstance().toText and back through toGlyphs, which also applies
   * normalizeCase.
   */
  public final short[] wrapLine(short[] chars) {
    if ( TextRenderer.fontStyle == Font.STYLE_BOLD ) {
      return chars;
    } else {
      return toGlyphs(GlyphFont.getInstance().toText(chars));
    }
  }


  public final boolean isIconMarker(short c){
    return ( c == '&' );
  }

	public final boolean isLineBreak(short c) {
		return (c == '^');
	}

  public final boolean isBlank(short c) {
    return (c == ' ');
  }
  
	/**
	 * Width of the inclusive range start..end. Each ' ' counts as one blank width, '^' nothing,
	 * and '&' with the icon char after it the icon width.
	 */
	public final short measure(short[] chars, int start, int end) {

		short len = 0;

		// end is inclusive and must be a valid index. When '&' sits at end, the skip steps past
		// end and the loop exits without reading further.
		for( int j = start; j <= end; j++ ) {

			char ch = (char)chars[j];
			
			if (ch == ' ' || ch == '^' || ch == '&') {

        if (ch == '&') {

          // The char after '&' picks the icon frame and adds no glyph width of its own.
          j += 1;
          len += iconWidth;
        } else if (ch == ' ') {
          len += spaceWidth;
        }
				
			} else {

				len += font.charWidth(ch);
      }
		}

		return len;
	}

  /**
   * Unlike measure, this has no icon case, so an '&' is measured as a font glyph; layout therefore
   * handles icon markers before calling it.
   */
  public final int glyphWidth(short c) {

    int w = 0;

    if (c == ' ') {
      w = spaceWidth;
    } else if (c == '^') {
      w = 0;
    } else {
      w = font.charWidth((char)c);
    }

    return w;
  }
 
  /**
   * Each code unit of the case-normalized string becomes one short, with no translation of '^' or
   * '&'.
   */
  public final short[] toGlyphs(String str) {

		String text = TextRenderer.normalizeCase(str);
		
		final short[] nativeText = new short[text.length()];
		for( int i = 0, len = nativeText.length; i < len; i++ ) nativeText[i] = (short)text.charAt(i);
		return nativeText;
	}

	public final String toText(short[] chars) {
		
		final StringBuffer drawLine = new StringBuffer(chars.length);
		
		for( int i = 0; i < chars.length; i++ ) {
			final char ch = (char)chars[i];

      // '^' is written out as a newline, so the String shows the break.
      if (ch == '^') {

        drawLine.append('\n');
      } else {

        drawLine.append(ch);
      }
		}
		
		return drawLine.toString();
	}


	/**
	 * Plain chars collect in drawLine and are flushed with drawString whenever an icon appears. x
	 * is the pixel position of the next char, while baseX is the left edge of the pending run.
	 */
	public final void drawText(final Graphics g, int baseX, final int baseY, final short[] chars, Sprite renderer, Rect metrics, int start, int end) {

    int x = baseX;
    
    g.setFont(font);
    // Text is always drawn in white.
    g.setColor(0x00ffffff);

    final StringBuffer drawLine = new StringBuffer();
    for( int j = start; j <= end; j++ ) {
      
      final char ch = (char)chars[j];

      int w = 0;

      if (ch == '^' || ch == '&') {

        if ( ch == '&') {

          g.drawString(drawLine.toString(), baseX, baseY, 0);

          // The next run starts just right of the icon; for example, an icon at x 40 of width 8
          // puts it at 48.
          baseX = x + metrics.width;
          drawLine.delete(0, drawLine.length());

          j+=1;
          // The frame is the char's offset from '0', so '3' selects frame 3.
          renderer.frame = (chars[j]-48);
          renderer.position.x = x;
          // A taller icon is bottom-aligned to the line, while a shorter one is centred. Example:
          // lineHeight 12, icon height 8 gives y = baseY + 2.
          if ( metrics.height > lineHeight ) {
            renderer.position.y = baseY+lineHeight-metrics.height;
          } else {
            renderer.position.y = baseY+((lineHeight - metrics.height)>>1);
          }
          renderer.paint(g);

          w = metrics.width;
        }

      } else {

        drawLine.append(ch);

        w = font.charWidth(ch);
      }

      x+=w;
    }

    // Draws the remaining run, which is empty when the range ends with an icon.
    g.drawString(drawLine.toString(), baseX, baseY, 0);
	}


  /**
   * Drops the font reference that measure, glyphWidth and drawText all read.
   */
  public final void reset() {

    font = null;
  }

}
