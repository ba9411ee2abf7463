/*
 * Checks that the save record outlives the process. The test plays a trial, then buys and clears a
 * classic stage with file-backed record stores under a new user.home. It then starts the game
 * again in a child JVM whose main prints the same summary as read back.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The save record, kept in MicroEmulator's record store files, is read back when the game starts again. */
public class SaveTest
{
    private static final String PLAYED = "trial 1, bought classic 1, purchases 1, cleared 1";

    private static String saved()
    {
        return "trial " + GameCanvas.readSaveByte(1457) + ", bought classic " + GameCanvas.readSaveBits(132, 2)
            + ", purchases " + GameCanvas.readSaveBits(4, 0) + ", cleared " + GameCanvas.readSaveBits(1282, 0);
    }

    /** The game started again in a JVM of its own: prints what it read back. */
    public static void main(String[] args) throws InterruptedException
    {
        Phone.start("file", Phone.LEFT_SOFT);
        System.out.println(saved());
        System.exit(0);
    }

    @Test
    public void theSaveRecordSurvivesARestart() throws Exception
    {
        File home = Files.createTempDirectory("home").toFile();
        // This run and the child share one new directory, so the record store starts empty and the
        // expected counts are exact.
        System.setProperty("user.home", home.getPath());
        Phone phone = Phone.startToMenu("file");
        phone.choose("试 玩 一 次");
        phone.press(Phone.SELECT);
        phone.press(Phone.LEFT_SOFT);
        phone.choose("退 出 游 戏");
        phone.choose("经 典 模 式");
        phone.buy();
        phone.choose("经 典 模 式");
        phone.press(Phone.SELECT);
        phone.findAll();
        phone.after(Phone.CLEARED);
        assertEquals(PLAYED, saved());

        // The child gets the same class path and home and runs SaveTest.main.
        Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), "SaveTest").redirectErrorStream(true).start();
        String printed = new String(restart.getInputStream().readAllBytes());
        assertEquals(0, restart.waitFor());
        // Only the text from the last "trial " on is compared, so any other output printed before
        // it does not matter.
        assertEquals(PLAYED, printed.substring(printed.lastIndexOf("trial ")).trim());
    }
}
