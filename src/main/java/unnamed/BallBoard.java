/*
 * Holds the state of a hex-grid ball board of 9 columns by 10 rows and draws it. init must run
 * first: it allocates the grids and sprites and derives the field size in fixed-point cell units
 * and in pixels. paint, aimAt and isOnLauncher use those sizes to place the balls, the launcher
 * and a dotted aim line that bounces off the walls. paint also moves each cell's ball code
 * forward, emptying cells whose one-shot animation has ended. spreadDistances floods distance
 * levels through neighbouring active balls, paired load and save methods stream the board, and
 * copyTo mirrors it into a second board.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class BallBoard {
    public static final int timeStep = FixedMath.parseFixed("0.05");
    // factor converting radians to degrees
    private static int radiansToDegrees = FixedMath.divide(FixedMath.parseFixed("360.0"), FixedMath.TWO_PI);

    /**
     * Ball codes indexed [column][row], with 0 for an empty cell; even rows sit at whole-cell x
     * positions and odd rows are shifted right by half a cell.
     */
    public byte[][] balls;
    /**
     * Per-cell levels written by spreadDistances; callers seed start cells with 0 and cells that
     * may be reached with -1, and any other value blocks spreading through that cell.
     */
    public byte[][] distances;
    public boolean completed;
    public int aimAngle;
    public byte nextBall;
    /**
     * Direction of the ball in flight; -1 means no ball is flying, and paint uses this to choose
     * between drawing the launcher with aim dots and drawing the flying ball.
     */
    public int flightAngle;
    public byte flyingBall;
    /**
     * Position of the flying ball in fixed-point cell units; paint turns it into pixels by
     * multiplying by cellSize.
     */
    public int flightX;
    public int flightY;
    public int score = 0;
    public int streak = 0;
    public int level = -1;
    public int shotsUntilNewRow = 5;
    /**
     * Absolute time on the Engine.now clock in milliseconds; saveState and loadState keep the
     * value -1 unchanged.
     */
    public long endTime = -1L;
    public int rightScore;
    public long markTime = -1L;
    /**
     * Created lazily, one per cell, during the first paint; update skips cells that are still
     * null.
     */
    private Sprite[][] cellSprites;
    private Sprite launcherSprite;
    private Sprite aimDotSprite;
    private Sprite flyingSprite;
    private TextBlock timerText = null;
    /**
     * Engine.now at the last rebuild of the timer text.
     */
    private long timerStamp = -1L;
    /**
     * Field sizes in fixed-point cell units, set by init.
     */
    public int fieldWidth;
    private int fieldHeight;
    private int cellSize;
    private int pixelWidth;
    private int pixelHeight;
    private int originX;
    private int originY;
    public int launcherX;
    public int launcherY;
    private int launcherPixelX;
    private int launcherPixelY;
    /**
     * Aim dot width, the gap between dot starts (twice the width), and how many dots fit across
     * the field's pixel width.
     */
    private int dotSize;
    private int dotSpacing;
    private int dotCount;
    /**
     * Pixel x of the two walls relative to originX, each half a cell in from its side, used to
     * mirror the aim dots.
     */
    private int leftBound;
    private int rightBound;
    /**
     * Scratch values of the last aimAt call.
     */
    private boolean aimLeft;
    private int aimDx;
    private int aimDy;
    private int aimLength;
    private int aimCos;

    public final void setEndTime(long time) {
        this.endTime = time;
        this.timerText = null;
    }

    public final long getEndTime() {
        return this.endTime;
    }

    // remaining time as "mm:ss", rebuilt at most once a second
    public final TextBlock getTimerText() {
        // Rebuilds when nothing is cached or more than 1000 ms have passed; setEndTime drops the
        // cache so a new limit shows at once.
        if (this.timerText == null || Engine.now - this.timerStamp > 1000L) {
            long remaining;
            // A deadline that has already passed shows 00:00 instead of negative values.
            if ((remaining = this.endTime - Engine.now) < 0L) {
                remaining = 0L;
            }
            // Example: 125000 ms left gives 125 s, so seconds is 5 and minutes is 2, shown as
            // 02:05; minutes above 99 print more digits.
            long seconds = (remaining / 1000L) % 60L;
            long minutes = (remaining / 1000L) / 60L;
            this.timerText = new TextBlock(new StringBuffer().append(minutes < 10L ? new StringBuffer().append("0").append(minutes).toString() : new StringBuffer().append("").append(minutes).toString()).append(seconds < 10L ? new StringBuffer().append(":0").append(seconds).toString() : new StringBuffer().append(":").append(seconds).toString()).toString());
            this.timerStamp = Engine.now;
        }
        return this.timerText;
    }

    /**
     * Must run before any other method that touches the grids or sprites. The given sprite is the
     * template copied for the launcher, the aim dots, the flying ball and later every cell.
     */
    public final void init(Sprite sprite) {
        this.balls = new byte[9][10];
        this.distances = new byte[9][10];
        this.cellSprites = new Sprite[9][10];
        this.completed = false;
        // clear only zeroes balls; distances keeps the zeros of the freshly allocated array.
        clear();
        this.launcherSprite = sprite.copy();
        sprite.copy();
        this.aimDotSprite = sprite.copy();
        this.flyingSprite = sprite.copy();
        // 90 degrees points straight up; aimAt keeps later angles within 15..165.
        this.aimAngle = 90;
        this.flightAngle = -1;
        this.flightX = -1;
        this.flightY = -1;
        this.score = 0;
        this.streak = 0;
        this.level = 0;
        this.shotsUntilNewRow = 5;
        // Nine cells wide plus half a cell of room for the shifted odd rows.
        this.fieldWidth = FixedMath.toFixed(9) + FixedMath.HALF;
        // Rows are spaced sqrt(3)/2 of a cell apart, as in paint; the extra half cell and cell and
        // a half add room above and below, and the launcher sits half a cell above the bottom
        // edge.
        this.fieldHeight = FixedMath.HALF + FixedMath.multiply(FixedMath.SQRT3_HALF, FixedMath.toFixed(9)) + FixedMath.parseFixed("1.5");
        // The pixel pitch is the width of the frame 23 ball image plus one pixel.
        this.cellSize = sprite.getFrameRect(23).width + 1;
        this.pixelWidth = FixedMath.toInt(FixedMath.multiply(this.fieldWidth, FixedMath.toFixed(this.cellSize)));
        this.pixelHeight = FixedMath.toInt(FixedMath.multiply(this.fieldHeight, FixedMath.toFixed(this.cellSize)));
        // Centres the field on the screen; the right shift by one halves the spare width.
        this.originX = (GameConfig.screenRect.width - this.pixelWidth) >> 1;
        this.originY = (GameConfig.screenRect.height - this.pixelHeight) >> 1;
        this.launcherX = this.fieldWidth >> 1;
        this.launcherY = this.fieldHeight - FixedMath.HALF;
        this.launcherPixelX = FixedMath.toInt(FixedMath.multiply(this.launcherX, FixedMath.toFixed(this.cellSize)));
        this.launcherPixelY = FixedMath.toInt(FixedMath.multiply(this.launcherY, FixedMath.toFixed(this.cellSize)));
        this.dotSize = this.launcherSprite.getFrameRect(2).width;
        this.dotSpacing = this.dotSize << 1;
        this.dotCount = this.pixelWidth / this.dotSpacing;
        this.leftBound = FixedMath.toInt(FixedMath.multiply(FixedMath.HALF, FixedMath.toFixed(this.cellSize)));
        this.rightBound = FixedMath.toInt(FixedMath.multiply(this.fieldWidth - FixedMath.HALF, FixedMath.toFixed(this.cellSize)));
    }

    /**
     * Empties every cell by touching only balls, so each sprite keeps its last frame until the
     * next paint sets it to the empty frame 30.
     */
    public final void clear() {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                this.balls[col][row] = 0;
            }
        }
    }

    /**
     * The first pass picks each cell's frame from its ball code and moves the code forward. The
     * second pass positions and draws the cells, and then the launcher, aim dots and flying ball
     * are drawn. Passing false for showAim hides only the dots.
     */
    public final void paint(Graphics graphics, boolean showAim) {
        graphics.setColor(0);
        // Frame around the field, drawn two pixels outside the ball area on the left, right and
        // bottom.
        graphics.drawLine(this.originX - 2, this.originY, this.originX + this.pixelWidth + 2, this.originY);
        graphics.drawLine(this.originX - 2, this.originY + this.pixelHeight + 2, this.originX + this.pixelWidth + 2, this.originY + this.pixelHeight + 2);
        graphics.drawLine(this.originX - 2, this.originY, this.originX - 2, this.originY + this.pixelHeight + 2);
        graphics.drawLine(this.originX + this.pixelWidth + 2, this.originY, this.originX + this.pixelWidth + 2, this.originY + this.pixelHeight + 2);
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                Sprite sprite = this.cellSprites[col][row];
                byte ball = this.balls[col][row];
                if (sprite == null) {
                    // Cell sprites are created here, so update does nothing to a cell before its
                    // first paint.
                    sprite = this.launcherSprite.copy();
                    this.cellSprites[col][row] = sprite;
                }
                if (ball == 0) {
                    if (sprite.frame != 30) {
                        sprite.setFrame(30);
                    }
                } else if (BubbleGame.isColorBall(ball)) {
                    // Colour balls use frames from 23 upward, one frame per code starting at code
                    // 1.
                    int frame = 23 + (ball - 1);
                    if (sprite.frame != frame) {
                        sprite.setFrame(frame);
                    }
                } else if (BubbleGame.isDimmedBall(ball)) {
                    // Codes from 8 map to frames from 16 upward; once that animation has finished,
                    // the cell is emptied.
                    int frame = 16 + (ball - 8);
                    if (sprite.frame != frame) {
                        sprite.setFrame(frame);
                    } else if (sprite.isFinished()) {
                        this.balls[col][row] = 0;
                    }
                } else if (ball == 15) {
                    // Codes 15, 17 and 19 loop: each time the animation finishes, one of two
                    // frames is picked at random. The unsigned shift makes the random value
                    // non-negative, so % 2 gives 0 or 1.
                    if (sprite.frame != 0 && sprite.frame != 1) {
                        sprite.setFrame(0);
                    } else if (sprite.isFinished()) {
                        sprite.setFrame((Engine.random.nextInt() >>> 1) % 2 == 0 ? 0 : 1);
                    }
                } else if (ball == 16) {
                    // Codes 16, 18 and 20 play once and then empty the cell; 18 and 20 share frame
                    // 5.
                    if (sprite.frame != 2) {
                        sprite.setFrame(2);
                    } else if (sprite.isFinished()) {
                        this.balls[col][row] = 0;
                    }
                } else if (ball == 17) {
                    if (sprite.frame != 3 && sprite.frame != 4) {
                        sprite.setFrame(3);
                    } else if (sprite.isFinished()) {
                        sprite.setFrame((Engine.random.nextInt() >>> 1) % 2 == 0 ? 3 : 4);
                    }
                } else if (ball == 18) {
                    if (sprite.frame != 5) {
                        sprite.setFrame(5);
                    } else if (sprite.isFinished()) {
                        this.balls[col][row] = 0;
                    }
                } else if (ball == 19) {
                    if (sprite.frame != 6 && sprite.frame != 7) {
                        sprite.setFrame(6);
                    } else if (sprite.isFinished()) {
                        sprite.setFrame((Engine.random.nextInt() >>> 1) % 2 == 0 ? 6 : 7);
                    }
                } else if (ball != 20) {
                    // Any code not handled above stops painting with an exception that names the
                    // code.
                    throw new RuntimeException(new StringBuffer().append("Ball type ").append(ball).append(" denied!").toString());
                } else if (sprite.frame != 5) {
                    sprite.setFrame(5);
                } else if (sprite.isFinished()) {
                    this.balls[col][row] = 0;
                }
            }
        }
        // odd rows are shifted by half a cell (hex layout)
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                Sprite sprite;
                (sprite = this.cellSprites[col][row]).position.x = this.originX + (this.cellSize >> 1) + (col * this.cellSize) + (row % 2 == 1 ? this.cellSize >> 1 : 0);
                // The row pitch is cellSize times sqrt(3)/2, so neighbouring rows interlock.
                sprite.position.y = this.originY + (this.cellSize >> 1) + FixedMath.toInt(FixedMath.multiply(FixedMath.toFixed(row * this.cellSize), FixedMath.SQRT3_HALF));
                sprite.paint(graphics);
            }
        }
        // If nextBall is not a colour ball, the launcher keeps its previous frame.
        if (BubbleGame.isColorBall(this.nextBall)) {
            int frame = 23 + (this.nextBall - 1);
            if (this.launcherSprite.frame != frame) {
                this.launcherSprite.setFrame(frame);
            }
        }
        // flightAngle -1 means no ball is in flight. Only then are the launcher and the aim dots
        // drawn.
        if (this.flightAngle == -1) {
            this.launcherSprite.position.x = this.originX + this.launcherPixelX;
            this.launcherSprite.position.y = this.originY + this.launcherPixelY;
            this.launcherSprite.paint(graphics);
            if (showAim) {
                // Engine.now divided by 32, modulo the dot spacing, moves all dots forward over
                // time and wraps back every dotSpacing pixels, so the line appears to crawl.
                int offset = (int) ((Engine.now >> 5) % this.dotSpacing);
                int angle = this.aimAngle;
                this.aimDotSprite.frame = 2;
                for (int dot = 0; dot < this.dotCount; dot++) {
                    // Distance from the launcher in fixed-point pixels; dots start half a cell
                    // out, so the first one clears the launcher ball.
                    int distance = FixedMath.toFixed((dot * this.dotSpacing) + offset) + FixedMath.multiply(FixedMath.HALF, FixedMath.toFixed(this.cellSize));
                    this.aimDotSprite.position.x = this.originX + this.launcherPixelX + FixedMath.toInt(FixedMath.multiply(FixedMath.cos(FixedMath.multiply(FixedMath.toFixed(angle), FixedMath.ONE_DEGREE)), distance));
                    // Screen y grows downward, so the sine term is subtracted to aim upward.
                    this.aimDotSprite.position.y = (this.originY + this.launcherPixelY) - FixedMath.toInt(FixedMath.multiply(FixedMath.sin(FixedMath.multiply(FixedMath.toFixed(angle), FixedMath.ONE_DEGREE)), distance));
                    // the aim line is reflected at the side walls
                    if (this.aimDotSprite.position.x < this.originX + this.leftBound) {
                        // Mirrors the dot about the wall: with the wall at pixel 10, a dot
                        // computed at 4 is drawn at 16. Only one bounce is applied.
                        this.aimDotSprite.position.x = ((this.originX + this.leftBound) << 1) - this.aimDotSprite.position.x;
                    } else if (this.aimDotSprite.position.x > this.originX + this.rightBound) {
                        this.aimDotSprite.position.x = ((this.originX + this.rightBound) << 1) - this.aimDotSprite.position.x;
                    }
                    this.aimDotSprite.paint(graphics);
                }
            }
        }
        if (BubbleGame.isColorBall(this.flyingBall)) {
            int frame = 23 + (this.flyingBall - 1);
            if (this.flyingSprite.frame != frame) {
                this.flyingSprite.setFrame(frame);
            }
        }
        if (this.flightAngle != -1) {
            // The flight position is converted from cell units here; the ball is drawn only while
            // flightAngle is not -1.
            int x = FixedMath.toInt(FixedMath.multiply(this.flightX, FixedMath.toFixed(this.cellSize)));
            int y = FixedMath.toInt(FixedMath.multiply(this.flightY, FixedMath.toFixed(this.cellSize)));
            this.flyingSprite.position.x = this.originX + x;
            this.flyingSprite.position.y = this.originY + y;
            this.flyingSprite.paint(graphics);
        }
    }

    /**
     * Tests a square extending tileSize each way from the launcher centre, with exclusive bounds;
     * aimAt ignores touches inside it.
     */
    public final boolean isOnLauncher(int x, int y) {
        return x > (this.originX + this.launcherPixelX) - Globals.constants.tileSize && x < this.originX + this.launcherPixelX + Globals.constants.tileSize && y > (this.originY + this.launcherPixelY) - Globals.constants.tileSize && y < this.originY + this.launcherPixelY + Globals.constants.tileSize;
    }

    // aim angle in degrees towards the given point, clamped to 15..165
    public final int aimAt(int x, int y) {
        int angle = this.aimAngle;
        // Points below the field or on the launcher keep the current angle.
        if (y <= this.originY + this.pixelHeight && !isOnLauncher(x, y)) {
            this.aimLeft = false;
            // The horizontal offset is measured from the screen centre and folded to its absolute
            // value, with aimLeft remembering the side.
            this.aimDx = x - (GameConfig.screenRect.width >> 1);
            if (this.aimDx < 0) {
                this.aimDx = -this.aimDx;
                this.aimLeft = true;
            }
            // Height of the point above the field's bottom edge.
            this.aimDy = this.pixelHeight - (y - this.originY);
            // sqrt(d²/400)*20 equals sqrt(d²) but keeps the integer passed to toFixed small. The
            // integer division truncates: for dx 30 and dy 40, 2500/400 = 6 and sqrt(6)*20 ≈ 49
            // instead of 50.
            this.aimLength = FixedMath.sqrt(FixedMath.toFixed(((this.aimDx * this.aimDx) + (this.aimDy * this.aimDy)) / 400));
            this.aimLength = FixedMath.multiply(this.aimLength, FixedMath.toFixed(20));
            this.aimCos = FixedMath.divide(FixedMath.toFixed(this.aimDx), this.aimLength);
            // Truncation can make the length shorter than dx, which would push the cosine above
            // one, outside the domain of arc cosine.
            if (this.aimCos > FixedMath.ONE) {
                this.aimCos = FixedMath.ONE;
            }
            // This is the angle between the aim line and the horizontal, in fixed-point degrees.
            // For the left side it is mirrored as 180 minus that angle, so 90 stays straight up.
            int degrees = FixedMath.multiply(FixedMath.inverseCos(this.aimCos), radiansToDegrees);
            if (this.aimLeft) {
                angle = 180 - FixedMath.toInt(degrees);
            } else {
                angle = FixedMath.toInt(degrees);
            }
            if (angle < 15) {
                angle = 15;
            } else if (angle > 165) {
                angle = 165;
            }
        }
        return angle;
    }

    // Spreads distance levels over the hex grid from the cells of level 0 into cells marked -1;
    // with sameColorOnly only equal balls are joined, with singleStep only one level is spread.
    public final void spreadDistances(boolean sameColorOnly, boolean singleStep) {
        // Works breadth-first in rounds. A pass handles only cells equal to level, so cells marked
        // during a pass wait for the next round, and spreading stops after a round that changes
        // nothing.
        byte level = 0;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int col = 0; col < 9; col++) {
                for (int row = 0; row < 10; row++) {
                    if (this.distances[col][row] == level) {
                        // A neighbour is reached only if it is still -1 and holds an active ball;
                        // with sameColorOnly, it must also have the same code as the current cell.
                        if (col - 1 >= 0 && this.distances[col - 1][row] == -1 && BubbleGame.isActiveBall(this.balls[col - 1][row]) && (!sameColorOnly || this.balls[col][row] == this.balls[col - 1][row])) {
                            this.distances[col - 1][row] = (byte) (level + 1);
                            changed = true;
                        }
                        if (col + 1 < 9 && this.distances[col + 1][row] == -1 && BubbleGame.isActiveBall(this.balls[col + 1][row]) && (!sameColorOnly || this.balls[col][row] == this.balls[col + 1][row])) {
                            this.distances[col + 1][row] = (byte) (level + 1);
                            changed = true;
                        }
                        if (row - 1 >= 0 && this.distances[col][row - 1] == -1 && BubbleGame.isActiveBall(this.balls[col][row - 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col][row - 1])) {
                            this.distances[col][row - 1] = (byte) (level + 1);
                            changed = true;
                        }
                        if (row + 1 < 10 && this.distances[col][row + 1] == -1 && BubbleGame.isActiveBall(this.balls[col][row + 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col][row + 1])) {
                            this.distances[col][row + 1] = (byte) (level + 1);
                            changed = true;
                        }
                        // Diagonal neighbours depend on row parity. Odd rows are drawn half a cell
                        // to the right, so an even row touches columns col-1 and col in the rows
                        // above and below, and an odd row touches columns col and col+1.
                        if (row % 2 == 0) {
                            if (col - 1 >= 0 && row - 1 >= 0 && this.distances[col - 1][row - 1] == -1 && BubbleGame.isActiveBall(this.balls[col - 1][row - 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col - 1][row - 1])) {
                                this.distances[col - 1][row - 1] = (byte) (level + 1);
                                changed = true;
                            }
                            if (col - 1 >= 0 && row + 1 < 10 && this.distances[col - 1][row + 1] == -1 && BubbleGame.isActiveBall(this.balls[col - 1][row + 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col - 1][row + 1])) {
                                this.distances[col - 1][row + 1] = (byte) (level + 1);
                                changed = true;
                            }
                        } else {
                            if (col + 1 < 9 && row - 1 >= 0 && this.distances[col + 1][row - 1] == -1 && BubbleGame.isActiveBall(this.balls[col + 1][row - 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col + 1][row - 1])) {
                                this.distances[col + 1][row - 1] = (byte) (level + 1);
                                changed = true;
                            }
                            if (col + 1 < 9 && row + 1 < 10 && this.distances[col + 1][row + 1] == -1 && BubbleGame.isActiveBall(this.balls[col + 1][row + 1]) && (!sameColorOnly || this.balls[col][row] == this.balls[col + 1][row + 1])) {
                                this.distances[col + 1][row + 1] = (byte) (level + 1);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // level is a byte, but on 90 cells a chain reaches at most level 89.
            level++;
            // With singleStep, the cells at level 0 spread once, to level 1, and the loop ends.
            if (singleStep) {
                changed = false;
            }
        }
    }

    // number of balls still playing a vanishing animation
    public final int countVanishing() {
        // Counts codes 8 to 14, 16, 18 and 20; paint empties codes 16, 18 and 20 after a single
        // animation.
        int count = 0;
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                byte ball = this.balls[col][row];
                if ((ball >= 8 && ball <= 14) || ball == 16 || ball == 18 || ball == 20) {
                    count++;
                }
            }
        }
        return count;
    }

    public final void loadLevel(DataInputStream dataInputStream) throws IOException {
        // Format: 90 ball bytes column by column, then shotsUntilNewRow as int, then nextBall. saveLevel must
        // write the same order.
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                this.balls[col][row] = dataInputStream.readByte();
            }
        }
        this.shotsUntilNewRow = dataInputStream.readInt();
        this.nextBall = dataInputStream.readByte();
    }

    /**
     * Writes 90 bytes, then an int and a byte, which is the format loadLevel reads back; distances
     * and the rest of the state are left out.
     */
    public final void saveLevel(DataOutputStream dataOutputStream) throws IOException {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                dataOutputStream.writeByte(this.balls[col][row]);
            }
        }
        dataOutputStream.writeInt(this.shotsUntilNewRow);
        dataOutputStream.writeByte(this.nextBall);
    }

    /**
     * Reads fields in exactly the order saveState writes them, so any change must be made to both
     * methods.
     */
    public final void loadState(DataInputStream dataInputStream) throws IOException {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                this.balls[col][row] = dataInputStream.readByte();
                this.distances[col][row] = dataInputStream.readByte();
            }
        }
        this.completed = dataInputStream.readBoolean();
        this.aimAngle = dataInputStream.readInt();
        this.nextBall = dataInputStream.readByte();
        this.flightAngle = dataInputStream.readInt();
        this.flyingBall = dataInputStream.readByte();
        this.flightX = dataInputStream.readInt();
        this.flightY = dataInputStream.readInt();
        this.score = dataInputStream.readInt();
        this.streak = dataInputStream.readInt();
        this.level = dataInputStream.readInt();
        this.shotsUntilNewRow = dataInputStream.readInt();
        // the end time is stored relative to the current time
        this.endTime = dataInputStream.readLong();
        // Example: saved with 30000 ms left and loaded when Engine.now is 500000, endTime becomes
        // 530000, so time spent between save and load is not counted.
        if (this.endTime != -1L) {
            this.endTime += Engine.now;
        }
        this.rightScore = dataInputStream.readInt();
    }

    public final void saveState(DataOutputStream dataOutputStream) throws IOException {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                dataOutputStream.writeByte(this.balls[col][row]);
                dataOutputStream.writeByte(this.distances[col][row]);
            }
        }
        dataOutputStream.writeBoolean(this.completed);
        dataOutputStream.writeInt(this.aimAngle);
        dataOutputStream.writeByte(this.nextBall);
        dataOutputStream.writeInt(this.flightAngle);
        dataOutputStream.writeByte(this.flyingBall);
        dataOutputStream.writeInt(this.flightX);
        dataOutputStream.writeInt(this.flightY);
        dataOutputStream.writeInt(this.score);
        dataOutputStream.writeInt(this.streak);
        dataOutputStream.writeInt(this.level);
        dataOutputStream.writeInt(this.shotsUntilNewRow);
        // Stores the remaining milliseconds rather than the absolute time; -1 passes through
        // unchanged.
        dataOutputStream.writeLong(this.endTime == -1L ? -1L : this.endTime - Engine.now);
        dataOutputStream.writeInt(this.rightScore);
    }

    /**
     * distances, completed and rightScore are not copied, and the cached timer text is shared. The
     * target must already have been through init.
     */
    public final void copyTo(BallBoard ballBoard) {
        // Copies cell values into the target's own array, so the two boards do not share a balls
        // array.
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                ballBoard.balls[col][row] = this.balls[col][row];
            }
        }
        ballBoard.aimAngle = this.aimAngle;
        ballBoard.nextBall = this.nextBall;
        ballBoard.flightAngle = this.flightAngle;
        ballBoard.flyingBall = this.flyingBall;
        ballBoard.flightX = this.flightX;
        ballBoard.flightY = this.flightY;
        ballBoard.score = this.score;
        ballBoard.streak = this.streak;
        ballBoard.level = this.level;
        ballBoard.shotsUntilNewRow = this.shotsUntilNewRow;
        ballBoard.endTime = this.endTime;
        ballBoard.timerText = this.timerText;
        ballBoard.timerStamp = this.timerStamp;
    }

    /**
     * Advances the animations of cells that paint has already given a sprite; the launcher, aim
     * dot and flying sprites are not advanced here.
     */
    public final void update(long time) {
        for (int col = 0; col < 9; col++) {
            for (int row = 0; row < 10; row++) {
                Sprite sprite;
                if ((sprite = this.cellSprites[col][row]) != null) {
                    sprite.update(time);
                }
            }
        }
    }
}
