// Stand-in for the phone's messaging API (WMA), which no registry serves: a connection that sends messages.
// MicroEmulator has no sms protocol, so Connector.open("sms://...") fails there and nothing is sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
