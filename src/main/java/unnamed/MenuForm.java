package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A form: a framed box with a title over a column of widgets, scrolled when taller than the
 * screen. Up and down move the focus over visible items, stepping inside items whose steppable is
 * set; the focused item takes the keys and every item takes taps and holds. The form's action is
 * the right soft key, or an icon at the bottom left on touch screens.
 */
public final class MenuForm {

	private CommandListener listener = null;
	private TextBlock title = null;
	private Vector items = new Vector();
	private MenuPanel softKeys = null;
	private PopupItem popup = null;
	private Menu overlay = null;
	private Rect box = new Rect();
	// the visible part of the item column, in screen coordinates
	private Rect view = new Rect();
	private int border = 0;
	private int contentHeight = 0;
	private int scroll = 0;
	private int focus = -1;

	public MenuForm(CommandListener listener, TextBlock title) {
		this.listener = listener;
		this.title = title;
		if (!GameConfig.touchEnabled) {
			softKeys = new MenuPanel(listener);
		}
	}

	public final void addItem(Widget item) {
		items.addElement(item);
	}

	private Widget item(int i) {
		return (Widget) items.elementAt(i);
	}

	/**
	 * As MenuList.addAction: on touch screens the icon frame at the bottom left, otherwise the text
	 * on the right soft key.
	 */
	public final void addAction(int text, int frame, int cmd) {
		if (GameConfig.touchEnabled) {
			popup = new PopupItem(Globals.guiSprite, frame, listener, cmd);
			popup.setPosition(Globals.constants.softKeyTextOffset, GameConfig.screenRect.height - popup.bounds.height - Globals.constants.softKeyTextOffset);
			// A form built before its icon is laid out again to keep clear of it.
			if (view.height > 0) {
				build();
			}
		} else {
			softKeys.setRightButton(new TextBlock(text), cmd);
		}
	}

	/**
	 * A button item labelled text that reports cmd.
	 */
	public final void addAction(int text, int cmd) {
		addItem(new ActionButton(new TextBlock(text), 0, 0, new TextBlock(Resources.selectLabel), cmd));
	}

	/**
	 * Stacks the items at the form's width, narrower when they must scroll, and centres the box
	 * above the soft key bar or the icon. Keys focus the first visible item.
	 */
	public final void build() {
		final GameConstants c = Globals.constants;
		border = Globals.guiSprite.getFrameRect(20).width;
		final int side = border + c.formSideOffset;
		int bottom = 0;
		if (softKeys != null) {
			bottom = MenuPanel.getTileHeight();
		} else if (popup != null) {
			bottom = popup.bounds.height + (c.softKeyTextOffset << 1);
		}
		box.width = Math.min(GameConfig.screenRect.width, c.formMaxWidth);
		box.x = (GameConfig.screenRect.width - box.width) >> 1;
		title.layout(box.width - (side << 1));
		final int head = border + title.getHeight() + c.headerBottomOffset + c.formTopOffset;
		final int room = Math.min(GameConfig.screenRect.height - bottom, c.formMaxHeight) - head - c.formBottomOffset - border;
		view.x = box.x + side;
		view.width = box.width - (side << 1);
		stack(view.width);
		if (contentHeight > room) {
			view.width -= ScrollTrack.getThumbWidth() + c.scrollSideOffset;
			stack(view.width);
		}
		view.height = Math.min(contentHeight, room);
		box.height = head + view.height + c.formBottomOffset + border;
		box.y = (GameConfig.screenRect.height - bottom - box.height) >> 1;
		view.y = box.y + head;
		clampScroll();
		if (focus < 0 && softKeys != null) {
			for (int i = items.size() - 1; i >= 0; i--) {
				if (item(i).focusable) {
					focus = i;
				}
			}
			if (focus >= 0) {
				focusOn(focus, true);
			}
		}
	}

	private void stack(int width) {
		contentHeight = 0;
		for (int i = 0; i < items.size(); i++) {
			final Widget w = item(i);
			w.setWidth(width);
			w.bounds.x = (width - w.bounds.width) >> 1;
			w.bounds.y = contentHeight;
			contentHeight += w.bounds.height + Globals.constants.itemOffset;
		}
		if (items.size() > 0) {
			contentHeight -= Globals.constants.itemOffset;
		}
	}

	public final void show() {
		overlay = null;
		scroll = 0;
	}

	public final void showOverlay(TextBlock text, int leftLabel, int leftCmd, int rightLabel, int rightCmd) {
		final Menu menu = new Menu(listener, 0);
		// A label of -1 leaves that button out.
		if (leftLabel != -1) {
			menu.setLeftButton(new TextBlock(leftLabel), leftCmd);
		}
		if (rightLabel != -1) {
			menu.setRightButton(new TextBlock(rightLabel), rightCmd);
		}
		menu.setTitle(text);
		overlay = menu;
	}

	public final void hideOverlay() {
		overlay = null;
	}

	public final void update(long t) {
		if (overlay != null) {
			overlay.update(t);
			return;
		}
		if (popup != null) {
			popup.update(t);
		}
		final PointerTracker tap = InputState.tapTracker;
		if (contentHeight > view.height) {
			drag(InputState.dragTracker);
			drag(InputState.dragEndTracker);
		}
		// Items scrolled out of the view take no taps.
		final boolean inside = !tap.active || AssetPaths.isPointInRect(tap.position, view);
		for (int i = 0; i < items.size(); i++) {
			final Widget w = item(i);
			final boolean tapped = tap.active;
			if (inside) {
				w.onPress(listener, view.x, view.y - scroll);
			}
			// The item that takes a tap gets the focus.
			if (tapped && !tap.active) {
				focus = i;
				if (softKeys != null) {
					softKeys.setLeftButton(w.softKeyLabel, -1);
				}
			}
			w.tick(listener, t);
		}
		if (focus >= 0) {
			item(focus).handleKeys(listener);
		}
		if (InputState.keyPrev || InputState.keyNext) {
			step(InputState.keyNext);
			InputState.resetKeys();
		}
		if (softKeys != null) {
			softKeys.handleKeys();
		}
	}

	private void drag(PointerTracker p) {
		if (p.active && AssetPaths.isPointInRect(p.position, view)) {
			scroll -= p.delta.y;
			clampScroll();
			p.consume();
		}
	}

	/**
	 * A step inside the focused item while it can step further that way; else the focus moves to
	 * the next visible item, which the item left and the item entered each see as a step; with no
	 * such item the column scrolls.
	 */
	private void step(boolean down) {
		if (focus >= 0) {
			final Widget w = item(focus);
			if (w.steppable && (down ? w.canStepDown() : w.canStepUp())) {
				stepInside(w, down);
				scrollIntoView(w);
				return;
			}
		}
		int i = focus;
		do {
			i += down ? 1 : -1;
		} while (i >= 0 && i < items.size() && !item(i).focusable);
		if (i >= 0 && i < items.size()) {
			if (focus >= 0 && item(focus).steppable) {
				stepInside(item(focus), down);
			}
			focusOn(i, down);
		} else {
			scroll += down ? view.height >> 2 : -(view.height >> 2);
			clampScroll();
		}
	}

	private void focusOn(int i, boolean down) {
		final Widget w = item(i);
		focus = i;
		if (w.steppable) {
			stepInside(w, down);
		}
		scrollIntoView(w);
		if (softKeys != null) {
			softKeys.setLeftButton(w.softKeyLabel, -1);
		}
	}

	private static void stepInside(Widget w, boolean down) {
		if (down) {
			w.stepDown();
		} else {
			w.stepUp();
		}
	}

	private void scrollIntoView(Widget w) {
		if (w.getTop() < scroll) {
			scroll = w.getTop();
		}
		if (w.getBottom() > scroll + view.height) {
			scroll = w.getBottom() - view.height;
		}
		clampScroll();
	}

	private void clampScroll() {
		if (scroll > contentHeight - view.height) {
			scroll = contentHeight - view.height;
		}
		if (scroll < 0) {
			scroll = 0;
		}
	}

	public final void paint(Graphics g) {
		Painter.drawFrame(g, box);
		title.draw(g, box.x + border + Globals.constants.formSideOffset, box.y + border, 0);
		// Items are clipped to the column; 2 px more above and below leave room for the frames.
		g.setClip(box.x + border, view.y - 2, box.width - (border << 1), view.height + 4);
		for (int i = 0; i < items.size(); i++) {
			item(i).paint(g, view.x, view.y - scroll);
		}
		if (focus >= 0) {
			item(focus).paintFrame(g, view.x, view.y - scroll);
		}
		g.setClip(0, 0, GameConfig.screenRect.width, GameConfig.screenRect.height);
		if (contentHeight > view.height) {
			ScrollTrack.drawScrollBar(g, view.x + view.width + Globals.constants.scrollSideOffset, view.y, contentHeight, view.height, scroll * 100 / (contentHeight - view.height));
		}
		if (popup != null) {
			popup.paint(g);
		}
		if (softKeys != null) {
			softKeys.drawBottomBar(g);
		}
		// The overlay is drawn last, over a grid covering the form.
		if (overlay != null) {
			Painter.drawShade(g);
			overlay.paint(g);
		}
	}
}
