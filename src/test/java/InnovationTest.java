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
    private static final String INNOVATION = "创 新 模 式";
    private static Phone phone;

    @BeforeClass
    public static void start() throws InterruptedException
    {
        phone = Phone.startToMenu("memory");
        phone.choose(INNOVATION);
        phone.buy();
        phone.choose(INNOVATION);
    }

    private static void untilTimeUp()
    {
        for (int i = 0; i < 1100 && phone.pixel(120, 151) != Phone.TIME_UP; ++i)
        {
            phone.frame();
        }
        assertEquals(Phone.TIME_UP, phone.pixel(120, 151));
        assertTrue(phone.press(Phone.SELECT).contains("开始"));
    }

    @Test
    public void a_eachFindScoresAndWipesToANewPictureAndTheBestScoreIsSaved()
    {
        phone.press(Phone.SELECT);
        for (int score = 1; score <= 2; ++score)
        {
            List<int[]> one = phone.differences();
            assertEquals(1, one.size());
            phone.check((one.get(0)[0] + one.get(0)[2]) / 2, (one.get(0)[1] + one.get(0)[3]) / 2);
            phone.frames(12 + 9);
            assertEquals("wiped", 0, phone.pixel(20, 20));
            phone.frames(11);
        }
        untilTimeUp();
        assertEquals(2, GameCanvas.readSaveBits(1377, 0));
    }

    @Test
    public void b_aLowerScoreKeepsTheBest()
    {
        phone.press(Phone.SELECT);
        untilTimeUp();
        assertEquals(2, GameCanvas.readSaveBits(1377, 0));
    }
}
