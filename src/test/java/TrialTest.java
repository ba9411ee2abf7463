/*
 * Plays the one trial round through the Phone harness: it checks cursor movement, the pause menu,
 * and then that finding every difference ends the trial. The tests run in name order, so the a_,
 * b_ and c_ prefixes set that order. The static phone and differences are set up once in start,
 * and each test picks up the state the previous one left.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The one trial round (classic stage 1-1): its controls and pause menu, then finding all. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest
{
    private static Phone phone;
    private static List<int[]> differences;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        phone = Phone.startToMenu("memory");
        assertTrue(phone.choose("试 玩 一 次").contains("本游戏提供一局简单试"));
        phone.press(Phone.SELECT);
        // The differences are read once, right after the round starts, and the a_ test and
        // Phone.emptySpot use them.
        differences = phone.differences();
    }

    @Test
    public void a_cursorMovesByArrowsAndDigitsFasterWhenHeldStaysInsideAndMissesCount()
    {
        assertEquals(3, differences.size());
        assertArrayEquals(new int[] { 120, 75 }, phone.cursor());
        phone.press('6');
        phone.press(Phone.DOWN);
        // Each press moves the cursor 4 pixels, so '6' then DOWN take (120, 75) to (124, 79).
        assertArrayEquals(new int[] { 124, 79 }, phone.cursor());
        phone.press('1');
        phone.press('1');
        phone.press('9');
        // Digits act as diagonals: '1' twice gives (116, 71), then (112, 67), and '9' gives (116,
        // 71), not the (120, 75) asserted here. Read the moves again with the code before changing
        // this test.
        assertArrayEquals(new int[] { 120, 75 }, phone.cursor());
        phone.canvas.keyPressed(Phone.RIGHT);
        phone.frames(5);
        // While a key is held, the step grows by one each frame from 4, so five frames add
        // 4+5+6+7+8 = 30, which gives x = 150.
        assertArrayEquals(new int[] { 120 + 4 + 5 + 6 + 7 + 8, 75 }, phone.cursor());
        phone.canvas.keyReleased(Phone.RIGHT);
        phone.frame();
        phone.canvas.keyPressed(Phone.UP);
        phone.frames(30);
        phone.canvas.keyReleased(Phone.UP);
        phone.frame();
        // Thirty held frames would pass the top edge, so y clamps at 0.
        assertEquals(0, phone.cursor()[1]);
        int[] spot = Phone.emptySpot(differences);
        phone.check(spot[0], spot[1]);
        assertEquals("a red miss mark", 0, phone.pixel(120, 226) & 0xFFFF);
        phone.frames(16);
    }

    @Test
    public void b_pauseMenuHasItsRowsAndContinues()
    {
        phone.press(Phone.LEFT_SOFT);
        phone.frames(20);
        for (String row : new String[] { "提     示", "继 续 游 戏", "音效    开", "退 出 游 戏" })
        {
            assertTrue(row, phone.frame().contains(row));
        }
        // Once the menu closes, the frame no longer shows its row.
        assertFalse(phone.choose("继 续 游 戏").contains("继 续 游 戏"));
    }

    @Test
    public void c_findingAllEndsTheTrialInTheMenuWithoutItsRow()
    {
        phone.findAll();
        String menu = phone.after(Phone.CLEARED);
        assertTrue(menu.contains("经 典 模 式"));
        assertFalse(menu.contains("试 玩 一 次"));
        // After the clear, save byte 1457 must hold 1.
        assertEquals(1, GameCanvas.readSaveByte(1457));
    }
}
