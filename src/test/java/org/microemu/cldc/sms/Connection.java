/*
 * Provides the sms protocol for MicroEmulator in tests. openConnection throws
 * ConnectionNotFoundException unless paid is true. Otherwise it returns a MessageConnection whose
 * text messages write the address and payload into sent.
 */
package org.microemu.cldc.sms;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/** The tests' own sms protocol for MicroEmulator, which has none: a message goes through only while a test sets paid. */
public final class Connection implements ConnectionImplementation
{
    /**
     * Both fields are static, so every connection and test shares them, and a test must set or
     * reset them itself.
     */
    public static boolean paid;
    public static String sent;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws ConnectionNotFoundException
    {
        if (!paid)
        {
            throw new ConnectionNotFoundException(name);
        }
        return new MessageConnection()
        {
            public Message newMessage(String type)
            {
                // The lambda implements setPayloadText, the only method of TextMessage, so setting
                // the payload fills sent at once, even if send is never called.
                return (TextMessage) text -> sent = name + " " + text;
            }

            public void send(Message message)
            {
            }

            public void close()
            {
            }
        };
    }
}
