import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// A sound: a player over the resource /<id>.mid
public final class Sound
{
    private int id;
    private Player player;
    private boolean started;

    public Sound(int id)
    {
        this.id = id;
    }

    // false when the player can't be made; one that played and closed itself at its end is made again
    public final boolean prepare()
    {
        try
        {
            // A player that is closed but was never started is not made again, so prepare returns
            // false for it.
            if (this.player == null || this.started && this.player.getState() == Player.CLOSED)
            {
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + this.id + ".mid"), "audio/midi");
                this.started = false;
            }

            // It returns false when the player is closed.
            return this.player.getState() != Player.CLOSED;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final void playLoop() throws MediaException
    {
        // A loop count of -1 plays until stop().
        this.player.setLoopCount(-1);
        this.player.start();
        this.started = true;
    }

    public final void play() throws MediaException
    {
        // A loop count of 1 plays once.
        this.player.setLoopCount(1);
        this.player.start();
        this.started = true;
    }

    public final void stop() throws MediaException
    {
        this.player.stop();
    }
}
