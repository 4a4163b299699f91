package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A modal dialog: a framed box with a title and up to two buttons. The left soft key or fire
 * picks the left button, the right soft key the right one, and a tap picks the button under it.
 * The picked button shows a border and its command is reported 150 ms later.
 */
public final class Menu {

	private CommandListener listener = null;
	private TextBlock title = null;
	private TextBlock[] labels = new TextBlock[2];
	private int[] commands = {-1, -1};
	private Rect box = new Rect();
	private Rect[] buttons = {new Rect(), new Rect()};
	private int titleX = 0;
	private int titleY = 0;
	private int chosen = -1;
	private long elapsed = 0L;

	public Menu(CommandListener listener, int style) {
		this.listener = listener;
	}

	public final void setTitle(TextBlock title) {
		this.title = title;
		layout();
	}

	public final void setLeftButton(TextBlock label, int cmd) {
		labels[0] = label;
		commands[0] = cmd;
		layout();
	}

	public final void setRightButton(TextBlock label, int cmd) {
		labels[1] = label;
		commands[1] = cmd;
		layout();
	}

	/**
	 * The box is as wide as the form allows and centred; one button is centred, two share the row.
	 */
	private void layout() {
		final GameConstants c = Globals.constants;
		final int border = Globals.guiSprite.getFrameRect(20).width;
		final int side = border + c.formSideOffset;
		final int corner = Painter.getCornerSize();
		box.width = Math.min(GameConfig.screenRect.width, c.formMaxWidth);
		final int inner = box.width - (side << 1);
		final int buttonWidth = (inner - c.itemOffset) >> 1;
		int titleHeight = 0;
		int buttonHeight = 0;
		if (title != null) {
			title.layout(inner);
			titleHeight = title.getHeight();
		}
		for (int i = 0; i < 2; i++) {
			if (labels[i] != null) {
				labels[i].layout(buttonWidth - (corner << 1));
				buttonHeight = Math.max(buttonHeight, Math.max(labels[i].getHeight(), corner << 1));
			}
		}
		box.height = (border << 1) + c.formTopOffset + titleHeight + c.itemOffset + buttonHeight + c.formBottomOffset;
		box.x = (GameConfig.screenRect.width - box.width) >> 1;
		box.y = (GameConfig.screenRect.height - box.height) >> 1;
		titleX = box.x + side;
		titleY = box.y + border + c.formTopOffset;
		for (int i = 0; i < 2; i++) {
			buttons[i].width = buttonWidth;
			buttons[i].height = buttonHeight;
			buttons[i].y = box.y + box.height - border - c.formBottomOffset - buttonHeight;
			if (labels[1 - i] == null) {
				buttons[i].x = box.x + ((box.width - buttonWidth) >> 1);
			} else {
				buttons[i].x = (i == 0) ? titleX : box.x + box.width - side - buttonWidth;
			}
		}
	}

	public final void update(long t) {
		if (chosen != -1) {
			elapsed += t;
			if (elapsed >= 150L) {
				final int cmd = commands[chosen];
				chosen = -1;
				listener.onCommand(this, cmd);
			}
			return;
		}
		// The dialog is modal: every tap is taken, whether or not it hits a button.
		if (InputState.tapTracker.active) {
			for (int i = 0; i < 2; i++) {
				if (labels[i] != null && AssetPaths.isPointInRect(InputState.tapTracker.position, buttons[i])) {
					choose(i);
				}
			}
			InputState.tapTracker.consume();
		}
		if ((InputState.keyStart || InputState.keyDown) && labels[0] != null) {
			choose(0);
		} else if (InputState.keyAlt && labels[1] != null) {
			choose(1);
		}
	}

	// Keys are cleared so that the press itself is not read again as the confirm or cancel key.
	private void choose(int i) {
		chosen = i;
		elapsed = 0L;
		InputState.resetKeys();
	}

	public final void paint(Graphics g) {
		Painter.drawFrame(g, box);
		if (title != null) {
			title.draw(g, titleX, titleY, 0);
		}
		for (int i = 0; i < 2; i++) {
			if (labels[i] != null) {
				final Rect b = buttons[i];
				Painter.drawBox(g, b.x, b.y, b.width, b.height);
				labels[i].draw(g, b.x + Painter.getCornerSize(), b.y + ((b.height - labels[i].getHeight()) >> 1), 0);
				if (chosen == i) {
					BorderDrawer.drawBorder(g, 0, b.x - 1, b.y - 1, b.width + 2, b.height + 2);
				}
			}
		}
	}
}
