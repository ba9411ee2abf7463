/*
 * Runs the game loop on a background thread that repaints about every 70 ms. Each paint first
 * shows a loading picture for about twenty frames while GameScreen loads its resources, then hands
 * every later frame to GameScreen after applying its pending state. Key events are latched into
 * static fields: lastKey holds a press for exactly one frame, pressedKey stays set until a release
 * has been painted, and idleTicks counts frames since the last press. Static helpers provide
 * clipped drawing, a single current sound, lookup-table trigonometry and a 92-byte save block in a
 * record store, so loadTables must run before cosine or sine, and loadRecord before any save
 * access.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * The small system font is set on the Graphics at the start of every paint.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Copied from pendingKey at the start of each game frame, so a press is seen by one frame
     * only; 268435455 means no key.
     */
    public static int lastKey;
    /**
     * Stays set while a key is held and is cleared only at the end of the frame in which a release
     * arrived.
     */
    public static int pressedKey;
    private static int releasedKey;
    /**
     * Reset by keyPressed and raised once per game frame, so it counts frames since the last
     * press; Stage uses it to speed up a held cursor.
     */
    public static int idleTicks;
    /**
     * Holds a press from the event thread until the next paint consumes it.
     */
    private static int pendingKey;
    private GameScreen director;
    private static boolean stopRequested;
    /**
     * Zero or above while the loading screen is shown; paint sets it to -100 once loading ends,
     * which selects the game branch from then on.
     */
    private int state = 0;
    /**
     * Refers to the Graphics of the paint in progress, so the static drawing helpers are valid
     * only while paint runs.
     */
    public static Graphics graphics;
    private Image loadingImage;
    private static Sound currentSound;
    /**
     * True only while a sound started by loopSound is current; hideNotify and paint use it to
     * decide whether the loop should resume.
     */
    private static boolean soundLooping;
    /**
     * Set when the canvas is hidden and cleared only when loopSound succeeds, so paint keeps
     * trying to restart the loop.
     */
    private static boolean paused;
    /**
     * A value of 0 mutes all playback; toggleVolume switches between 0 and 80.
     */
    static int volume = 80;
    private static Random random;
    /**
     * Holds 91 unsigned entries for 0 through 90 degrees; cosine and sine fold every angle into
     * this quarter.
     */
    private static int[] cosineTable;
    private static int[] tanTable;
    /**
     * Holds the 92-byte save block; every accessor stops at offset 92.
     */
    private static byte[] saveData;

    public GameCanvas()
    {
        this.director = new GameScreen(this);
        // 268435455 marks "no key" in all four key fields, and paint compares releasedKey against
        // it.
        lastKey = 268435455;
        pressedKey = 268435455;
        releasedKey = 268435455;
        pendingKey = 268435455;
        idleTicks = 0;
        stopRequested = false;
        random = new Random(System.currentTimeMillis());
    }

    public static void stop()
    {
        stopRequested = true;
    }

    public final synchronized void run()
    {
        try
        {
            while (!stopRequested)
            {
                // The deadline is fixed before repaint, so the time spent issuing the repaint
                // counts toward the 70 ms frame period.
                long deadline = System.currentTimeMillis() + 70L;
                this.repaint();

                // Busy-waits with yield instead of sleeping until the frame period has passed.
                while (deadline > System.currentTimeMillis())
                {
                    Thread.yield();
                }
            }
        }
        catch (Exception e)
        {
            ;
        }

        // Reached either after stop() sets the flag or after any exception ends the loop; in both
        // cases the MIDlet is destroyed.
        Gamelet.instance.notifyDestroyed();
    }

    protected final void showNotify()
    {
    }

    protected final void hideNotify()
    {
        // stopSound clears currentSound and soundLooping, so both are saved and restored
        // afterwards; this lets paint find the loop and restart it once paused is seen.
        paused = true;
        if (soundLooping)
        {
            Sound sound = currentSound;
            stopSound();
            currentSound = sound;
            soundLooping = true;
        }

    }

    protected final void keyPressed(int keyCode)
    {
        // Only the latest press before a paint survives, because pendingKey is overwritten rather
        // than queued.
        pendingKey = keyCode;
        pressedKey = keyCode;
        idleTicks = 0;
    }

    protected final void keyReleased(int keyCode)
    {
        releasedKey = keyCode;
    }

    public final void paint(Graphics g)
    {
        graphics = g;
        // The clip is reset to the full 240x320 screen because drawRegion and other callers narrow
        // it.
        g.setClip(0, 0, 240, 320);
        graphics.setFont(font);

        if (this.state < 0)
        {
            // The pending state is applied before the keys are read, so a newly entered screen
            // already sees this frame's key.
            this.director.applyPendingState();
            // Restarts a loop that hideNotify stopped, but only while sound is enabled.
            if (volume != 0 && currentSound != null && soundLooping && paused)
            {
                loopSound(currentSound);
            }

            lastKey = pendingKey;
            pendingKey = 268435455;
            this.director.paint(graphics);
            ++idleTicks;
            // The pressed key is cleared after the frame has been drawn, so a key released in this
            // frame still counts as held once more.
            if (releasedKey != 268435455)
            {
                releasedKey = 268435455;
                pressedKey = 268435455;
            }
        }
        else
        {
            try
            {
                // The loading picture is read once from the 'l' image bank and dropped when
                // loading ends.
                if (this.loadingImage == null)
                {
                    ImageBank bank = new ImageBank('l', 0, 0);
                    this.loadingImage = bank.readImage();
                    bank.close();
                }

                fillScreen(16777215);
                graphics.drawImage(this.loadingImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                // The counter is checked before it is raised, so the heavy resource and sound
                // loading happens exactly once, on the frame where it already equals 1.
                if (GameScreen.blinkTick == 1)
                {
                    this.director.loadResources();
                    this.director.loadSounds();
                }

                // Once the counter passes 20, the game enters state 7 and state becomes negative,
                // so the next paint takes the game branch.
                if (++GameScreen.blinkTick > 20)
                {
                    GameScreen.setPendingState(7);
                    this.loadingImage = null;
                    this.state = -100;
                }
            }
            catch (Exception e)
            {
                ;
            }

            // Keys pressed during the loading screen are thrown away.
            pendingKey = 268435455;
        }
    }

    public static void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * Draws a w by h window of the image, starting at srcX,srcY, at x,y by clipping to the target
     * rectangle and offsetting the whole image; for example, srcY 27 with h 9 shows the fourth
     * 9-pixel row of a strip. It then restores the full-screen clip.
     */
    public static void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h)
    {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    public static void loopSound(Sound sound)
    {
        if (volume == 0)
        {
            return;
        }
        // The current sound is stopped before the null check, so passing null still silences
        // whatever was playing.
        stopSound();
        if (sound == null)
        {
            return;
        }

        try
        {
            // If prepare fails, stopSound has already cleared the fields and nothing is left
            // playing.
            if (sound.prepare())
            {
                sound.playLoop();
                currentSound = sound;
                soundLooping = true;
                paused = false;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Plays a sound once; soundLooping stays false after stopSound, so hideNotify and paint never
     * resume this sound.
     */
    public static void playSound(Sound sound)
    {
        if (volume == 0)
        {
            return;
        }
        stopSound();
        if (sound == null)
        {
            return;
        }

        try
        {
            if (sound.prepare())
            {
                sound.play();
                currentSound = sound;
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static void stopSound()
    {
        if (currentSound != null)
        {
            try
            {
                currentSound.stop();
            }
            catch (Exception e)
            {
                ;
            }

            currentSound = null;
        }

        soundLooping = false;
    }

    public static void toggleVolume(Sound sound)
    {
        // Muting also stops the current sound, while unmuting starts nothing until the next play
        // call.
        volume = volume != 0 ? 0 : 80;
        if (volume == 0)
        {
            stopSound();
        }

    }

    /**
     * Returns a value from min to max inclusive; for example, randomInRange(1, 10) takes
     * abs(nextInt()) % 10 and adds 1, giving 1 to 10.
     */
    public static int randomInRange(int min, int max)
    {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Reads 91 cosine entries followed by 90 tangent entries, all as unsigned 16-bit values; the
     * last tangent entry, at 90 degrees, is set to Integer.MAX_VALUE rather than read.
     */
    public static void loadTables(DataInputStream stream)
    {
        try
        {
            cosineTable = new int[91];
            tanTable = new int[91];

            int i;
            for (i = 0; i < 91; ++i)
            {
                cosineTable[i] = stream.readUnsignedShort();
            }

            for (i = 0; i < 90; ++i)
            {
                tanTable[i] = stream.readUnsignedShort();
            }

            tanTable[90] = Integer.MAX_VALUE;
        }
        catch (Throwable thrown)
        {
            // Any read failure, including a checked IOException, leaves this method unchecked
            // through rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * Adds 360 until the angle is non-negative, then takes the remainder; for example, -370
     * becomes 350 and 725 becomes 5.
     */
    public static int normalizeAngle(int angle)
    {
        while (angle < 0)
        {
            angle += 360;
        }

        return angle % 360;
    }

    /**
     * Expects an angle from 0 to 359, such as normalizeAngle returns, and mirrors it into the
     * table's first quarter with a sign per quadrant; for example, 120 falls in quadrant 1 and
     * gives -cosineTable[60]. An angle of 360 or more gives 0.
     */
    public static int cosine(int angle)
    {
        switch (angle / 90)
        {
            case 0:
                return cosineTable[angle];
            case 1:
                return -cosineTable[180 - angle];
            case 2:
                return -cosineTable[angle - 180];
            case 3:
                return cosineTable[360 - angle];
            default:
                return 0;
        }
    }

    /**
     * Uses the cosine table through sin(a) = cos(90 - a) and its quadrant mirrors; for example, 30
     * reads cosineTable[60], and 200 falls in quadrant 2 and gives -cosineTable[70].
     */
    public static int sine(int angle)
    {
        switch (angle / 90)
        {
            case 0:
                return cosineTable[90 - angle];
            case 1:
                return cosineTable[angle - 90];
            case 2:
                return -cosineTable[270 - angle];
            case 3:
                return -cosineTable[angle - 270];
            default:
                return 0;
        }
    }

    /**
     * Steps forward one place and, past the end, either wraps to 0 or sticks at count - 1; for
     * example, index 4 with count 5 gives 0 when wrapping and 4 otherwise.
     */
    public static int nextIndex(int index, int count, boolean wrap)
    {
        if (++index >= count)
        {
            index = wrap ? 0 : count - 1;
        }

        return index;
    }

    /**
     * Steps back one place and, below 0, either wraps to count - 1 or sticks at 0.
     */
    public static int prevIndex(int index, int count, boolean wrap)
    {
        if (--index < 0)
        {
            index = wrap ? count - 1 : 0;
        }

        return index;
    }

    /**
     * Edges count as touching: a box at x 0 with width 10 overlaps one at x2 10, because 10 < 10
     * is false.
     */
    public static boolean overlaps(int x, int y, int w, int h, int x2, int y2, int w2, int h2)
    {
        if (x + w < x2)
        {
            return false;
        }
        else if (y + h < y2)
        {
            return false;
        }
        else if (x2 + w2 < x)
        {
            return false;
        }
        else if (y2 + h2 < y)
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Bounds are inclusive; for example, clamp(250, 0, 240) gives 240.
     */
    public static int clamp(int value, int min, int max)
    {
        if (value < min)
        {
            return min;
        }
        else
        {
            return value > max ? max : value;
        }
    }

    /**
     * Overwrites record 1 with the whole save block, so loadRecord must have created that record
     * and filled saveData first.
     */
    public static void saveRecord()
    {
        RecordStore store = null;

        try
        {
            if ((store = RecordStore.openRecordStore("findif_MO_v1", true)) == null)
            {
                return;
            }

            store.setRecord(1, saveData, 0, saveData.length);
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    public static void loadRecord()
    {
        RecordStore store = null;

        try
        {
            if ((store = RecordStore.openRecordStore("findif_MO_v1", true)) == null)
            {
                return;
            }

            // A new store gets a zero-filled 92-byte block as its first record, so record 1 exists
            // from then on.
            if (store.getNumRecords() == 0)
            {
                saveData = new byte[92];
                store.addRecord(saveData, 0, 92);
            }
            else
            {
                saveData = store.getRecord(1);
            }

            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Uses only the offset bits of the key and ignores the size bits; offsets of 92 or more read
     * as 0.
     */
    public static byte readSaveByte(int key)
    {
        int offset;
        if ((offset = key >> 4) < 92)
        {
            return saveData[offset];
        }
        else
        {
            return 0;
        }
    }

    // key holds the base offset in its high bits and the field size in bytes in its low 4 bits
    public static int readSaveBits(int key, int slot)
    {
        int value = 0;
        int size = key & 15;
        int start;

        // Fields are laid out back to back per slot; for example, key 1282 is offset 80 with size
        // 2, so slot 3 starts at byte 86.
        if ((start = (key >> 4) + slot * size) >= 92)
        {
            return 0;
        }
        else
        {
            int pos = start;

            for (int i = 0; pos < 92 && i < size; ++i)
            {
                // Bytes are combined least significant first, so the bytes at 86 and 87 give b86 |
                // b87 << 8; a field that runs past byte 91 is cut short.
                value |= (255 & saveData[pos]) << (i << 3);
                ++pos;
            }

            return value;
        }
    }

    /**
     * Writes one byte at the key's offset and ignores offsets of 92 or more.
     */
    public static void writeSaveByte(byte value, int key)
    {
        int offset;
        if ((offset = key >> 4) < 92)
        {
            saveData[offset] = value;
        }

    }

    public static void writeSaveBits(int value, int key, int slot)
    {
        int size = key & 15;
        int start;

        if ((start = (key >> 4) + slot * size) >= 92)
        {
            return;
        }
        else
        {
            int pos = start;

            // Stores the value least significant byte first and keeps only size bytes, so bits
            // above 8 * size are dropped.
            for (int i = 0; pos < 92 && i < size; ++i)
            {
                saveData[pos] = (byte) (255 & value);
                value >>= 8;
                ++pos;
            }

        }
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // T is erased, so this cast is not checked at run time and the original Throwable
        // propagates unchanged; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
