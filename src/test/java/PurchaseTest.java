/*
 * Checks purchases through the dialog on one shared phone, with tests in name order. First a send
 * that fails and a dialog turned down with the right soft key, then paid sends that open the
 * classic mode, a new level row and the hint. Phone.buy sets the emulator's Connection.paid so the
 * send succeeds; without it MessageSender reaches state 3 and the dialog shows its failure text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.cldc.sms.Connection;

/** Purchases: refused (unpaid) and turned down ones open nothing; paid ones open the mode, the row and the hint. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest
{
    private static final String CLASSIC = "经 典 模 式";
    private static Phone phone;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        phone = Phone.startToMenu("memory");
    }

    @Test
    public void a_refusedOrTurnedDownPurchasesAreCountedAndOpenNothing() throws InterruptedException
    {
        assertTrue(phone.choose(CLASSIC).contains("开通经典模式?"));
        // Confirm without payment: the send fails.
        phone.press(Phone.SELECT);
        phone.until("发送失败");
        assertTrue(phone.press(Phone.SELECT).contains(CLASSIC));
        assertTrue(phone.choose(CLASSIC).contains("开通经典模式?"));
        assertTrue(phone.press(Phone.RIGHT_SOFT).contains(CLASSIC));
        // The failed send and the turned-down dialog make 2 at save bits 68, while the purchase
        // count (4) and bought classic (132, 2) stay 0.
        assertEquals(2, GameCanvas.readSaveBits(68, 0));
        assertEquals(0, GameCanvas.readSaveBits(4, 0));
        assertEquals(0, GameCanvas.readSaveBits(132, 2));
    }

    @Test
    public void b_paidPurchasesOpenTheModeAndALevelRow() throws InterruptedException
    {
        phone.choose(CLASSIC);
        assertTrue(phone.buy().contains(CLASSIC));
        assertEquals("sms://+5550000 FINDIF 2", Connection.sent);
        assertTrue(phone.choose(CLASSIC).contains("开始"));
        phone.press(Phone.DOWN);
        // The row below start offers the new-level purchase.
        assertTrue(phone.press(Phone.SELECT).contains("开通经典模式新关卡?"));
        phone.buy();
        // The paid level row sets bit 1 of save byte 1425, and the purchase count reaches 2.
        assertEquals(0b10, GameCanvas.readSaveByte(1425));
        assertEquals(2, GameCanvas.readSaveBits(4, 0));
        phone.press(Phone.SELECT);
        assertFalse(phone.differences().isEmpty());
    }

    @Test
    public void c_theBoughtHintFindsOneDifferenceEachTime() throws InterruptedException
    {
        int count = phone.differences().size();
        assertTrue(phone.press(Phone.RIGHT_SOFT).contains("开通提示?"));
        phone.buy();
        for (int found = 1; found < count; ++found)
        {
            phone.frames(13);
            assertNotEquals(Phone.CLEARED, phone.pixel(120, 151));
            // The key '0' uses the bought hint to find one difference; until the last one, no
            // cleared banner shows.
            phone.press('0');
        }
        phone.frames(13);
        assertEquals(Phone.CLEARED, phone.pixel(120, 151));
    }
}
