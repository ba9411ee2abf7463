import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Sound off at the start question: no player is made until the 音效 row turns it on. */
public class SoundTest
{
    /** The media players MicroEmulator has been handed by the game. */
    private static int players() throws ReflectiveOperationException
    {
        // This is MicroEmulator's private static player list, read by reflection.
        Field players = MIDletBridge.class.getDeclaredField("players");
        players.setAccessible(true);
        return ((List<?>) players.get(null)).size();
    }

    @Test
    public void theStartAnswerAndTheSoundRowSwitchTheSounds() throws Exception
    {
        // Right soft at the question turns sound off, giving volume 0.
        Phone phone = Phone.start("memory", Phone.RIGHT_SOFT);
        assertEquals(0, GameCanvas.volume);
        phone.until("按任意键开始");
        phone.press(Phone.SELECT);
        assertTrue(phone.choose("音效    关").contains("音效    开"));
        // Turning the row on sets volume 80 but makes no player yet; the next key, DOWN, makes the
        // first.
        assertEquals(0, players());
        assertEquals(80, GameCanvas.volume);
        phone.press(Phone.DOWN);
        assertEquals(1, players());
    }
}
