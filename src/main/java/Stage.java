/*
 * Plays one stage of a picture-comparison round. It draws the same background at the top and, 151
 * pixels lower, a second copy with item patches from a sprite sheet laid over the lower copy only.
 * The player moves a cursor inside the lower picture and presses select, and each press is tested
 * against the uncollected patches. In mode 0 a single random patch per stage is the target and
 * finds add to the score; in the other mode every patch must be found before time runs out.
 * readLevelData must run before load, load before any render method, and the render methods
 * request the next game state through GameScreen.setPendingState.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage
{
    private ImageBank loader;
    /**
     * Supplies HUD, cursor, effect and overlay images by index.
     */
    ImageBank resource;
    Image digitImage;
    private GameScreen director;
    /**
     * 0 selects the single-target scoring mode; any other value requires every patch of the stage
     * to be found.
     */
    int mode;
    int level;
    int stage;
    /**
     * Index, within the current stage's patches, of the one mode 0 target.
     */
    private int selected;
    /**
     * Flat stage number used to index the per-stage arrays; each level holds ten stages.
     */
    private int index;
    Image background;
    private Image sheet;
    /**
     * Number of patches found in this stage, shown by the HUD and compared against the stage's
     * total.
     */
    private int count;
    /**
     * Bitmask with bit i set once the stage's patch i has been found.
     */
    private int collected;
    private int score;
    /**
     * Failed presses; at 3 the round ends and further presses are ignored.
     */
    private int misses;
    /**
     * Counts down one per rendered frame; the round ends when it reaches 0.
     */
    private int timeLeft;
    private int cursorX;
    private int cursorY;
    /**
     * Ring colour for each patch index within a stage, used when the patch is marked as found.
     */
    private int[] colors =
    { 0x00ff0000, 0x0000ff00, 0x000000ff, 0x00ffff00, 0x0000ffff, 0x00ff00ff, 0x00ff8800, 0x0088ff00, 0x00ff0088, 0x008800ff, 0x000088ff, 0x00ff88 };
    /**
     * Start angles in degrees for each of the 12 steps of the find effect; each of the 8 sparks
     * adds a multiple of 45.
     */
    private static final byte[] ringAngles =
    { 15, 30, 1, 35, 89, 95, 80, 85, 91, 105, 115, 85 };
    /**
     * Distance in pixels from the patch centre for each of the 12 effect steps.
     */
    private static final byte[] ringScales =
    { 9, 11, 16, 22, 23, 25, 32, 33, 34, 37, 38, 41 };
    private int effectX;
    private int effectY;
    /**
     * Frames left in the find effect; win checks wait until it reaches 0.
     */
    private int effectTimer;
    /**
     * Frames left in the miss overlay; the three-miss check waits until it reaches 0.
     */
    private int flashTimer;
    private int frame;
    private int stageCount;
    private byte[] differenceCounts;
    private byte[] extra;
    /**
     * First flat item index of each stage, built from differenceCounts as a running sum.
     */
    private short[] offsets;
    private int totalItems;
    /**
     * Parallel per-item arrays read from the level data; positions and source coordinates are
     * masked with 255 so they range from 0 to 255.
     */
    private byte[] srcXs;
    private byte[] srcYs;
    private byte[] widths;
    private byte[] heights;
    private byte[] posXs;
    private byte[] posYs;

    public Stage(GameScreen director)
    {
        this.director = director;
    }

    final void releaseImages()
    {
        this.resource.clear();
        this.background = null;
        this.sheet = null;
    }

    final void load(int level, int stage, boolean reset) throws IOException
    {
        this.releaseImages();
        this.level = level;
        this.stage = stage;
        // For example, level 2 stage 3 gives index 12.
        this.index = (level - 1) * 10 + this.stage - 1;

        if (reset)
        {
            this.score = 0;
            // Mode 0 starts with 1000 frames; the other mode gives 200 frames per patch, so a
            // stage with 5 patches gets 1000.
            this.timeLeft = this.mode == 0 ? 1000 : 200 * this.differenceCounts[this.index];
            this.misses = 0;
        }

        this.count = 0;
        this.collected = 0;
        // The cursor starts at the centre of the 240x150 lower picture.
        this.cursorX = 120;
        this.cursorY = 75;
        this.effectTimer = 0;
        this.flashTimer = 0;
        // Level 1 reads the image bank named '1', level 2 reads '2', and so on.
        this.loader = new ImageBank((char) (this.level + 48), 0, 0);
        int length;
        int i;

        // skip to this stage's sprite sheet
        for (i = 0; i < this.stage - 1; ++i)
        {
            length = this.loader.readLength();
            this.loader.getStream().skipBytes(length);
        }

        this.sheet = this.loader.readImage();

        // skip the remaining sheets, then to this stage's background
        for (i = this.stage; i < 10; ++i)
        {
            length = this.loader.readLength();
            this.loader.getStream().skipBytes(length);
        }

        for (i = 0; i < this.stage - 1; ++i)
        {
            length = this.loader.readLength();
            this.loader.getStream().skipBytes(length);
        }

        this.background = this.loader.readImage();
        this.loader.close();
        this.loader = null;

        if (this.mode == 0)
        {
            // Picks the mode 0 target uniformly among the stage's patches.
            this.selected = GameCanvas.randomInRange(0, this.differenceCounts[this.index] - 1);
        }
    }

    private void drawHud(Graphics g)
    {
        // The HUD occupies the strip from y 301 to the bottom of the screen.
        g.drawImage(this.resource.getImage(0), 0, 301, Graphics.TOP | Graphics.LEFT);
        if (this.mode == 0)
        {
            // Mode 0 shows the score; the other mode shows found and total as two digits each,
            // taken from 9-pixel rows of the digit strip.
            GameScreen.drawNumber(g, this.digitImage, 49, 306, this.score, 0, false, Graphics.TOP | Graphics.LEFT, 8, 9);
        }
        else
        {
            GameCanvas.drawRegion(this.digitImage, 49, 306, 0, this.count / 10 * 9, 8, 9);
            GameCanvas.drawRegion(this.digitImage, 57, 306, 0, this.count % 10 * 9, 8, 9);
            g.drawImage(this.resource.getImage(27), 65, 306, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawRegion(this.digitImage, 73, 306, 0, this.differenceCounts[this.index] / 10 * 9, 8, 9);
            GameCanvas.drawRegion(this.digitImage, 81, 306, 0, this.differenceCounts[this.index] % 10 * 9, 8, 9);
        }

        // Misses are shown as a single digit row, taken from row misses of the strip.
        GameCanvas.drawRegion(this.digitImage, 111, 306, 0, this.misses * 9, 8, 9);
        GameScreen.drawNumber(g, this.digitImage, 170, 306, this.timeLeft, 0, false, Graphics.TOP | Graphics.LEFT, 8, 9);
        // The time icon shows on 3 of every 8 frames, giving a steady blink.
        if ((this.timeLeft & 7) < 3)
        {
            g.drawImage(this.resource.getImage(31), 220, 302, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawPictures(Graphics g)
    {
        // The same background fills both halves; only the lower copy, at y 151, receives the
        // patches.
        g.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.background, 0, 151, Graphics.TOP | Graphics.LEFT);

        int itemIndex;
        int x;
        int y;
        short first = this.offsets[this.index];
        int i;

        if (this.mode == 0)
        {
            itemIndex = first + this.selected;
            x = this.posXs[itemIndex] & 255;
            y = (this.posYs[itemIndex] & 255) + 151;
            GameCanvas.drawRegion(this.sheet, x, y, this.srcXs[itemIndex] & 255, this.srcYs[itemIndex] & 255, this.widths[itemIndex], this.heights[itemIndex]);
            // A found patch is outlined with two ellipses one pixel apart, in its index's colour.
            if ((this.collected & 1 << this.selected) != 0)
            {
                g.setColor(this.colors[this.selected]);
                g.drawArc(x, y, this.widths[itemIndex], this.heights[itemIndex], 0, 360);
                g.drawArc(x - 1, y - 1, this.widths[itemIndex] + 2, this.heights[itemIndex] + 2, 0, 360);
            }
        }
        else
        {
            for (i = 0; i < this.differenceCounts[this.index]; ++i)
            {
                itemIndex = first + i;
                x = this.posXs[itemIndex] & 255;
                y = (this.posYs[itemIndex] & 255) + 151;
                GameCanvas.drawRegion(this.sheet, x, y, this.srcXs[itemIndex] & 255, this.srcYs[itemIndex] & 255, this.widths[itemIndex], this.heights[itemIndex]);
                if ((this.collected & 1 << i) != 0)
                {
                    g.setColor(this.colors[i]);
                    g.drawArc(x, y, this.widths[itemIndex], this.heights[itemIndex], 0, 360);
                    g.drawArc(x - 1, y - 1, this.widths[itemIndex] + 2, this.heights[itemIndex] + 2, 0, 360);
                }
            }
        }

    }

    public final void renderFrame(Graphics g)
    {
        // Time is spent before drawing, so the frame that brings it to 0 draws nothing and
        // requests state 22.
        --this.timeLeft;

        if (this.timeLeft <= 0)
        {
            GameScreen.setPendingState(22);
        }
        else
        {
            GameCanvas.fillScreen(0);
            this.drawPictures(g);
            this.drawHud(g);
            ++this.frame;
            // The cursor animates through images 3 to 8, advancing every second frame.
            g.drawImage(this.resource.getImage(3 + (this.frame >> 1) % 6), this.cursorX, this.cursorY + 151, Graphics.HCENTER | Graphics.VCENTER);
            int step;

            if (this.effectTimer > 0)
            {
                // The step runs from 0 to 11 as effectTimer falls from 12 to 1.
                step = 12 - this.effectTimer;

                for (int i = 0; i < 8; ++i)
                {
                    int angle = GameCanvas.normalizeAngle(Stage.ringAngles[step] + i * 45);
                    byte radius = Stage.ringScales[step];
                    // Sine is subtracted because screen y grows downward, and >> 10 scales the
                    // table value by the radius; each spark uses the 9-pixel frame at effectTimer
                    // * 9 of image 29.
                    GameCanvas.drawRegion(this.resource.getImage(29), this.effectX + (GameCanvas.cosine(angle) * radius >> 10), this.effectY - (GameCanvas.sine(angle) * radius >> 10) + 151, this.effectTimer * 9, 0, 9, 9);
                }

                --this.effectTimer;
            }
            else if (this.mode == 0)
            {
                // In mode 0 the first find ends the stage with state 32; in the other mode all
                // patches must be found, giving state 21.
                if (this.count > 0)
                {
                    GameScreen.setPendingState(32);
                }
            }
            else if (this.count == this.differenceCounts[this.index])
            {
                GameScreen.setPendingState(21);
            }

            if (this.flashTimer > 0)
            {
                --this.flashTimer;
                // After the decrement, flash values 14 down to 11 show images 13 down to 10, and
                // 10 down to 0 show image 9.
                if (this.flashTimer + 5 > 15)
                {
                    g.drawImage(this.resource.getImage(9 + this.flashTimer + 5 - 15), 120, 226, Graphics.HCENTER | Graphics.VCENTER);
                }
                else
                {
                    g.drawImage(this.resource.getImage(9), 120, 226, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
            else if (this.misses >= 3)
            {
                GameScreen.setPendingState(19);
            }

        }
    }

    final void renderWin(Graphics g)
    {
        GameCanvas.fillScreen(0);
        this.drawPictures(g);
        this.drawHud(g);
        g.drawImage(this.resource.getImage(26), 120, 151, Graphics.HCENTER | Graphics.VCENTER);
        // Only the keys -6, -5 and 5 leave this screen; the cases fall through into an empty
        // default.
        switch (GameCanvas.lastKey)
        {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (this.director.warningShown)
                {
                    GameScreen.setPendingState(2);
                    return;
                }

                // Sets bit stage - 1 in the level's two-byte field at offset 80; for example,
                // level 2 stage 3 ORs 4 into bytes 82 and 83.
                GameCanvas.writeSaveBits(GameCanvas.readSaveBits(1282, this.level - 1) | 1 << this.stage - 1, 1282, this.level - 1);
                GameCanvas.saveRecord();
                GameScreen.setPendingState(1);
            default:
        }
    }

    final void renderRetry(Graphics g)
    {
        GameCanvas.fillScreen(0);
        this.drawPictures(g);
        this.drawHud(g);
        g.drawImage(this.resource.getImage(23), 120, 151, Graphics.HCENTER | Graphics.VCENTER);
        switch (GameCanvas.lastKey)
        {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Steps the stage number back by one before leaving this screen.
                --this.stage;
                GameScreen.setPendingState(this.director.warningShown ? 2 : 1);
            default:
        }
    }

    final void renderLose(Graphics g)
    {
        GameCanvas.fillScreen(0);
        this.drawPictures(g);
        this.drawHud(g);
        g.drawImage(this.resource.getImage(32), 120, 151, Graphics.HCENTER | Graphics.VCENTER);
        switch (GameCanvas.lastKey)
        {
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (this.mode == 0)
                {
                    // Key 1377 is offset 86 with size 1, so each level's best score takes one byte
                    // and keeps only its low 8 bits.
                    if (this.score > GameCanvas.readSaveBits(1377, this.level - 1))
                    {
                        GameCanvas.writeSaveBits(this.score, 1377, this.level - 1);
                    }

                    GameCanvas.saveRecord();
                }
                else
                {
                    --this.stage;
                }

                GameScreen.setPendingState(this.director.warningShown ? 2 : 1);
            default:
        }
    }

    final void renderTransition(Graphics g)
    {
        // The counter acts as a 20-frame clock for the transition.
        ++GameScreen.digitCursor;

        if (GameScreen.digitCursor == 20)
        {
            GameScreen.setPendingState(16);
        }
        else
        {
            int y;
            int x;
            int i;

            if (GameScreen.digitCursor < 10)
            {
                GameCanvas.fillScreen(0);
                this.drawPictures(g);
                this.drawHud(g);

                // On frames 1 to 9 the overlay tile is stamped over the whole screen in a 40-pixel
                // grid, as many times as the frame number.
                for (i = 0; i < GameScreen.digitCursor; ++i)
                {
                    for (y = 0; y < 320; y += 40)
                    {
                        for (x = 0; x < 240; x += 40)
                        {
                            g.drawImage(this.resource.getImage(24), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

            if (GameScreen.digitCursor == 10)
            {
                // At frame 10 a random stage of the same level is loaded without a reset, so
                // score, time and misses carry over.
                GameCanvas.fillScreen(0);

                try
                {
                    this.load(this.level, GameCanvas.randomInRange(1, 10), false);
                }
                catch (Exception e)
                {
                    ;
                }
            }

            if (GameScreen.digitCursor > 10)
            {
                GameCanvas.fillScreen(0);
                this.drawPictures(g);
                this.drawHud(g);

                // On frames 11 to 19 the stamping falls from 9 passes to 1, until frame 20
                // requests state 16.
                for (i = 0; i < 20 - GameScreen.digitCursor; ++i)
                {
                    for (y = 0; y < 320; y += 40)
                    {
                        for (x = 0; x < 240; x += 40)
                        {
                            g.drawImage(this.resource.getImage(24), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
            }

        }
    }

    /**
     * Tests a 21x21 box centred on the point; it returns 1 for a new find, 0 when the mode 0
     * target is already found and -1 for a miss. For example, a cursor at 120,75 overlaps a 10x10
     * patch at 105,70, because 110 + 21 >= 105 and 105 + 10 >= 110.
     */
    private int tryCollect(int x, int y)
    {
        short first = this.offsets[this.index];
        int i;

        if (this.mode == 0)
        {
            if ((this.collected & 1 << this.selected) != 0)
            {
                return 0;
            }

            i = first + this.selected;
            if (GameCanvas.overlaps(x - 10, y - 10, 21, 21, this.posXs[i] & 255, this.posYs[i] & 255, this.widths[i], this.heights[i]))
            {
                this.collected |= 1 << this.selected;
                ++this.count;
                ++this.score;
                // Starts the 12-frame effect at the patch centre, in lower-picture coordinates.
                this.effectTimer = 12;
                this.effectX = (this.posXs[i] & 255) + this.widths[i] / 2;
                this.effectY = (this.posYs[i] & 255) + this.heights[i] / 2;
                return 1;
            }
        }
        else
        {
            // Only the first uncollected patch hit in index order is taken, so one press finds at
            // most one patch.
            for (i = 0; i < this.differenceCounts[this.index]; ++i)
            {
                if ((this.collected & 1 << i) == 0)
                {
                    int itemIndex = first + i;
                    if (GameCanvas.overlaps(x - 10, y - 10, 21, 21, this.posXs[itemIndex] & 255, this.posYs[itemIndex] & 255, this.widths[itemIndex], this.heights[itemIndex]))
                    {
                        this.collected |= 1 << i;
                        ++this.count;
                        this.effectTimer = 12;
                        this.effectX = (this.posXs[itemIndex] & 255) + this.widths[itemIndex] / 2;
                        this.effectY = (this.posYs[itemIndex] & 255) + this.heights[itemIndex] / 2;
                        return 1;
                    }
                }
            }

        }

        return -1;
    }

    public final void moveCursor()
    {
        int key = GameCanvas.lastKey;
        int speed = 1;
        // held direction keys accelerate the cursor
        switch (GameCanvas.pressedKey)
        {
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM8:
            case Canvas.KEY_NUM9:
                speed = GameCanvas.idleTicks + 4;
                key = GameCanvas.pressedKey;
        }

        int dx = 0;
        int dy = 0;

        switch (key)
        {
            case -7:
            case Canvas.KEY_NUM0:
                this.useHint();
                break;
            case -6:
                GameScreen.setPendingState(20);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (this.misses < 3)
                {
                    // Only a negative result counts as a miss; pressing on an already found target
                    // plays the found sound and costs nothing.
                    if (this.tryCollect(this.cursorX, this.cursorY) < 0)
                    {
                        GameCanvas.playSound(GameScreen.soundMiss);
                        ++this.misses;
                        this.flashTimer = 15;
                    }
                    else
                    {
                        GameCanvas.playSound(GameScreen.soundFound);
                    }
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                dx = 1;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                dx = -1;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                dy = 1;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                dy = -1;
                break;
            case Canvas.KEY_NUM1:
                dx = -1;
                dy = -1;
                break;
            case Canvas.KEY_NUM3:
                dx = 1;
                dy = -1;
                break;
            case Canvas.KEY_NUM7:
                dx = -1;
                dy = 1;
                break;
            case Canvas.KEY_NUM9:
                dx = 1;
                dy = 1;
        }

        // The cursor stays within the lower picture, 0 to 240 across and 0 to 150 down.
        this.cursorX = GameCanvas.clamp(this.cursorX + speed * dx, 0, 240);
        this.cursorY = GameCanvas.clamp(this.cursorY + speed * dy, 0, 150);
    }

    final void useHint()
    {
        // Key 132 is offset 8 with size 4, so slot 1 reads bytes 12 to 15 as one value; zero shows
        // message 1 instead of a hint.
        if (GameCanvas.readSaveBits(132, 1) == 0)
        {
            this.director.screenManager.showMessage(1, false, false);
        }
        else
        {
            short first = this.offsets[this.index];
            int i;

            if (this.mode == 0)
            {
                if ((this.collected & 1 << this.selected) != 0)
                {
                    return;
                }

                i = first + this.selected;
                // Moving the cursor to the patch centre makes the following tryCollect succeed and
                // start the find effect.
                this.cursorX = (this.posXs[i] & 255) + this.widths[i] / 2;
                this.cursorY = (this.posYs[i] & 255) + this.heights[i] / 2;
                this.tryCollect(this.cursorX, this.cursorY);
            }
            else
            {
                for (i = 0; i < this.differenceCounts[this.index]; ++i)
                {
                    if ((this.collected & 1 << i) == 0)
                    {
                        int itemIndex = first + i;
                        this.cursorX = (this.posXs[itemIndex] & 255) + this.widths[itemIndex] / 2;
                        this.cursorY = (this.posYs[itemIndex] & 255) + this.heights[itemIndex] / 2;
                        this.tryCollect(this.cursorX, this.cursorY);
                        return;
                    }
                }

            }
        }
    }

    public final void readLevelData(DataInputStream stream) throws IOException
    {
        // The level data begins with a signed byte count, then one patch count and one extra byte
        // per stage.
        this.stageCount = stream.readByte();
        this.differenceCounts = new byte[this.stageCount];
        this.extra = new byte[this.stageCount];
        this.offsets = new short[this.stageCount];
        stream.readFully(this.differenceCounts);
        stream.readFully(this.extra);
        short offset = 0;

        int i;
        // Turns the patch counts into start offsets; for example, counts 5, 7, 6 give offsets 0,
        // 5, 12.
        for (i = 0; i < this.stageCount; ++i)
        {
            this.offsets[i] = offset;
            offset += this.differenceCounts[i];
        }

        // An unsigned 16-bit item total follows, then six whole arrays in turn rather than
        // interleaved records.
        this.totalItems = stream.readUnsignedShort();
        this.srcXs = new byte[this.totalItems];
        this.srcYs = new byte[this.totalItems];
        this.widths = new byte[this.totalItems];
        this.heights = new byte[this.totalItems];
        this.posXs = new byte[this.totalItems];
        this.posYs = new byte[this.totalItems];
        stream.readFully(this.srcXs);
        stream.readFully(this.srcYs);
        stream.readFully(this.widths);
        stream.readFully(this.heights);
        stream.readFully(this.posXs);
        stream.readFully(this.posYs);
    }
}
