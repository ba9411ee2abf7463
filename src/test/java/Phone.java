import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;

/**
 * Starts the real MIDlet under MicroEmulator's Headless, then paints the game's frames itself (the game's own
 * loop paints a blank screen instead), keeping each frame's text and pixels.
 */
final class Phone extends Graphics
{
    /**
     * These are the key codes the game reads; -6 and -7 are the soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    /**
     * These colours are read at fixed pixels: end banners at (120, 151), CLEARED_MARK also on the
     * selected menu row's arrows at x 60.
     */
    static final int CLEARED = 0x00A0A0, RETRY = 0xFF8000, TIME_UP = 0xC00000, CLEARED_MARK = 0x00C000;
    final GameCanvas canvas;
    /**
     * 240 × 320 is the size the device is given in start.
     */
    private final Image screen = Image.createImage(240, 320);
    private final Graphics graphics = this.screen.getGraphics();
    private final StringBuilder text = new StringBuilder();
    private final Map<Integer, String> lines = new HashMap<>();
    private final int[] pixels = new int[240 * 320];

    private Phone(GameCanvas canvas)
    {
        this.canvas = canvas;
    }

    static Phone start(String rms, int soundAnswer) throws InterruptedException
    {
        Headless.main(new String[] { "--usesystemclassloader", "--rms", rms, "--resizableDevice", "240", "320", "Gamelet" });
        Display display = Display.getDisplay(Gamelet.instance);
        for (int i = 0; i < 100 && !(display.getCurrent() instanceof GameCanvas); ++i)
        {
            Thread.sleep(50);
        }
        Phone phone = new Phone((GameCanvas) display.getCurrent());
        // An empty canvas takes the display from the game.
        display.setCurrent(new Canvas()
        {
            protected void paint(Graphics g)
            {
            }
        });
        // past this the emulator's event thread paints the game no more
        CountDownLatch shown = new CountDownLatch(1);
        // callSerially runs after pending repaints, so a game paint queued before the swap has
        // finished once the latch opens.
        display.callSerially(shown::countDown);
        shown.await();
        phone.until("要打开音效吗?");
        phone.press(soundAnswer);
        return phone;
    }

    /** From the sound question through the title to the main menu. */
    static Phone startToMenu(String rms) throws InterruptedException
    {
        Phone phone = start(rms, LEFT_SOFT);
        phone.until("按任意键开始");
        phone.press(SELECT);
        return phone;
    }

    /** Buys a mode with the tests' own sms connection, then opens its level rows. */
    static Phone startInBoughtMode(String mode) throws InterruptedException
    {
        // With "memory" the save record lives in the emulator's memory store.
        Phone phone = startToMenu("memory");
        phone.choose(mode);
        phone.buy();
        phone.choose(mode);
        return phone;
    }

    String frame()
    {
        this.text.setLength(0);
        this.lines.clear();
        // The game paints into this Phone, so each drawString is recorded before it reaches the
        // image.
        this.canvas.paint(this);
        // The pixels are taken after the paint; pixel() reads this copy.
        this.screen.getRGB(this.pixels, 0, 240, 0, 0, 240, 320);
        return this.text.toString();
    }

    String frames(int count)
    {
        // A count of 0 or 1 paints one frame.
        for (int i = 1; i < count; ++i)
        {
            this.frame();
        }
        return this.frame();
    }

    /** A key tap: the frame that takes it, then the frame after it, which is returned. */
    String press(int key)
    {
        this.canvas.keyPressed(key);
        // The release comes at once, so no held-key repeat starts; TrialTest holds keys by calling
        // keyPressed alone.
        this.canvas.keyReleased(key);
        this.frame();
        return this.frame();
    }

    String until(String wanted)
    {
        // It gives up after 3000 frames and fails.
        for (int i = 0; i < 3000; ++i)
        {
            String shown = this.frame();
            if (shown.contains(wanted))
            {
                return shown;
            }
        }
        fail("never shown: " + wanted);
        return null;
    }

    /** Paints frames until a round's end banner shows, then goes on from it with select. */
    String after(int banner)
    {
        // The loop is capped at 3000 frames; the assert reports a banner that never came.
        for (int i = 0; i < 3000 && this.pixel(120, 151) != banner; ++i)
        {
            this.frame();
        }
        assertEquals(banner, this.pixel(120, 151));
        return this.press(SELECT);
    }

    /** Waits for a menu's rows to slide in, moves down to the row of a label (marked by its arrows) and selects it. */
    String choose(String label)
    {
        this.frames(20);
        for (int i = 0; i < 8; ++i)
        {
            int y = 0;
            // The first CLEARED_MARK pixel down column 60 must sit at the y the row's drawString
            // used, or the lookup in lines misses; with no mark y ends at 319.
            while (y < 319 && this.pixel(60, y) != CLEARED_MARK)
            {
                ++y;
            }
            if (label.equals(this.lines.get(y)))
            {
                return this.press(SELECT);
            }
            this.press(DOWN);
        }
        fail("no row " + label);
        return null;
    }

    /** Confirms an open purchase dialog with the tests' own sms connection paying for it. */
    String buy() throws InterruptedException
    {
        // The tests' sms connection sends only while paid is true; it is reset so later sends
        // fail.
        Connection.paid = true;
        this.press(SELECT);
        for (int i = 0; i < 100 && Dialog.dialogState > 0; ++i)
        {
            Thread.sleep(50);
            // Frames are painted while waiting, because the dialog closes only inside paint once
            // the send is done.
            this.frame();
        }
        Connection.paid = false;
        return this.frame();
    }

    int pixel(int x, int y)
    {
        // The mask drops alpha, leaving 0xRRGGBB.
        return this.pixels[y * 240 + x] & 0xFFFFFF;
    }

    /** Boxes {x0, y0, x1, y1} where the lower picture differs from the upper one, the cursor left out. */
    List<int[]> differences()
    {
        this.frame();
        List<int[]> boxes = new ArrayList<>();
        // The upper picture is rows 0..149 and the lower one rows 151..300, at the same x.
        for (int y = 0; y < 150; ++y)
        {
            for (int x = 0; x < 240; ++x)
            {
                int color = this.pixel(x, y + 151);
                if (color != this.pixel(x, y) && !isCursor(color))
                {
                    int[] box = null;
                    for (int[] b : boxes)
                    {
                        // A pixel joins the last box it lies within 3 px of, sideways or below;
                        // rows are scanned downward, so box[1] never changes.
                        box = x >= b[0] - 3 && x <= b[2] + 3 && y <= b[3] + 3 ? b : box;
                    }
                    if (box == null)
                    {
                        boxes.add(new int[] { x, y, x, y });
                    }
                    else
                    {
                        box[0] = Math.min(box[0], x);
                        box[2] = Math.max(box[2], x);
                        box[3] = y;
                    }
                }
            }
        }
        return boxes;
    }

    private static boolean isCursor(int color)
    {
        return color == 0xFFFFFF || color == 0xFFFF00 || color == 0x00FFFF;
    }

    /** A place of the picture whose cursor box touches no difference. */
    static int[] emptySpot(List<int[]> boxes)
    {
        // The scan steps by 4 from (12, 12); a place is empty when its ±12 px square touches no
        // box.
        for (int y = 12; ; y += 4)
        {
            for (int x = 12; x < 228; x += 4)
            {
                boolean empty = true;
                for (int[] b : boxes)
                {
                    empty &= x + 12 < b[0] || x - 12 > b[2] || y + 12 < b[1] || y - 12 > b[3];
                }
                if (empty)
                {
                    return new int[] { x, y };
                }
            }
        }
    }

    /** The cursor's place in the picture, from its outline on the screen. */
    int[] cursor()
    {
        int x0 = 240, x1 = -1, y0 = 320;
        for (int y = 0; y < 320; ++y)
        {
            for (int x = 0; x < 240; ++x)
            {
                if (isCursor(this.pixel(x, y)))
                {
                    x0 = Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = Math.min(y0, y);
                }
            }
        }
        // The outline is 20 px wide: its centre is 10 in from the left edge, or from the right
        // edge when clipped at x 0. An outline from x 110 and y 216 gives (120, 75).
        return new int[] { x0 == 0 ? x1 - 10 : x0 + 10, y0 + 10 - 151 };
    }

    /** Moves the cursor onto a place of the picture by key taps, then checks it with select. */
    String check(int x, int y)
    {
        this.frame();
        // Each tap moves the cursor; x is brought within 2 px first, then y.
        for (int[] at = this.cursor(); Math.abs(at[0] - x) > 2 || Math.abs(at[1] - y) > 2; at = this.cursor())
        {
            this.press(Math.abs(at[0] - x) > 2 ? (at[0] < x ? RIGHT : LEFT) : (at[1] < y ? DOWN : UP));
        }
        return this.press(SELECT);
    }

    /** Finds every difference of the round with the cursor. */
    void findAll()
    {
        for (int[] box : this.differences())
        {
            this.check((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
            // 13 frames pass after each find before the next check.
            this.frames(13);
        }
    }

    public void drawString(String s, int x, int y, int anchor)
    {
        this.text.append(s).append('\n');
        // Two strings at one y keep the last.
        this.lines.put(y, s);
        this.graphics.drawString(s, x, y, anchor);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        // A null image from a failed getImage fails the test here.
        assertNotNull("an image is missing", image);
        this.graphics.drawImage(image, x, y, anchor);
    }

    public void setClip(int x, int y, int width, int height)
    {
        this.graphics.setClip(x, y, width, height);
    }

    public void setColor(int color)
    {
        this.graphics.setColor(color);
    }

    public void setFont(Font font)
    {
        this.graphics.setFont(font);
    }

    public void fillRect(int x, int y, int width, int height)
    {
        this.graphics.fillRect(x, y, width, height);
    }

    public void drawRect(int x, int y, int width, int height)
    {
        this.graphics.drawRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        this.graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawArc(int x, int y, int width, int height, int start, int arc)
    {
        this.graphics.drawArc(x, y, width, height, start, arc);
    }
}
