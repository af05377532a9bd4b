/*
 * Plays sounds through MIDP Players built from the streams that Strings serves, with the type bits
 * of each id choosing the MIME type. AppRuntime flags pick one of three modes. In cached mode,
 * players stay in a Hashtable keyed by id and are prefetched again after each stop so they can be
 * reused. In create-each-time mode, players are closed and removed when stopped. In no-cache mode,
 * only currentPlayer and currentId track a single live player. The shared volume is applied when a
 * player is created and, through adjustVolume, to the last started player; media exceptions are
 * swallowed throughout.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class AudioController {
  public static boolean soundEnabled = true;
  public static boolean vibrationEnabled = true;
  /**
   * Last player handed to start by play; adjustVolume changes its level, and in no-cache mode it
   * is the only player stop can reach.
   */
  private static Player currentPlayer = null;
  /**
   * Created on the first preload, with Integer ids as keys.
   */
  private static Hashtable players = null;
  /**
   * Id of currentPlayer in no-cache mode; 0 means no player is held.
   */
  private static int currentId = 0;
  /**
   * Level from 0 to 100 passed to VolumeControl.setLevel.
   */
  public static int volume = 70;

  /**
   * Creates and stores a player unless one is already cached. With createPlayerEachTime an existing
   * player is closed and replaced every time. The id's bytes are then dropped from the Strings
   * cache.
   */
  public static void preload(int soundId) {
    // Id 0 stands for no sound and is ignored.
    if (soundId != 0) {
      if (AppRuntime.soundsDisabled || AppRuntime.soundNoCache) {
        Strings.release(soundId);
      } else {
        if (players == null) {
          players = new Hashtable();
        }
        Integer key = new Integer(soundId);
        if (players.get(key) == null || AppRuntime.createPlayerEachTime) {
          if (AppRuntime.createPlayerEachTime) {
            release(soundId);
          }
          Player player;
          // A null result is not stored, so a later preload or play tries to create the player
          // again.
          if ((player = createPlayer(soundId,  null, 0)) != null) {
            players.put(key, player);
          }
          Strings.release(soundId);
        }
      }
    }
  }

  /**
   * Returns null only when Manager.createPlayer throws; a failure in realize or in setting the
   * volume still returns the player.
   */
  private static Player createPlayer(int soundId, byte[] data, int offset) {
    Player player = null;
    int type;
    String mimeType;
    // The type bits of the id pick one of four MIME types; any other type is played as WAV.
    if (((type = soundId & 0x1f000000)) == 184549376) {
      mimeType = "audio/midi";
    } else if (type == 167772160) {
      mimeType = "audio/mpeg";
    } else if (type == 301989888) {
      mimeType = "audio/amr";
    } else if (type == 268435456) {
      mimeType = "audio/adpcm";
    } else {
      mimeType = "audio/x-wav";
    }
    try {
      player = Manager.createPlayer(Strings.openStream(soundId), mimeType);
      // realize must run before getControl, because a Player exposes its controls only once it is
      // realized.
      if (AppRuntime.soundVolume > 0) {
        player.realize();
        VolumeControl volumeControl;
        if ((volumeControl = (VolumeControl) player.getControl("VolumeControl")) != null) {
          volumeControl.setLevel(volume);
        }
      }
    } catch (Exception exception) {
    }
    return player;
  }

  public static void play(int id, boolean loop) {
    if (AppRuntime.soundsDisabled) {
      return;
    }
    if (soundEnabled && id != 0) {
      if (AppRuntime.soundsDisabled) {
        return;
      }
      if (soundEnabled && id != 0) {
        // Stopping the same id first restarts the sound rather than layering a second copy over
        // it.
        stop(id);
        Player player;
        // In cached mode a missing entry falls through to createPlayer below, and that player is
        // not put in the table.
        if (!AppRuntime.createPlayerEachTime && players != null) {
          Integer key = new Integer(id);
          player = (Player) players.get(key);
        } else if (AppRuntime.soundNoCache) {
          // Only one player is kept: the last one is stopped and closed first.
          stop(currentId);
          player = null;
          currentId = id;
        } else {
          preload(id);
          Integer key = new Integer(id);
          player = (Player) players.get(key);
        }
        if (player == null) {
          player = createPlayer(id, null, 0);
        }
        currentPlayer = player;
        try {
          if (loop) {
            // A loop count of -1 repeats without end; 1 plays once.
            player.setLoopCount(-1);
          } else {
            player.setLoopCount(1);
          }
          player.start();
        } catch (Exception exception) {
        }
        return;
      } else {
        return;
      }
    } else {
      return;
    }
  }

  /**
   * Steps of 10, clamped: 95 going up gives 105 and becomes 100, while 5 going down gives -5 and
   * becomes 0.
   */
  public static void adjustVolume(boolean up) {
    if (up) {
      if ((volume += 10) > 100) {
        volume = 100;
      }
    } else if ((volume -= 10) < 0) {
      volume = 0;
    }
    try {
      Player player;
      VolumeControl control;
      // Only the last started player changes; other cached players keep the level they had when
      // created.
      if ((player = currentPlayer) != null && (control = (VolumeControl) player.getControl("VolumeControl")) != null) {
        control.setLevel(volume);
      }
    } catch (Exception exception) {
    }
  }

  public static void stop() {
    if (AppRuntime.soundsDisabled) {
      return;
    }
    if (AppRuntime.soundNoCache) {
      stop(currentId);
    } else if (players != null) {
      // In cached mode there is nothing to stop until preload or play has made the table.
      Enumeration keys = players.keys();
      while (keys.hasMoreElements()) {
        stop(((Integer) keys.nextElement()).intValue());
      }
    }
  }

  public static void stop(int id) {
    if (AppRuntime.soundsDisabled) {
      return;
    }
    Player player = null;
    if (AppRuntime.soundNoCache) {
      if (id == currentId) {
        player = currentPlayer;
        currentId = 0;
      }
    } else if (players != null) {
      Integer key = new Integer(id);
      player = (Player) players.get(key);
    }
    // Deallocate then prefetch leaves the player ready to start again.
    if (player != null && (player.getState() == Player.STARTED || player.getState() == Player.PREFETCHED)) {
      try {
        player.stop();
        player.deallocate();
        player.prefetch();
      } catch (Exception exception) {
      }
      // Clearing the reference stops adjustVolume from reaching a player that is no longer
      // playing.
      if (currentPlayer == player) {
        currentPlayer = null;
      }
      // Creating a player each time, stopped players are closed and removed, so the next play
      // builds a new one; otherwise the table keeps them, prefetched. Without a cache no table
      // holds the player, so it is closed here.
      if (AppRuntime.soundNoCache) {
        player.close();
      } else if (AppRuntime.createPlayerEachTime) {
        release(id);
      }
    }
  }

  public static void setEnabled(boolean enabled) {
    soundEnabled = enabled;
  }

  /**
   * Asks the display to vibrate for 800 ms, unless vibration is switched off.
   */
  public static synchronized void vibrate() {
    if (!vibrationEnabled) {
      return;
    }
    AppRuntime.display.vibrate(800);
  }

  /**
   * Closes the player for the id and forgets it, so the next preload or play builds a new one.
   */
  private static void release(int id) {
    if (AppRuntime.soundsDisabled) {
      return;
    }
    if (id != 0 && players != null) {
      Player player = null;
      if (AppRuntime.soundNoCache) {
        if (id == currentId) {
          player = currentPlayer;
          currentId = 0;
        }
      } else {
        Integer key = new Integer(id);
        player = (Player) players.remove(key);
      }
      if (player != null) {
        player.close();
      }
    }
  }
}
