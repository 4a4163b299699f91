package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text held as glyph codes. Each row of lines is { first char, last char, width };
 * both char indices are inclusive.
 */
public final class TextBlock {

  // per line: { first char, last char, width }
  public short[][] lines = null;

  private TextRenderer encoder = null; 
  private Sprite iconSprite = null;
  private Rect iconRect = null;
  private short[] chars  = null; // text
  private int width = 0; // layout width
  private int height = 0;

  public TextBlock() {

    init(
      Engine.font, 
      new short[0],
      null, null);
  }

  /**
   * A textIndex of -1 gives empty text, without looking anything up in Engine.texts.
   */
  public TextBlock(int textIndex) {
    if ( textIndex == -1 ) {
      init(
        Engine.font, 
        new short[0],
        null, null);
    } else {
      init(
        Engine.font, 
        Engine.font.wrapLine(Engine.texts[textIndex]),
        null, null);
    }
  }

  public TextBlock(String text) {
    if (text == null) {
      init(
        Engine.font, 
        Engine.font.toGlyphs(new String()),
        null, null);
    } else {
      init(
        Engine.font, 
        Engine.font.toGlyphs(text),
        null, null);
    }
  }

  public TextBlock(int textIndex, String iconbank, String frames) {
    if ( textIndex == -1 ) {
      init(
        Engine.font, 
        new short[0],
        iconbank,frames);
    } else {
      init(
        Engine.font, 
        Engine.font.wrapLine(Engine.texts[textIndex]),
        iconbank, frames);
    }
  }

  public TextBlock(String text, String iconbank, String frames) {
    if ( text == null ) {
      init(
        Engine.font, 
        Engine.font.toGlyphs(new String()),
        iconbank, frames);
    } else {
      init(
        Engine.font, 
        Engine.font.toGlyphs(text),
        iconbank, frames);
    }
  }

  public TextBlock(TextRenderer encoder, String text, String iconbank, String frames) {
    if (text == null) {
      init(
        encoder, 
        encoder.toGlyphs(new String()),
        iconbank, frames);
    } else {
      init(
        encoder, 
        encoder.toGlyphs(text),
        iconbank, frames);
    }
  }

/**
 * The icon sprite is built only when both iconbank and frames are given. Frame 0's rect then sets
 * the width of every inline icon. Without it, an icon counts as two spaceWidth wide.
 */
private void init(TextRenderer encoder, short[] chars, String iconbank, String frames) {
    this.encoder = encoder;
    this.chars = chars;
    
    if ( iconbank != null && frames != null ) {
      iconSprite = new Sprite(iconbank, frames);
      iconRect = iconSprite.getFrameRect(0);
    }

    // default layout -- full width
    layout(GameConfig.screenRect.width);

  }
  
  public final void setText(String text) {
    
    if ( text == null) {
      text = new String();
    }

    
    // Re-layout uses the full screen width, not the current width.
    this.chars = encoder.toGlyphs(text);
    layout(GameConfig.screenRect.width);
  }
  
  public final void appendText(String text) {
    appendChars(encoder.toGlyphs(text));
  }
  
  /**
   * Re-layout keeps the current width, unlike setText.
   */
  public final void appendChars(short[] chars) {
    short[] appended = new short[this.chars.length + chars.length];
    System.arraycopy(this.chars, 0, appended, 0, this.chars.length);
    System.arraycopy(chars, 0, appended, this.chars.length, chars.length);
    this.chars = appended;
    layout(width);
  }

  public final void layout(final int width) {

    // simple word wrapper
    int lineCount = 0;
    int lineWidth = 0;
    short lineStart = -1;
    short lineEnd = -1;
    boolean closeLine = false;
    boolean wrapped = false;
    
    // Rejects any width narrower than encoder.spaceWidth, so every caller must pass at least
    // that.
    if ( width < encoder.spaceWidth ) throw new RuntimeException("To small width for resize text (" + width + ").");
    
    this.width = width;    
    // An inline icon's width: the icon frame's, or two blanks without an icon sprite.
    encoder.iconWidth = (short) (iconSprite == null ? encoder.spaceWidth << 1 : iconRect.width);

    // Starts with one zeroed row. Empty text therefore still yields one line of width 0 and height
    // lineHeight.
    lines = new short[][]{ new short[]{ 0, 0, 0 } };
    
    for ( short i = 0; i < chars.length; i++ ) {

      final short c = chars[i];

      // lineStart == -1 means no line is open. After a forced wrap, leading chars for which isBlank
      // holds are skipped.
      if ( lineStart == -1 ) {

        // skip blanks after a wrapped line
        if ( wrapped && encoder.isBlank(c)) {
          continue;
        } else {
          wrapped = false;
          lineStart = i;
          lineWidth = 0;
        }
      }

      // A char for which isLineBreak holds always closes the current line here.
      if ( encoder.isLineBreak(c) ) {

        if (i > 0 && !encoder.isLineBreak(chars[i - 1]) && !encoder.isBlank(chars[i - 1])) {
          lineEnd = (short) (i - 1);
        }

        if ( lineEnd == -1 ) {
          lineEnd = lineStart;
        }
        closeLine = true;

      } else {

        final boolean isIcon = encoder.isIconMarker(c);
        final boolean isBlank = encoder.isBlank(c);
        int w = 1;
       
        if (isIcon) {
        	// An icon marker takes the next char with it, so both are consumed as one icon.
        	i+=1;
          w = encoder.iconWidth;
        } else {
          w = encoder.glyphWidth(chars[i]);
        }
        
        lineWidth+=w;
        
        // Overflow. The line is closed, and the next line skips leading blanks.
        if ( lineWidth > width ) {

          closeLine = true;
          wrapped = true;
          if ( (lineEnd != -1) && (!isBlank) ) {

        	  // Measures the word after lineEnd, skipping blanks first, to see whether it could fit
        	  // on a line of its own.
        	  int totalWidth = 0;
            boolean start = false;

            for( int j = (lineEnd == -1 ? 0 : lineEnd+1); j < chars.length && (totalWidth < width); j++ ) {

              if (!start) {

                if ( encoder.isBlank(chars[j]) ) continue;

                start = true;

                continue;
              }

              if ( encoder.isIconMarker(chars[j]) ) {

                j+=1;
                totalWidth+=encoder.iconWidth;
                
              } else if ( encoder.isLineBreak(chars[j]) || encoder.isBlank(chars[j])) {

                break;
                
              } else {
                
                totalWidth+=encoder.glyphWidth(chars[j]);
              }
            }

            // Too wide even alone, so break just before the current char. The extra step back
            // keeps an icon marker and its frame char together.
            if ( totalWidth > width) {

              i-=1;
              if ( isIcon ) {i-=1;}
              lineEnd = i;
              
            } else {
              
              // move the word to the next line
              i = lineEnd;              
            }
            
          } else {
            
            // No word end yet, or the overflowing char is a blank: break just before it.
            i-=1;
            lineEnd = i;
            
          }

        } else if ((!isBlank) && ((i == chars.length-1) || (( i < chars.length-1 ) && (encoder.isBlank( chars[i+1]))))) {
          
          // Remembers a word end when the next char is a blank or the text ends.
          lineEnd = i;
        }

        if (i ==  chars.length-1 && lineStart != -1) {

          closeLine = true;
        }
      }

      if ( closeLine ) {

        // Grows by 10 rows at a time. Spare rows are trimmed after the loop.
        if (lineCount >= lines.length) {

          resizeLines((lines.length + 10));
        }

        lines[lineCount][0] = lineStart;
        lines[lineCount][1] = lineEnd;
        lines[lineCount][2] = encoder.measure( chars, lines[lineCount][0], lines[lineCount][1]);

        lineCount++;
        lineStart = -1;
        lineEnd = -1;
        closeLine = false;
      }
    }

    if ( (lines.length > 1) && (lineCount < lines.length)) {

      resizeLines(lineCount);
    }

    if (lines.length == 1) {

      // With one line the width is the running lineWidth, not measure.
      lines[0][2] = (short) lineWidth;
      height = encoder.lineHeight;
      
    } else {
      
      // Lines are lineHeight apart with a 1-pixel gap. Example: 3 lines at lineHeight 12 give
      // 3*12 + 2 = 38.
      height = (lines.length * encoder.lineHeight) + (lines.length-1);
    }
  }
  
  /**
   * Copies row references only. Shrinking drops the trailing rows.
   */
  private void resizeLines(int size) {
    short[][] newLines = new short[size][3];

    if (newLines.length > lines.length) {
      System.arraycopy(lines, 0, newLines, 0, lines.length);
    } else {
      System.arraycopy(lines, 0, newLines, 0, newLines.length);
    }
    
    lines = newLines;
  }
  
  public final int getWidth() {
    return width;
  }
  
  public final int getLineWidth(int i) {
    return lines[i][2];
  }

  public final int getHeight() {
    return height;
  }
  
  /**
   * Gives the y just below line i: (i+1)*lineHeight + i. Example: i = 2 at spacing 12 gives 38.
   */
  public final int getLineY(int start, int i) {
    int b = 1+i;    
    return ((b*encoder.lineHeight)+((b > 1 ? b-1 : 0)));
  }
 

  public final String toString() {
    return encoder.toText(chars);
  }

	public final void draw(final Graphics g, final int baseX, final int baseY, final int alignment) {
		drawLines(g, baseX, baseY, 0, lines.length-1, alignment);
	}

	public final void drawLines(final Graphics g, final int baseX, final int baseY, final int startLine, final int endLine, final int alignment) {

		// Empty text draws nothing, even though it has one layout line.
		if ( chars.length == 0 ) return;

		for( int i = startLine; i <= endLine; i++ ) {
			final int index = i-startLine;
			int xOffset = 0;

			// 0 = centered, 2 = right aligned
			if ( alignment == 0 ) {
        // Alignment 0 centres each line, 2 right-aligns it, and any other value leaves it
        // left-aligned.
        xOffset = (width-lines[i][2])>>1;
			} else if ( alignment == 2 ) {
				xOffset = (width-lines[i][2]);
      }
      
      encoder.drawText(
        g, baseX+xOffset, baseY + ((index*encoder.lineHeight)+index),
        chars, iconSprite, iconRect, 
				lines[i][0], lines[i][1]);
		}
	}
}
