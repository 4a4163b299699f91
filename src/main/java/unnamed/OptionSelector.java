/*
 * Shows a focusable row that displays one option at a time between two arrow sprites, with an
 * optional label on the left. A tap or a key only marks one arrow as pressed. tick waits until
 * more than 150 ms of elapsed time have built up, then moves the selection with wrap-around and
 * reports it through onCommand. keyStart reports the current selection at once. setWidth must run
 * before the first press or paint, because it sets the optionWidth they use.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Steps through options with left and right arrows, and reports every change through onCommand
 * with actionId.
 */
public final class OptionSelector extends Widget
{
  /**
   * Shared by every instance and read once from the width of frame 33.
   */
  private static int arrowWidth = -1;

  private TextBlock label = null;

  private TextBlock[] options = null;

  private int selected = 0;

  private int actionId = 0;

  private boolean leftPressed = false;

  private boolean rightPressed = false;

  private long holdTime = 0L;

  private int optionWidth = 0;

  public OptionSelector(TextBlock label, TextBlock[] options, TextBlock title, 
    int selected, int actionId) {
    super(title);
    this.label = label;
    this.options = options;
    this.selected = selected;
    this.actionId = actionId;
    if(arrowWidth == -1)
      arrowWidth = Globals.guiSprite.getFrameRect(33).width;
    // The row is two corner sizes tall.
    super.bounds.height = Painter.getCornerSize() << 1;
    super.focusable = true;
  }

  public final int getSelected() {
    return this.selected;
  }

  public final void setSelected(int selected) {
    this.selected = selected;
  }

  /**
   * With a label, the options are first laid out at screen width to measure their natural first
   * lines, then laid out again at the widest of those. With widths 40 and 56, optionWidth becomes
   * 56. Without a label, each option fills the whole row.
   */
  public final void setWidth(int width) {
    super.bounds.width = width;
    int i;
    if(this.label == null) {
      for(int k = 0; k < this.options.length; k++) {
        this.options[k].layout(super.bounds.width);
      }
    }
    else {
      for(i = 0; i < this.options.length; i++) {
        this.options[i].layout(GameConfig.screenRect.width);
      }
      this.optionWidth = 0;
      for(i = 0; i < this.options.length; i++) {
        if(this.options[i].getLineWidth(0) > this.optionWidth) {
          this.optionWidth = this.options[i].getLineWidth(0);
        }
      }
      for(i = 0; i < this.options.length; i++)
        this.options[i].layout(this.optionWidth);
    }
  }

  public final void onPress(CommandListener listener, int offsetX, int offsetY) {
    int splitX;
    // Taps left of splitX press the left arrow. Without a label the split is the middle of the
    // row. With a label it is the middle of the option area: x 0, width 200, corner 4, arrowWidth
    // 10 and optionWidth 60 give 200-4-15-30 = 151.
    if(this.label == null) splitX = super.bounds.x + (super.bounds.width >> 1);
    else splitX = super.bounds.x + super.bounds.width - Painter.getCornerSize() - arrowWidth * 3 /2 - (this.optionWidth >> 1);
    // Only one arrow can be pending at a time, and the tap is consumed so no other widget handles
    // it.
    if(!this.leftPressed && !this.rightPressed && this.hitTest(InputState.tapTracker, offsetX, offsetY)) {
      if(InputState.tapTracker.position.x - offsetX < splitX) {
        this.leftPressed = true;
        this.holdTime = 0L;
      }
      else {
        this.rightPressed = true;
        this.holdTime = 0L;
      }
      InputState.tapTracker.consume();
    }
  }

  public final void handleKeys(CommandListener listener) {
    if(!this.leftPressed && !this.rightPressed) {
      if(InputState.keyBack) {
        this.rightPressed = true;
        this.holdTime = 0L;
        // Clearing the keys stops a held key from pressing an arrow again on the next call.
        InputState.resetKeys();
      }
      else if(InputState.keySelect) {
        this.leftPressed = true;
        this.holdTime = 0L;
        InputState.resetKeys();
      }
    }
    if(InputState.keyStart) {
      listener.onCommand(this, this.actionId);
      InputState.resetKeys();
    }
  }

  public final void tick(CommandListener listener, long elapsed) {
    if(this.leftPressed || this.rightPressed) {
      this.holdTime += elapsed;
      // With 100 ms ticks, the step happens on the second tick (200 > 150); the flag is cleared so
      // each press moves the selection once.
      if(this.holdTime > 150L) {
        if(this.leftPressed) {
          this.leftPressed = false;
          this.selected--;
          // Stepping left from 0 wraps to the last option, and stepping right past the end wraps
          // to 0.
          if(this.selected < 0) this.selected = this.options.length - 1;
        }
        else if(this.rightPressed) {
          this.rightPressed = false;
          this.selected++;
          if(this.selected >= this.options.length) this.selected = 0;
        }
        listener.onCommand(this, this.actionId);
      }
    }
  }

  protected final void paintBody(Graphics g, int offsetX, int offsetY) {
    int left = super.bounds.x + offsetX;
    int top = super.bounds.y + offsetY;
    // Vertical offset that centres the first line: half the gap between the row height and
    // getLineY(0,0).
    int textY = super.bounds.height - this.options[this.selected].getLineY(0, 0) >> 1;
    Sprite sprite = Globals.guiSprite;
    Painter.drawBox(g, left, top, super.bounds.width, super.bounds.height);
    int corner = Painter.getCornerSize();
    if(this.label != null) {
      this.label.drawLines(g, left + corner, top + textY, 0, 0, 1);
    }

    if(this.leftPressed) {
      sprite.frame = 34;
    }
    else {
      sprite.frame = 33;
    }
    sprite.flip = 0;
    // The left arrow sits at one sixteenth of the width without a label, or just left of the
    // option area with one.
    if(this.label == null) sprite.position.x = left + (super.bounds.width >> 4);
    else sprite.position.x = left + super.bounds.width - corner - arrowWidth * 3 - this.optionWidth;

    sprite.position.y = top + (super.bounds.height >> 1);

    sprite.paint(g);

    if(this.rightPressed) {
      sprite.frame = 34;
    }
    else {
      sprite.frame = 33;
    }
    // Flip 2 mirrors the arrow sprite for the right arrow, which is drawn at the right edge inside
    // the corner.
    sprite.flip = 2;
    sprite.position.x = left + super.bounds.width - corner;

    sprite.paint(g);

    if(this.label == null)
      this.options[this.selected].drawLines(g, left, top + textY, 0, 0, 0);
    else
      this.options[this.selected].drawLines(g, left + super.bounds.width - corner - 
        arrowWidth * 3 / 2 - this.optionWidth, top + textY, 0, 0, 0);
  }

  final void paintFrame(Graphics g, int offsetX, int offsetY)
  {
    BorderDrawer.drawBorder(g, (byte)0, offsetX + super.bounds.x, offsetY + super.bounds.y, super.bounds.width, super.bounds.height);
  }
}
