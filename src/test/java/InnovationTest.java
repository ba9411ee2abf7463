/*
 * Checks the innovation mode once it is bought. Each round shows one difference at a time, a find
 * blanks the picture before the next one, and the best score is kept at save bits 1377. Both tests
 * run in name order on one shared phone, so the second starts on the level rows the first returned
 * to.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Innovation rounds once the mode is bought: each find scores and wipes to a new picture; the best score is kept. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InnovationTest
{
    private static Phone phone;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        phone = Phone.startInBoughtMode("创 新 模 式");
    }

    @Test
    public void a_eachFindScoresAndWipesToANewPictureAndTheBestScoreIsSaved()
    {
        phone.press(Phone.SELECT);
        for (int find = 1; find <= 2; ++find)
        {
            List<int[]> one = phone.differences();
            assertEquals(1, one.size());
            // Checks the centre of the single difference box.
            phone.check((one.get(0)[0] + one.get(0)[2]) / 2, (one.get(0)[1] + one.get(0)[3]) / 2);
            // 21 frames after the find, the picture is blank at (20, 20); 11 more bring in the
            // next picture.
            phone.frames(12 + 9);
            assertEquals("wiped", 0, phone.pixel(20, 20));
            phone.frames(11);
        }
        assertTrue(phone.after(Phone.TIME_UP).contains("开始"));
        // Two finds give a saved score of 2; test b then plays a round with no find, and the saved
        // score must stay 2.
        assertEquals(2, GameCanvas.readSaveBits(1377, 0));
    }

    @Test
    public void b_aLowerScoreKeepsTheBest()
    {
        phone.press(Phone.SELECT);
        assertTrue(phone.after(Phone.TIME_UP).contains("开始"));
        assertEquals(2, GameCanvas.readSaveBits(1377, 0));
    }
}
