/*
 * Scrolls a TextBlock row by row inside a framed box of a fixed or fitted number of rows. setWidth
 * must run before painting or scrolling: it wraps the text, sets the box height and decides
 * whether scrolling is needed. When it is, the text is re-wrapped narrower to leave room for the
 * thumb. stepUp and stepDown move topRow for key input, onPress maps touch drags to topRow, and
 * clampRows keeps lastRow in range; paintBody draws the corners, fill, visible rows and thumb.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A bordered text box showing visibleRows rows of track. A ScrollTrack thumb is added when the text
 * has more rows.
 */
public final class ScrollBar extends Widget {
  
	private static Rect cornerRect = null;
  public TextBlock text = null;
  private int visibleRows = 0;
  private int align = 0;
	private int totalRows = 0;
	private int topRow = 0;
	private int lastRow = 0;
	private boolean scrollingDown = false;
  private int dragOffset = 0;

  /**
   * Set by the two-argument constructor: the box then grows to hold every wrapped line and never
   * scrolls.
   */
  private boolean fitRows = false;

  public ScrollBar(TextBlock text, int align) {
    this(text, 0, align);
    fitRows = true;
  }

  public ScrollBar(TextBlock text, int rows, int align) {
    super(null);
    this.text = text;
    this.visibleRows = rows;
    this.align = align;

    if ( cornerRect == null ) {
    
      // Frame 25's width also serves as the border thickness throughout.
      cornerRect = Globals.guiSprite.getFrameRect(25);
    }
  }

  public final void setWidth(final int width) {

    super.bounds.width = width;
 
    int border = cornerRect.width;
	  text.layout(super.bounds.width - border);
	  if ( fitRows ) visibleRows = text.lines.length;
	  
	  // The height fits visibleRows lines. Example: 10 rows at lineHeight 12 give 129 plus the
	  // border.
	  super.bounds.height = text.getLineY(0,visibleRows - 1) + border;
	  
	  totalRows = text.lines.length;
	  if ( totalRows > visibleRows ) {
    
	  	focusable = true;
	  	steppable = true;
	  	
		  // The narrower wrap can add lines, so totalRows is read again, while visibleRows and the
		  // height keep the values computed above.
		  text.layout(super.bounds.width - border - (border >> 1) - ScrollTrack.getThumbWidth()); // re-layout		  
		  totalRows = text.lines.length;
		  
	  }	else {
	  	focusable = false;
	  	steppable = false;
	  }
	  
	  clampRows();
  }

	private void clampRows() {

    // lastRow is the last row drawn. Example: topRow 8, 5 visible rows and 10 lines give 12,
    // capped to 9.
    this.lastRow = topRow + (visibleRows-1);
		if(this.lastRow > (totalRows-1)) this.lastRow = (totalRows-1);
	}
	
	/**
	 * A negative topRow jumps to the last page. At row 0 this only clears scrollingDown.
	 */
	public final void stepUp() {

		if(topRow < 0) {

      topRow = (totalRows > visibleRows) ? (totalRows - visibleRows) : 0;
      
			scrollingDown = true;
      clampRows();
		} else {

			if(topRow > 0) {

				topRow--;

  	    clampRows();
			} else {
        
				scrollingDown = false;				
			}
		}
	}

	/**
	 * After a direction change, the first call only sets scrollingDown. Later calls move down one
	 * row until the last page, where scrollingDown clears again.
	 */
	public final void stepDown() {

		if(topRow < 0) {

			topRow = 0;
			clampRows();
		} else {
			
			if(scrollingDown) {

				if((topRow + visibleRows) < totalRows) {
					
					topRow++;
	
          clampRows();

				} else {

					scrollingDown = false;
				}

			}	else {
				
				scrollingDown = true;				
			}
		}
	}

	public final boolean canStepUp() {
		return (topRow > 0);
	}

	public final boolean canStepDown() {
		if ( (topRow >= 0) && ((topRow + visibleRows) < totalRows) ) {
			return true;			
		}
		
		return false;
	}
	
  /**
   * Drag deltas inside the box accumulate in dragOffset with the same clamping as the list's touch
   * scroll, and topRow is dragOffset divided by the row pitch.
   */
  public final void onPress(CommandListener listener, int xOffset, int yOffset) {
    
    final boolean hitTestB = this.hitTest(InputState.dragTracker, xOffset, yOffset);
    final boolean hitTestC = this.hitTest(InputState.dragEndTracker, xOffset, yOffset);
    
	  
	  if (hitTestB) {
	  	dragOffset-=InputState.dragTracker.delta.y;
	  	InputState.dragTracker.consume();
    }
	  
	  if (hitTestC) {
	  	dragOffset-=InputState.dragEndTracker.delta.y;
	  	InputState.dragEndTracker.consume();
	  }
	  
	  // The row pitch, equal to lineHeight.
	  final int rowHeight = text.getLineY(0,0);
    
    if (dragOffset < 0) {
      dragOffset = 0;
    }
	  
	  int maxDragOffset = 0;

    if (this.totalRows > this.visibleRows) {
      // Example: 15 lines, 5 visible and row pitch 12 give a maximum of 132; the quotient 11 is
      // then capped to topRow 10.
      maxDragOffset = (this.totalRows - this.visibleRows + 1) * rowHeight;
    }

    if (dragOffset > maxDragOffset) {
      dragOffset = maxDragOffset;
    }
    
    int itemTopIndex = (dragOffset / rowHeight);
    
    if (this.totalRows > this.visibleRows) {

      if (itemTopIndex + this.visibleRows >= this.totalRows) {
        itemTopIndex = this.totalRows - this.visibleRows;
      }
            
      if (itemTopIndex != this.topRow) {
      
      	this.topRow = itemTopIndex;
        clampRows();
      }
        
    }
  }

	/**
	 * The corners come from frames 25 (top) and 26 (bottom), mirrored with flip 2 on the right.
	 * Three fillRects form a cross-shaped background that leaves the corner squares to the
	 * sprites.
	 */
	public final void paintBody(final Graphics g, final int xOffset, final int yOffset) {

		final int baseX = xOffset + super.bounds.x;
    final int baseY = yOffset + super.bounds.y;

    final int textHeight = text.getHeight();
    final int border = cornerRect.width;

    Sprite renderer = Globals.guiSprite;

		renderer.frame = 25;
    renderer.flip = 0;
    renderer.position.x = baseX;
    renderer.position.y = baseY;
		renderer.paint(g);
    
		renderer.frame = 26;
		renderer.position.y+=(super.bounds.height-1);
		renderer.paint(g);
    
		renderer.frame = 25;
		renderer.flip = 2;
    renderer.position.x = baseX + super.bounds.width - 1;
    renderer.position.y = baseY;
		renderer.paint(g);
    
		renderer.frame = 26;
    renderer.position.y+=(super.bounds.height-1);
		renderer.paint(g);
    
		g.setColor(Globals.constants.baseBackgroundColor);
		g.fillRect(baseX+border, baseY, super.bounds.width - (border << 1), border);
    g.fillRect(baseX, baseY + border, super.bounds.width, super.bounds.height - (border << 1));
		g.fillRect(baseX+border, baseY+super.bounds.height-border, super.bounds.width - (border << 1), border);

		if ( totalRows > visibleRows ) {

			// The percentage only divides here, where totalRows > visibleRows. Example: topRow 5
			// of 15 hidden rows gives 33.
			text.drawLines(g, baseX + (border >> 1), baseY + ((super.bounds.height - text.getLineY(0,visibleRows - 1)) >> 1), topRow, lastRow, this.align);
 
      // The thumb sits inside the right border and spans the visible text height. Its last
      // argument is topRow as a percentage of the scrollable rows, reaching 100 on the last page.
      ScrollTrack.drawScrollBar(g, 
        baseX + (super.bounds.width - (border >> 1)) - ScrollTrack.getThumbWidth(), 
        baseY + (border >> 1),
        text.getHeight(),
        text.getLineY(0,visibleRows - 1),
        topRow*100/(totalRows - visibleRows));
		
      
		} else {		
			// Text that fits is centred vertically by its full height.
			text.drawLines(g, baseX + (border >> 1), baseY + ((super.bounds.height - textHeight) >> 1), topRow, lastRow, this.align);
		}
	}

	/**
	 * Draws a style-0 border one pixel outside bounds on every side.
	 */
	final void paintFrame(final Graphics g, final int xOffset, final int yOffset) {
    BorderDrawer.drawBorder(
      g, 
      0, 
      super.bounds.x + xOffset - 1, 
      super.bounds.y + yOffset - 1, 
      super.bounds.width + 2, 
      super.bounds.height + 2);
	}
}
