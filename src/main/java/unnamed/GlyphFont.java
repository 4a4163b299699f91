/*
 * Loads bitmap glyph sets from decrypted resources, turns text into short glyph codes, and
 * measures and draws those codes. A glyph code keeps the set number in its high byte and the slot
 * within that set in its low byte. Three codes are special: -1 is a blank, -2 is a line break, and
 * -3 marks an inline icon whose frame is in the next entry. The sets must be loaded before text is
 * converted, because toGlyphs only searches sets that are already loaded, and the first load sets
 * lineHeight and spaceWidth.
 */
package unnamed;

import com.peldetra.Application;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GlyphFont extends TextRenderer
{
  /**
   * The first GlyphFont constructed is kept here and returned by getInstance; later instances
   * don't replace it.
   */
  private static GlyphFont instance;
  
  /**
   * Counts the sets loaded so far, and is also the slot that the next load fills.
   */
  private byte index;
  private Image[] images;
  /**
   * For each set, a pair of shorts per slot, [source x in the strip, width], so the width of slot
   * k is at index 2k+1.
   */
  private short[][] glyphMetrics;
  private String[] charSets;
  
  public GlyphFont(byte kind) {
    this.index = 0;
    this.images = null;
    this.charSets = null;
    this.glyphMetrics = null;
    this.images = new Image[3];
    this.charSets = new String[3];
    this.glyphMetrics = new short[3][];
    if(instance == null) instance = this;
  }
  
  static GlyphFont getInstance() {
    return instance;
  }
  
  public final void load(String name) {
    try {
      DataInputStream stream;
      // The resource holds a byte count, then that many chars, then count pairs of shorts, then a
      // short length, then that many bytes of image data.
      byte count = (stream = new DataInputStream(Application.openResource(new StringBuffer().append(Globals.assets.fontPath).append(name).toString()))).readByte();
      StringBuffer chars = new StringBuffer();
      for(int i = 0; i < count; i++) {
        chars.append(stream.readChar());
      }
      this.charSets[this.index] = chars.toString();
      System.gc();
      // Each glyph takes two shorts, so the array is twice the count.
      this.glyphMetrics[this.index] = new short[count << 1];
      for(int i = 0; i < count; i++) {
        this.glyphMetrics[this.index][i << 1] = stream.readShort();
        this.glyphMetrics[this.index][(i << 1) + 1] = stream.readShort();
      }
      byte[] imageData = new byte[stream.readShort()];
      stream.readFully(imageData);
      this.images[this.index] = Engine.decodeImage(imageData);
      // Only the first set fixes lineHeight, the strip height.
      // spaceWidth is half of it, so a 16 px strip gives 8.
      if(this.index == 0) {
        super.lineHeight = (short)this.images[0].getHeight();
        super.spaceWidth = (short)(super.lineHeight >> 1);
      }
      stream.close();
      System.gc();
      this.index++;
    }
    catch(Throwable e) {
      // Rethrows I/O and decoding errors unchecked, because load declares no exceptions.
      throw sneakyThrow(e);
    }
    
  }
  
  public final short[] wrapLine(short[] glyphs) {
    
   // With fontStyle 0 the codes are returned unchanged. Otherwise they go to text through
   // FontTextEncoder and are encoded again with this font's sets.
   return  (super.fontStyle == 0) ? glyphs : this.toGlyphs(FontTextEncoder.getInstance().toText(glyphs));
    
  }
  
  public final boolean isIconMarker(short glyph) {
    if(glyph == -3)  return true;
    else return  false;
     
  }
  
  public final boolean isLineBreak(short glyph) {
     if (glyph == -2)  return  true;
    else return  false;
     
  }
  
  public final boolean isBlank(short glyph) {
     if (glyph == -1)   return  true;
    else return    false;
    
  }
  
  /**
   * This sums glyphs[from..to], both ends inclusive. All three special codes count as spaceWidth
   * here, whereas glyphWidth gives -2 a width of zero.
   */
  public final short measure(short[] glyphs, int from, int to) {
    short total = 0;
    for(int i = from; i <= to; i++) {
      short glyph;
      short width;
      if((glyph = glyphs[i]) == -1 || glyph == -2 || glyph == -3) {
        width = super.spaceWidth;
      }
      else {
        // For example, code 261 (0x0105) means set 1, slot 5, so the width is read from index 11.
        width = this.glyphMetrics[(byte)(glyph >> 8)][((short)(glyph & 255) << 1) + 1];
      }
      total += width;
    }
    return total;
  }
  
  public final int glyphWidth(short glyph) {
    if(glyph == -1)
      return super.spaceWidth;
    if(glyph == -2)
      return 0;
    return this.glyphMetrics[(byte)(glyph >> 8)][((short)(glyph & 255) << 1) + 1];
  }
  
  // '^' becomes -2, '&' becomes -3, characters missing from every set become -1
  public final short[] toGlyphs(String text) {
    String normalized;
    // The lookup uses the case-normalised text, so the array length follows the normalised string.
    short[] glyphs = new short[(normalized = TextRenderer.normalizeCase(text)).length()];
    int length = glyphs.length;
    for(int i = 0; i < length; i++) {
      char ch;
      if((ch = normalized.charAt(i)) == '^')
         glyphs[i] = -2;
      else if(ch == '&') glyphs[i] = -3;
      else {
        glyphs[i] = -1;
        // Sets are searched from the most recently loaded one down, so a character found in
        // several sets maps to the latest set.
        for(byte set = this.index; --set >= 0;) {
          int position;
          if((position = this.charSets[set].indexOf(ch)) != -1) {
            // Position 7 in set 2 gives the code 7 + 512 = 519.
            glyphs[i] = (short)(position + (set << 8));
            break;
          }
        }
      }
    }
    return glyphs;
  }
  
  public final String toText(short[] glyphs) {
    StringBuffer buffer = new StringBuffer(glyphs.length);
    for(int i = 0; i < glyphs.length; i++) {
      short glyph;
      if((glyph = glyphs[i]) == -3) buffer.append('&');
      else if(glyph == -1) buffer.append(' ');
      else if(glyph == -2) buffer.append('\n');
      else {
        // Reverses toGlyphs: the high byte picks the char string and the low byte picks the index
        // within it.
        buffer.append(this.charSets[(byte)(glyph >> 8)].charAt((short)(glyph & 255)));
      }
    }
    return buffer.toString();
  }
  
  public final void drawText(Graphics g, int x, int y, short[] glyphs, Sprite icon, Rect iconSize, int from, int to) {
    int penX = x;
    for(int i = from; i <= to; i++) {
      short glyph;
      int advance;
      if((glyph = glyphs[i]) == -1) advance = super.spaceWidth;
      else if(glyph == -2) advance = 0;
      else {
        if(glyph == -3) {
          // inline icon: the next entry holds its frame
          advance = 0;
          // The frame entry is skipped even when icon is null, and in that case the icon takes no
          // width.
          i++;
          if(icon != null) {
            icon.frame = glyphs[i] - 271;
            icon.position.x = penX;
            // An icon taller than the line is bottom-aligned to it; a shorter one is centred. With
            // lineHeight 16 and an icon of height 10, it sits at y+3.
            if(iconSize.height > super.lineHeight)
              icon.position.y = y + super.lineHeight - iconSize.height;
            else
              icon.position.y = y + (super.lineHeight - iconSize.height >> 1);
            icon.paint(g);
            advance = iconSize.width;
          }
        }
        else {
          short slot = (short)(glyph & 255);
          byte set = (byte)(glyph >> 8);
          short srcX = this.glyphMetrics[set][slot << 1];
          advance = this.glyphMetrics[set][(slot << 1) + 1];
          // Copies the glyph's slice of the strip, width wide and lineHeight tall, to the pen
          // position.
          GameCanvas.drawImageRegion(g, this.images[set], srcX, 0, advance, super.lineHeight, 0, penX, y, 0);
        }
      }
      penX += advance;
    }
  }

  
  public final void reset()
  {
  }

  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
