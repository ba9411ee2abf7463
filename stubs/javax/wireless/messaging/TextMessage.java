// Stand-in for the phone's messaging API (WMA), which no registry serves: a text message.
package javax.wireless.messaging;

public interface TextMessage extends Message
{
    /**
     * Unlike WMA, there is no getPayloadText here.
     */
    void setPayloadText(String data);
}
