/*
 * A focusable, steppable grid of 4 rows by 5 square cells whose images are sprite frames 1 to 20,
 * with frame 0 giving the cell size. setWidth, paintBody, paintFrame, onPress and the row queries
 * all derive the same gap from the width. stepUp and stepDown move by rows, the select and back
 * keys move by single cells, and a tap or the start key reports to the listener with actionId 16.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridSelector extends Widget {

	private Sprite cellRenderer = null;
    private Rect cellImage = null;

	private int  rows        = 0;
    private int  cols        = 0;
    /**
     * Row-major index, row * cols + col; -1 means nothing is selected, and stepDown can leave it
     * past the last cell.
     */
    public int  selectedIndex = -1;

	private int  actionId      = 0;

	// -----------------------------------------------------------------------

    public GridSelector(final Sprite cellRenderer, int width, int style, final TextBlock softKeyLabel, int rows) {
        super(softKeyLabel);

        this.rows         = 4;
        this.cols         = 5;
        this.cellRenderer = cellRenderer;
        this.cellImage    = cellRenderer.getFrameRect(0);
        this.actionId     = 16;

        focusable  = true;
        steppable = true;
    }

    public final void setWidth(int width) {
        bounds.width = width;

        // Leftover width is shared into cols + 1 equal gaps around the cells: for width 200 and
        // 30-pixel cells, gap = 50 / 6 = 8. The height then fits the rows of square cells plus
        // rows + 1 gaps: 4 * 30 + 5 * 8 = 160.
        final int gap = (bounds.width - (cellImage.width * cols)) / (cols + 1);
        bounds.height = rows * cellImage.width + (rows + 1) * gap;
    }

    public final void stepUp() {
        // From the top row the selection is cleared to -1; from -1 or from past the grid it goes
        // to the last cell.
        if (selectedIndex >= 0 && selectedIndex < rows * cols) {
            if (selectedIndex >= cols) selectedIndex -= cols;
            else selectedIndex = -1;
        } else {
            selectedIndex = (rows * cols) - 1;
        }
    }

    /**
     * Moves one row down. From the bottom row the index goes past the grid, and the next stepUp
     * then selects the last cell.
     */
    public final void stepDown() {
    	if (selectedIndex >= 0 && selectedIndex < rows * cols) {
        	selectedIndex += cols;
    	} else {
    		selectedIndex =  0;
    	}
    }

    /**
     * With gap 8 and 30-pixel cells, index 12 is row 2, so the result is bounds.y + 8 + 2 * 38 =
     * bounds.y + 84. An index of -1 divides to row 0, giving the top of the first row.
     */
    public final int getSelectedRowTop() {
    	final int gap     = (bounds.width - (cellImage.width * cols)) / (cols + 1);
        int result = 0;
        
        result += bounds.y + gap;

        final int row = selectedIndex / cols;
        for (int i = 0; i < row; i++) {
            result += cellImage.width + gap;
        }

        return result;
    }

    /**
     * One step further than getSelectedRowTop, so it returns the bottom of the selected row plus one gap.
     */
    public final int getBottom() {
    	final int gap     =  (bounds.width - (cellImage.width * cols)) / (cols + 1);
        int result = 0;
        
        result += bounds.y + gap;

        final int row = selectedIndex / cols;
        for (int i = 0; i <= row; i++) {
            result += cellImage.width + gap;
        }

        return result;
    }

    public final boolean canStepUp() {
        // True only from the second row down, where stepUp stays inside the grid.
        return selectedIndex >= cols && selectedIndex <= ((rows * cols) - 1);
    }

    public final boolean canStepDown() {
        // True for any selected cell above the bottom row, so stepDown stays inside the grid.
        return selectedIndex >= 0 && selectedIndex <= (((rows - 1) * cols) - 1);
    }

    public final void onPress(CommandListener listener, int x, int y) {
    	if (!hitTest(InputState.tapTracker, x, y)) {
    		return;
    	}
    	
    	final int touchX    = InputState.tapTracker.position.x - x;
        final int touchY    = InputState.tapTracker.position.y - y;
        final int cellSize = cellImage.width;
        final int gap      = (bounds.width - (cellSize * cols)) / (cols + 1);

        int index = -1;

        outer: for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int cellX = bounds.x + (col * cellSize) + (col + 1) * gap;
                int cellY = bounds.y + (row * cellSize) + (row + 1) * gap;

                // Edges are inclusive, and a tap on a gap matches no cell, leaving the selection
                // unchanged while the tap is still consumed.
                if (touchX >= cellX && touchX <= cellX + cellSize && touchY >= cellY && touchY <= cellY + cellSize) {
                    index = row * cols + col;
                    break outer;
                }
            }
        }

        if (index != -1) {
            selectedIndex = index;
            listener.onCommand(this, actionId);
        }

        InputState.tapTracker.consume();
    }

    public final void handleKeys(CommandListener listener) {
        if (InputState.keySelect) {
            // The select key moves one cell back and stops at index 0; the back key moves one cell
            // forward and stops at the last cell; neither moves from -1.
            if (selectedIndex > 0 && selectedIndex < (rows * cols)) {
                selectedIndex--;
            }
            InputState.resetKeys();
        }

        if (InputState.keyBack) {
            if (selectedIndex >= 0 && selectedIndex < ((rows * cols) - 1)) {
                selectedIndex++;
            }
            InputState.resetKeys();
        }

        if (InputState.keyStart) {
            listener.onCommand(this, actionId);
            InputState.resetKeys();
        }
    }

    public final void paintBody(final Graphics g, int x, int y) {
        final int cellSize = cellImage.width;
        final int gap      = (bounds.width - (cellSize * cols)) / (cols + 1);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Frame 0 only gives the size, so cell i uses frame i + 1.
                cellRenderer.frame = (row * cols) + col + 1;
                
                cellRenderer.position.x = bounds.x + x + (col * cellSize) + (col + 1) * gap;
                cellRenderer.position.y = bounds.y + y + (row * cellSize) + (row + 1) * gap;
                
                cellRenderer.paint(g);
            }
        }
    }

    final void paintFrame(final Graphics g, int parentX, int parentY) {
    	final int hostX   = bounds.x + parentX;
        final int hostY   = bounds.y + parentY;
        final int curRow  = selectedIndex / cols;
        final int curCol  = selectedIndex - (curRow * cols);
        final int cellSize = cellImage.width;
        final int gap     = (bounds.width - (cellSize * cols)) / (cols + 1);

        g.setColor(0xFFFFFF);
        // Draws rings 1 and 2 px outside the cell. drawRect covers width + 1 pixels, so cellSize +
        // 2i - 1 spans exactly i px past each side.
        for (int i = 1; i <= 2; i++) {
        	g.drawRect( hostX + (curCol * cellSize) + (curCol + 1) * gap - i, hostY + (curRow * cellSize) + (curRow + 1) * gap - i, cellSize + (i << 1) - 1, cellSize + (i << 1) - 1);
        }
    }
    
}
