// Stand-in for the phone's messaging API (WMA), which no registry serves: a message.
package javax.wireless.messaging;

public interface Message
{
}
