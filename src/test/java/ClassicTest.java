import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Classic rounds once the mode is bought: cleared, retried after three misses, lost when the time is up. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClassicTest
{
    /**
     * Rows are matched with the spaces the menu draws between characters.
     */
    private static final String CLASSIC = "经 典 模 式";
    private static Phone phone;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        phone = Phone.startInBoughtMode(CLASSIC);
    }

    /** Plays a round from the level rows until its end banner shows, then goes on to the level rows. */
    private static void playUntil(int banner, Runnable play)
    {
        // Select on the level rows starts the round.
        phone.press(Phone.SELECT);
        play.run();
        // After the end banner, select goes back to the level rows, where 开始 is drawn.
        assertTrue(phone.after(banner).contains("开始"));
    }

    @Test
    public void a_findingAllClearsTheStageAndSavesItsMark()
    {
        playUntil(Phone.CLEARED, phone::findAll);
        // The tests run in name order on one phone, so this bit stays 1 through the retry and
        // time-up rounds.
        assertEquals(1, GameCanvas.readSaveBits(1282, 0));
        assertEquals(Phone.CLEARED_MARK, phone.pixel(68, 84));
        // Only the mark at x 68 turns CLEARED_MARK; the one at x 104 stays grey.
        assertEquals(0x808080, phone.pixel(104, 84));
    }

    @Test
    public void b_threeMissesMeanRetry()
    {
        playUntil(Phone.RETRY, () ->
        {
            // All three misses are made at one empty spot; 15 frames between them let each miss
            // register before the next.
            int[] spot = Phone.emptySpot(phone.differences());
            for (int miss = 0; miss < 3; ++miss)
            {
                phone.check(spot[0], spot[1]);
                phone.frames(15);
            }
        });
        assertEquals(1, GameCanvas.readSaveBits(1282, 0));
    }

    @Test
    public void c_timeUpLosesTheRound()
    {
        // Frames are painted without keys until the time runs out.
        playUntil(Phone.TIME_UP, phone::frame);
        assertEquals(1, GameCanvas.readSaveBits(1282, 0));
    }

    @Test
    public void d_pauseMenuLeavesForTheMainMenu()
    {
        phone.press(Phone.SELECT);
        phone.press(Phone.LEFT_SOFT);
        assertTrue(phone.choose("退 出 游 戏").contains("试 玩 一 次"));
    }
}
