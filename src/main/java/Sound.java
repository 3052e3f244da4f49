import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound: one MIDI resource plays at a time. Without a sound device the host throws, and the game
 * goes on silent.
 */
public class Sound {

  private static Hashtable players = new Hashtable();
  private static Player current;
  private static int currentId = -1;

  /**
   * Plays sound id (loops -1 forever) and answers whether it plays. Nothing plays at level 0 or
   * when the host can't play MIDI. The tune that already plays goes on unless restart is set.
   */
  public static boolean play(int id, int loops, boolean restart)
  {
    if (Toolkit.soundLevel() == 0 || !LoopCanvas.instance().canPlayMidi)
    {
      return false;
    }
    if (!restart && currentId == id && current != null && current.getState() == Player.STARTED)
    {
      return true;
    }
    stop(false);
    try
    {
      Player player = prefetch(id);
      player.setLoopCount(loops);
      player.start();
      current = player;
      currentId = id;
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /** Stops what plays; with release the players are freed too. */
  public static void stop(boolean release)
  {
    try
    {
      if (current != null)
      {
        current.stop();
      }
    }
    catch (Exception ex)
    {
    }
    current = null;
    currentId = -1;
    if (release)
    {
      for (Enumeration all = players.elements(); all.hasMoreElements();)
      {
        ((Player) all.nextElement()).close();
      }
      players.clear();
    }
  }

  static Player prefetch(int id)
  {
    Player player = (Player) players.get(new Integer(id));
    try
    {
      if (player == null)
      {
        player = Manager.createPlayer(Toolkit.open(id), "audio/midi");
        players.put(new Integer(id), player);
      }
      player.prefetch();
      setVolume(player, Toolkit.soundLevel());
    }
    catch (Exception ex)
    {
    }
    return player;
  }

  static void setVolume(int level)
  {
    for (Enumeration all = players.elements(); all.hasMoreElements();)
    {
      setVolume((Player) all.nextElement(), level);
    }
  }

  private static void setVolume(Player player, int level)
  {
    VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
    if (volume != null)
    {
      volume.setLevel(level * 20);
    }
  }
}
