/*
 * Walks one game session through its menus in test-name order, each test starting from the screen
 * the previous one left. The steps are the sound question and title, moving and selecting rows,
 * the two help pages, pausing the MIDlet, the portal, and leaving. Each step goes through Phone,
 * which paints frames itself and returns their drawn text, so every assertion is on drawn strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** One running game, from the start through the menus to leaving it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
    private static final String HELP = "游 戏 帮 助";
    private static Phone phone;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        // The left soft key answers the sound question, so the sound row reads on.
        phone = Phone.start("memory", Phone.LEFT_SOFT);
    }

    @Test
    public void a_startGoesFromTheSoundQuestionThroughTheTitleToTheMenu()
    {
        assertTrue(phone.until("按任意键开始").contains("按任意键开始"));
        phone.press(Phone.SELECT);
        String menu = phone.frames(20);
        // The labels include their spaces exactly as drawn.
        for (String row : new String[] { "试 玩 一 次", "经 典 模 式", "创 新 模 式", " 天地游专区 ", "游 戏 帮 助", "音效    开", "退 出 游 戏" })
        {
            assertTrue(row, menu.contains(row));
        }
    }

    @Test
    public void b_menuRowsMoveRoundAndSelect()
    {
        // Two ups from the first row wrap round to the sound row, so select toggles it off and
        // then on. Two downs then wrap back to the first row, whose select shows the trial text.
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        assertTrue(phone.press(Phone.SELECT).contains("音效    关"));
        assertTrue(phone.press(Phone.SELECT).contains("音效    开"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertTrue(phone.press(Phone.SELECT).contains("本游戏提供一局简单试"));
        assertTrue(phone.press(Phone.RIGHT_SOFT).contains("试 玩 一 次"));
    }

    @Test
    public void c_helpPagesBothWaysAndGoesBack()
    {
        String page = phone.choose(HELP);
        assertTrue(page.startsWith("【游戏目标】") && page.contains("- 1/2 -"));
        page = phone.press(Phone.RIGHT);
        assertTrue(page.startsWith("【创新模式】") && page.contains("- 2/2 -"));
        // Paging stops at both ends: a further right keeps 2/2 and a further left keeps 1/2.
        assertTrue(phone.press(Phone.RIGHT).contains("- 2/2 -"));
        assertTrue(phone.press(Phone.LEFT).contains("- 1/2 -"));
        assertTrue(phone.press(Phone.LEFT).contains("- 1/2 -"));
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.frames(20).contains("试 玩 一 次"));
    }

    @Test
    public void d_pausingTheMidletShowsPauseThenContinuesOrLeaves()
    {
        phone.choose(HELP);
        // pauseApp sets pending state 6 through GameScreen, and the next frame shows the pause
        // screen. The left soft key resumes the help page; the right soft key leaves it for the
        // menu.
        MIDletBridge.getMIDletAccess(Gamelet.instance).pauseApp();
        assertTrue(phone.frame().contains("暂        停"));
        assertTrue(phone.press(Phone.LEFT_SOFT).contains("- 1/2 -"));
        MIDletBridge.getMIDletAccess(Gamelet.instance).pauseApp();
        phone.frame();
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(phone.frames(20).contains("试 玩 一 次"));
    }

    @Test
    public void e_portalHandsItsAddressToThePhone() throws InterruptedException
    {
        List<String> shown = new ArrayList<>();
        Message.addListener((level, title, text, thrown) -> shown.add(text));
        assertTrue(phone.choose(" 天地游专区 ").contains("天地游专区"));
        phone.press(Phone.SELECT);
        // Waits up to 100 × 50 ms for the emulator to report the request through its message
        // listener.
        for (int i = 0; i < 100 && shown.isEmpty(); ++i)
        {
            Thread.sleep(50);
        }
        // The portal dialog hands over the address Dialog.load read. Since this pendingAction is
        // not above 255, the confirm then returns to the menu.
        assertEquals(List.of("MIDlet requests that the device handle the following URL: http://localhost/"), shown);
        assertTrue(phone.frame().contains("试 玩 一 次"));
    }

    @Test
    public void f_leavingEndsTheMidlet() throws InterruptedException
    {
        // Choosing to leave opens the portal dialog with the end flag, so the right soft key stops
        // the game; the loop then waits until the emulator's current MIDlet is no longer this one.
        assertTrue(phone.choose("退 出 游 戏").contains("天地游专区"));
        phone.press(Phone.RIGHT_SOFT);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Gamelet.instance; ++i)
        {
            Thread.sleep(50);
        }
        assertNotSame(Gamelet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
