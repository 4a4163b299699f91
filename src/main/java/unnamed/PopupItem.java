/*
 * A tappable icon button drawn from one sprite frame at bounds. A tap inside it starts a 150 ms
 * highlight, drawn as a border, after which the callback receives resultCode. update must be
 * called every frame with the elapsed time to detect taps and run the delay.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupItem extends Component {

	private Sprite renderer = null;
	private int frameIndex = 0;
	private CommandListener callback = null;
	private int resultCode = -1;
  public Rect bounds = null;
	private boolean active = false;
	private long elapsedMs = 0L;

	public PopupItem(Sprite renderer, int frameIndex, CommandListener callback, int resultCode) {
		this.renderer = renderer;
		this.frameIndex = frameIndex;
		this.callback = callback;
		this.resultCode = resultCode;
		// bounds takes the frame's rect, so its size matches the icon; setPosition then moves it.
		this.bounds = renderer.getFrameRect(frameIndex);
	}

	public final void setPosition(int x, int y) {
			bounds.x = x;
			bounds.y = y;
	}

	public final void update(long t) {
    
		if ( active ) {

			elapsedMs+=t;

			// While active, further taps are not checked, so one tap fires the callback once.
			if ( elapsedMs >= 150L ) {

				active = false;
				elapsedMs = 0L;

				callback.onCommand( this, resultCode );
			}
		} else {

			if (GameConfig.touchEnabled && InputState.tapTracker.active && AssetPaths.isPointInRect(InputState.tapTracker.position, bounds)) {

        if ( !active ) {
          active = true;
        }        

        InputState.tapTracker.consume();
      }
		}
  }

	public final void paint(final Graphics g) {

		renderer.frame = frameIndex;
		renderer.flip = 0;
		renderer.position.x = bounds.x;
		renderer.position.y = bounds.y;

    renderer.paint(g);

		if ( active ) {
      
      BorderDrawer.drawBorder(g, 
        1, 
        bounds.x, 
        bounds.y, 
        bounds.width, 
        bounds.height );
		}
	}

}
