/*
 * Singleton that plays one looping MIDI track at a time from bundled resources. playIntro and
 * playBackground build and prefetch a player at full volume. start() then closes any current
 * player, keeps the new one and loops it without end. stop() halts the current player but keeps
 * it, and shutdown() stops and closes it. Methods that touch the player field are synchronized.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
    private static MusicPlayer instance;

    private Player player;

    private MusicPlayer() {}

    public static final MusicPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new MusicPlayer();
        }
        return instance;
    }

    public final void playIntro()
    {
        Player introPlayer = createPlayer("/sounds/01_intro.mid", "audio/midi");
        start(introPlayer);
    }

    public final void playBackground()
    {
        Player backgroundPlayer = createPlayer("/sounds/03_bg.mid", "audio/midi");
        start(backgroundPlayer);
    }

    private synchronized void start(Player p)
    {
        closePlayer();
        // When creation failed the old track is still closed and nothing plays.
        if (p != null)
        {
            player = p;
            try
            {
                // A count of -1 loops indefinitely; it is set before start because a started
                // player rejects it.
                player.setLoopCount(-1);
                player.start();
            }
            catch (Exception e) {}
        }
    }

    public final synchronized void stop()
    {
        if (player != null)
        {
            try
            {
                // Stopping keeps the player allocated, so closePlayer is still needed to free it.
                if (player.getState() == Player.STARTED)
                {
                    player.stop();
                }
            }
            catch (Exception e) {}
        }
    }

    public final void shutdown()
    {
        stop();
        closePlayer();
    }

    public final synchronized void closePlayer()
    {
        if (player != null)
        {
            try
            {
                if (player.getState() == Player.STARTED)
                {
                    player.stop();
                }
                // If stop, deallocate or close throws, the field keeps the old player.
                player.deallocate();
                player.close();
                player = null;
            }
            catch (Exception e) {}
        }
    }

    private Player createPlayer(String path, String type)
    {
        Player newPlayer = null;
        InputStream in = null;
        try
        {
            // Get the resource stream
            in = this.getClass().getResourceAsStream(path);

            // Create the player from that stream and the content type
            newPlayer = Manager.createPlayer(in, type);
            newPlayer.prefetch();

            // Set the volume
            VolumeControl control = (VolumeControl)newPlayer.getControl("VolumeControl");
            // A failure after Manager.createPlayer still returns that player, possibly
            // unprefetched or not at full volume.
            control.setLevel(100);
        }
        catch (Exception e)
        {
            // A stream that no player took is closed here; a player closes its own.
            if (newPlayer == null && in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ex) {}
            }
        }
        return newPlayer;
    }
}
