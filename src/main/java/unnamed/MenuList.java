/*
 * Shows a vertical list of text items, each paired with an id, centred on screen and drawn from
 * GUI sprite tiles. addItem grows the arrays, re-wraps every item to the widest first line and
 * recomputes the centred bounds, keeping at most maxVisible rows on screen. While an overlay Menu
 * exists, update passes input only to it. Otherwise update waits out a short confirmation delay
 * after a pick, or handles touch taps and drags, or moves the selection with keys and soft keys.
 * The picked item's id reaches the listener once the delay ends. paint draws the visible rows,
 * then the popup or soft-key bar, then any overlay over a shade.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuList extends Component implements CommandListener {

	/**
	 * Shared by every list: frame 16 of the GUI sprite gives the row height and the tile width
	 * used for padding and body tiles.
	 */
	private static Rect itemSize = null;
	private CommandListener listener = null;
	private TextBlock[] items = null;
	private int[] itemIds = null;
  private int itemCount = 0;
  private int visibleCount = 0;
  private int maxVisible = 0;
  private int topIndex = 0;
  private int selectedIndex = 0;
  private MenuPanel softKeys = null;
  private TextBlock backItem = null;
	private Menu overlay = null;
	private int contentWidth = 0;
	private Rect bounds = null;
	/**
	 * While set, update only counts time, and paint highlights selectedIndex even in touch mode.
	 */
	private boolean confirming = false;
	private long confirmTime = 0L;
	/**
	 * Touch scroll position in pixels; it grows as the user drags upward, and topIndex is derived
	 * from it.
	 */
	private int scrollOffset = 0;
	private PopupItem popup = null;


	public MenuList(CommandListener listener) {
		this.bounds = new Rect();
		this.listener = listener;
		this.items = new TextBlock[10];
		this.itemIds = new int[10];

		// Without touch input, a soft-key bar is shown below the list.
		if ( !GameConfig.touchEnabled ) {
			softKeys = new MenuPanel(this);
			bounds.height-=MenuPanel.getTileHeight();
		}

		backItem = new TextBlock(Resources.backLabel);

		if ( itemSize == null ) {
			itemSize = Globals.guiSprite.getFrameRect(16);
		}

		// Leaves one row height of margin plus one more row. For example, screen height 320 and
		// row height 20 give 300/20 - 1 = 14 rows.
		maxVisible = (GameConfig.screenRect.height-itemSize.height) / itemSize.height - 1;
	}

	public final void addItem(final int textIndex, final int id) {

    final TextBlock item = new TextBlock(textIndex);

    // grow the item arrays when full
    if ( itemCount == items.length ) {

      final int size = items.length + 10;
      TextBlock[] newItems = new TextBlock[size];
      int[] newIds = new int[size];

      if ( newItems.length > items.length ) {
        System.arraycopy(items, 0, newItems, 0, items.length);
        System.arraycopy(itemIds, 0, newIds, 0, itemIds.length);
      } else {
        System.arraycopy(items, 0, newItems, 0, newItems.length);
        System.arraycopy(itemIds, 0, newIds, 0, newIds.length);
      }

      items = newItems;
      itemIds = newIds;
    }

    items[itemCount] = item;
    // Laid out at full screen width first, so getLineWidth(0) below reports its first line before
    // re-wrapping.
    items[itemCount].layout(GameConfig.screenRect.width);
    itemIds[itemCount] = id;

    itemCount++;

    // The first item gets the soft keys bound to its id, matching selectedIndex 0; key navigation
    // rebinds them later.
    if ( itemCount == 1 && !GameConfig.touchEnabled ) {

      softKeys.setLeftButton(backItem, id);
      softKeys.setMiddleButton(new TextBlock(-1), id);
		}

    if ( visibleCount < maxVisible ) {

      visibleCount++;
    }

		// Recomputed from scratch on each add as the widest first line among all items.
		contentWidth = 0;
    
    for( int i = 0; i < this.itemCount; i++ ) {

      if ( items[i].getLineWidth(0) > contentWidth ) {

				contentWidth = items[i].getLineWidth(0);				
      }
    }

    // Adds one tile width of padding on each side. Example: contentWidth 100 and tile 8 give width
    // 116, and x = (240-116)/2 = 62 on a 240-wide screen.
    bounds.width = contentWidth + (itemSize.width << 1);
    bounds.x = (GameConfig.screenRect.width-bounds.width)>>1;
    
    bounds.height = visibleCount * itemSize.height;

		if ( !GameConfig.touchEnabled ) {
      // Centred in the space above the soft-key bar.
      bounds.y = (GameConfig.screenRect.height-MenuPanel.getTileHeight()-bounds.height)>>1;
		} else {
			if ( popup != null ) {
				// The popup is only accounted for if addAction ran before this addItem, because
				// bounds.y is recomputed only here.
				bounds.y = (GameConfig.screenRect.height-popup.bounds.height-bounds.height)>>1;
			} else {
				bounds.y = (GameConfig.screenRect.height-bounds.height)>>1;
			}
		}

		// All items re-wrap to contentWidth. If that falls below spaceWidth, for example when
		// only empty items exist, layout throws.
		for( int i = 0; i < itemCount; i++ ) {

			items[i].layout(contentWidth);
		}	
	}

	/**
	 * On touch screens this creates a popup button in the bottom-left corner, replacing any
	 * earlier one; otherwise it binds the command to the right soft key.
	 */
	public final void addAction(final int textIndex, final int frameIndex, final int commandId) {

		if (GameConfig.touchEnabled) {
			this.popup = new PopupItem(Globals.guiSprite, frameIndex, this, commandId);
			popup.setPosition(Globals.constants.softKeyTextOffset, GameConfig.screenRect.height-popup.bounds.height-Globals.constants.softKeyTextOffset);
		} else {
			softKeys.setRightButton(new TextBlock(textIndex), commandId);
		}
	}

	/**
	 * Builds a modal Menu; an id of -1 leaves out that button.
	 */
	public final void showOverlay(final int titleIndex, final int leftLabel, final int leftId, final int rightLabel, final int rightId) {

		this.overlay = new Menu(this,0);

    if ( leftId != -1 ) {

      overlay.setLeftButton(new TextBlock(leftLabel), leftId);
    }

    if ( rightId != -1 ) {

      overlay.setRightButton(new TextBlock(rightLabel), rightId);
		}
        		
		overlay.setTitle(new TextBlock(titleIndex));
	}

	public final void hideOverlay() {
				
		if ( overlay != null ) {

			this.overlay = null;
		}
	}

	/**
	 * Relays commands from the soft keys, popup and overlay to this list's own listener.
	 */
	public final void onCommand(final Object o, final int id) {

		listener.onCommand(o,id);
	}

  public final void update(final long t) {

		if ( overlay != null ) {

			overlay.update(t);
			
		} else {

			if ( confirming ) {

				// t is the elapsed time per update; once the total passes 150, the picked id is
				// sent.
				confirmTime+=t;

				if ( confirmTime > 150  ) {

					confirming = false;
					listener.onCommand(this, itemIds[selectedIndex]);
				}

			} else {

				// touch screen
				if ( GameConfig.touchEnabled ) {

					if ( popup != null ){

						popup.update(t);
					}

					// Maps a tap's y to a row: 45 below bounds.y with row height 20 gives row 2,
					// selecting topIndex+2. Only taps inside bounds are marked inactive, so other
					// taps stay active.
					if ( InputState.tapTracker.active ) {

						if ( AssetPaths.isPointInRect(InputState.tapTracker.position, bounds) ) {

							final int y = InputState.tapTracker.position.y-bounds.y;
							final int item = (y/itemSize.height);
							if ( item >= 0 && item < visibleCount ) {
								
								selectedIndex = (topIndex+item);
																
								confirming = true;		
								confirmTime = 0L;
							}

							InputState.tapTracker.active = false;
						}
					}

					if ( InputState.dragTracker.active ) {
						
						if ( AssetPaths.isPointInRect(InputState.dragTracker.position, bounds) ) {
							scrollOffset-=InputState.dragTracker.delta.y;
							InputState.dragTracker.active = false;
						}
					}

					if ( InputState.dragEndTracker.active ) {

						if ( AssetPaths.isPointInRect(InputState.dragEndTracker.position, bounds) ) {
							scrollOffset-=InputState.dragEndTracker.delta.y;
							InputState.dragEndTracker.active = false;
						}
					}

					if ( scrollOffset < 0 ) {
						scrollOffset = 0;
					}
							
					int maxScrollOffset = 0;
								
					if ( itemCount > visibleCount ) {

						// Allows one extra row of scroll past the last page; the topIndex clamp
						// below still keeps the rows in range. Example: 20 items, 14 visible and
						// row height 20 give 140.
						maxScrollOffset = (itemCount-visibleCount+1)*itemSize.height;
					} 

					if ( scrollOffset > maxScrollOffset ) {
						scrollOffset = maxScrollOffset;
					}
					
					final int itemTopIndex = (scrollOffset/itemSize.height);
							
					if ( itemCount > visibleCount ) {

						int next = itemTopIndex;
						// Caps topIndex so the last page ends at the last item: with 20 items and
						// 14 visible, it never exceeds 6.
						if ( next + visibleCount >= itemCount ) {

							next = itemCount - visibleCount;
						} 
								
						if ( next != topIndex ) {
							topIndex = next;
						}
					}

				} else {
					
					softKeys.handleKeys();

					if ( InputState.keyPrev ) {

						selectedIndex--;							
						if ( selectedIndex < 0 ) {
							
							// Wrapping from the first item to the last also scrolls to the final
							// page.
							selectedIndex = (itemCount-1);

              topIndex = (itemCount - visibleCount);
              					
						} else if ( (topIndex > 0) && (selectedIndex < (itemCount-visibleCount))) {

							// top index moving
							topIndex--;
						} 

            // Rebinds the soft keys to the newly selected item's id.
            softKeys.setLeftButton(backItem, itemIds[selectedIndex]);
            softKeys.setMiddleButton(new TextBlock(-1), itemIds[selectedIndex]);
            InputState.resetKeys();

					} else if ( InputState.keyNext ) {

						selectedIndex++;
						if ( selectedIndex >= itemCount ) {
							
							selectedIndex = 0;
							topIndex = 0;
						} else if ( (selectedIndex >= visibleCount) && (topIndex < (itemCount-visibleCount) ) ) {

							// top index moving
							topIndex++;
						}

            softKeys.setLeftButton(backItem, itemIds[selectedIndex]);
            softKeys.setMiddleButton(new TextBlock(-1), itemIds[selectedIndex]);
            InputState.resetKeys();
          }
				}
			}
		}
	}

	public final boolean hasOverlay() {

		return ( overlay != null );
	}

	protected final void paint(final Graphics g) {

		final Sprite sprite = Globals.guiSprite;
		final int itemWidth = itemSize.width;
		final int itemHeight = itemSize.height;

    // Ceiling of contentWidth over the tile width; for example, 100 over 8 gives 13 tiles.
    int tiles = contentWidth/itemWidth;
		if ( contentWidth % itemWidth != 0 ) {
			tiles++;
		}

		for( int i = topIndex; i < (topIndex+visibleCount); i++ ) {

			// A row shows the normal frames 15 and 16 unless it is the selected row, no overlay is
			// up, and either keys are in use or a touch pick is confirming; otherwise it shows the
			// highlight frames 17 and 18.
			if ( (GameConfig.touchEnabled && !confirming) || (i != selectedIndex) || (overlay != null) ) {
				sprite.frame = 15;
			} else {
				sprite.frame = 17;
			}

			sprite.flip = 0;
			sprite.position.x = bounds.x+itemWidth-1;
			// Sprite y is set to the middle of the row.
			sprite.position.y = bounds.y+((i-topIndex)*itemHeight+(itemHeight>>1));

			sprite.paint(g);

			if ( (GameConfig.touchEnabled && !confirming) || (i != selectedIndex)  || (overlay != null) ) {
				sprite.frame = 16;
			} else {
				sprite.frame = 18;
			}

			// All but the last tile are placed left to right. The last is pinned to end at
			// contentWidth, so a partial tile overlaps its neighbour instead of overshooting.
			for ( int j = 0; j < (tiles-1); j++ ) {

				sprite.position.x = bounds.x+itemWidth+(j*itemWidth);
				sprite.paint(g);
			}

			sprite.position.x = bounds.x+itemWidth+contentWidth-itemWidth;
			sprite.paint(g);

			if ( (GameConfig.touchEnabled && !confirming) || (i != selectedIndex)  || (overlay != null) ) {
				sprite.frame = 15;
			} else {
				sprite.frame = 17;
			}
			
			// flip 2 mirrors the left cap to close the row on the right.
			sprite.flip = 2;
			sprite.position.x = bounds.x+itemWidth+contentWidth;
			sprite.paint(g);

			// Centres the text in its row: the subtraction binds tighter than >>, giving
			// (itemHeight - textHeight) >> 1.
			items[i].drawLines( g, bounds.x+itemWidth, bounds.y+((i-topIndex)*itemHeight+(itemHeight-items[i].getHeight()>>1)), 0, 0, 0 );
		}

		if ( GameConfig.touchEnabled ) {

			if ( popup != null ){
				popup.paint(g);
			}

		} else {
      softKeys.drawBottomBar(g);
		}

		if ( overlay != null ) {

			Painter.drawShade(g);

			overlay.paint(g);
		}
	}
}
