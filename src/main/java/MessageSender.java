import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends a purchase message on a thread of its own; state is the purchase dialog's step:
// 0 asking, 1 sending, 2 sent, 3 failed
public final class MessageSender implements Runnable
{
    /**
     * It is volatile because it is written by the sender thread and read by the paint thread.
     */
    static volatile int state;
    private String address;
    private String text;

    public MessageSender(String address, String text)
    {
        this.address = address;
        this.text = text;
    }

    public final void run()
    {
        try
        {
            // A failed open, a failed cast, send or close all land in the catch, giving state 3.
            MessageConnection connection = (MessageConnection) Connector.open(this.address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
            connection.close();
            // 2 is set only after the message is sent and the connection closed.
            state = 2;
        }
        catch (Exception e)
        {
            state = 3;
        }
    }
}
