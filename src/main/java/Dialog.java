/*
 * Draws and drives the modal dialog each frame from the last key. When the low byte of
 * pendingAction is 6, paint hands the portal address to the platform. Otherwise paint steps
 * through MessageSender.state: a confirm starts a sender thread, and when the state reaches 2 it
 * calls director.recordChoice and closes the dialog. load must run before any purchase is
 * confirmed, because it fills the number and messages that paint sends. dialogState is static and
 * goes through setDialog, so either branch closes the dialog with setDialog(0).
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// The dialog layer, drawn instead of the screen while dialogState > 0: a purchase of an item
// (pendingAction 1..5), or the game portal 天地游专区 (pendingAction 6; 0x100 set: the game ends after it)
public final class Dialog
{
    /**
     * Static, so code outside this class can tell whether a dialog is open; showMessage sets 1,
     * and paint only ever sets 0.
     */
    static int dialogState;
    /**
     * The low byte picks the dialog: a purchase uses it as item - 1 into itemNames and messages,
     * so it must be 1..5. For example 0x106 passes the (x & 255) == 6 test and is also above 255.
     */
    int pendingAction;
    private GameScreen director;
    private String number;
    private String[] messages = new String[5];
    private String portal;
    private static final String[] itemNames =
    { "提示", "经典模式", "创新模式", "经典模式新关卡", "创新模式新关卡" };

    public Dialog(GameScreen director)
    {
        this.director = director;
    }

    // the settings: the SMS number, the purchase message of each item 1..5, the portal address
    public final void load(ImageBank bank) throws IOException
    {
        // Consumes the bank's next entry, so where load sits in the pack's reading order matters;
        // the strings come in stored order: number, five messages, portal.
        DataInputStream data = bank.nextData();
        this.number = data.readUTF();

        for (int i = 0; i < 5; ++i)
        {
            this.messages[i] = data.readUTF();
        }

        this.portal = data.readUTF();
    }

    public static void setDialog(int state)
    {
        dialogState = state;
    }

    // the two flags are false at every call: the purchase dialog has one form
    public final void showMessage(int item, @SuppressWarnings("unused") boolean unusedA, @SuppressWarnings("unused") boolean unusedB)
    {
        // Reset before opening, so a state left by an earlier send (2 or 3) does not skip the
        // question; the sender thread writes the same field.
        MessageSender.state = 0;
        this.pendingAction = item;
        setDialog(1);
    }

    public final void paint(Graphics g)
    {
        int key = GameCanvas.lastKey;
        // -6 and -5 are the left soft key and select as the tests press them; -7 below is the
        // right soft key.
        boolean confirm = key == -6 || key == -5 || key == Canvas.KEY_NUM5;
        g.setColor(16777185);
        g.fillRect(0, 124, 240, 56);
        g.fillRect(0, 299, 240, 20);
        g.setColor(0);

        if ((this.pendingAction & 255) == 6)
        {
            g.drawString("天地游专区", 120, 131, Graphics.TOP | Graphics.HCENTER);
            g.drawString("更多精彩游戏等你来玩", 120, 153, Graphics.TOP | Graphics.HCENTER);
            GameScreen.drawLeftLabel("确认", 0);
            GameScreen.drawRightLabel("返回", 0);
            if (confirm)
            {
                try
                {
                    // Any exception from platformRequest is swallowed, so the dialog still closes
                    // in the step below.
                    Gamelet.instance.platformRequest(this.portal);
                }
                catch (Exception e)
                {
                    ;
                }
            }

            if (confirm || key == -7)
            {
                // Above 255 the low byte is still 6, but the extra bits make a confirm or back end
                // the game instead of returning.
                if (this.pendingAction > 255)
                {
                    GameCanvas.stop();
                }
                else
                {
                    setDialog(0);
                }
            }

            return;
        }

        int item = this.pendingAction;
        switch (MessageSender.state)
        {
            case 0:
                g.drawString("开通" + itemNames[item - 1] + "?", 120, 131, Graphics.TOP | Graphics.HCENTER);
                g.drawString("确认将发送一条短信", 120, 153, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawLeftLabel("确认", 0);
                GameScreen.drawRightLabel("返回", 0);
                if (confirm)
                {
                    // Set before the thread starts, so the next frame falls into case 1 and a
                    // second confirm cannot start another send.
                    MessageSender.state = 1;
                    new Thread(new MessageSender("sms://" + this.number, this.messages[item - 1])).start();
                }
                else if (key == -7)
                {
                    GameScreen.resetCounters(item);
                }
                break;
            case 1:
                g.drawString("正在发送...", 120, 142, Graphics.TOP | Graphics.HCENTER);
                break;
            case 2:
                // Reached only after the sender thread has set 2; the choice is recorded before
                // the dialog closes.
                this.director.recordChoice(item);
                setDialog(0);
                break;
            // State 3 from a failed send: the failure text stays, and resetCounters runs on every
            // frame whose lastKey is not 268435455.
            default:
                g.drawString("发送失败,未能开通", 120, 142, Graphics.TOP | Graphics.HCENTER);
                if (key != 268435455)
                {
                    GameScreen.resetCounters(item);
                }
        }
    }
}
