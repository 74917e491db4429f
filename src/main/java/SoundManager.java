/*
 * Plays sound resources through MIDP media players, one player per name in a static list. Setup
 * must run in order: setResourceNames (and setResourcePrefix if needed), then setMode, then
 * initPlayers, which loads each resource and attaches a SoundManager instance as that player's
 * listener. enable must be called before play does anything. Each instance remembers its slot, and
 * its stopped events save the player's media time in the shared mediaTimes array, so a later play
 * of a paused slot resumes where it left off; stopAndRewind zeroes that time instead.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager implements PlayerListener {
    /**
     * Picks the branch in initPlayers; it starts at 0, where initPlayers builds nothing, so
     * setMode must run first.
     */
    private static byte mode;
    private static String[] resourceNames;
    private static String resourcePrefix = "";
    private static Player[] players;
    private static long[] mediaTimes;
    private static boolean enabled;
    /**
     * Slot this listener reports for; it selects which mediaTimes entry its stopped events
     * overwrite.
     */
    private int index;
    /**
     * Set true when the player stops or reaches the end of its media; nothing in this class sets
     * it back to false.
     */
    public boolean finished;
    private static SoundManager[] instances;

    private SoundManager(int idx) {
        this.index = idx;
    }

    public static void setMode(byte newMode) {
        // Sets mode to 2 whatever value is passed, and 2 is the only value for which initPlayers
        // builds players.
        mode = 2;
    }

    public static void setResourceNames(String[] resources) {
        // The names are copied into a new array, so later changes to the caller's array do not
        // alter them.
        resourceNames = new String[resources.length];
        for (int i = 0; i < resourceNames.length; i++) {
            resourceNames[i] = resources[i];
        }
    }

    public static void setResourcePrefix(String prefix) {
        resourcePrefix = prefix;
    }

    /**
     * Makes one realized and prefetched player per resource, with its MIME type taken from the
     * file extension. A failed entry is left null and is skipped by later calls.
     */
    public static void initPlayers() {
        switch (mode) {
            case 0: {
                return;
            }
            case 1: {
                return;
            }
            case 2: {
                // The three arrays share one index per resource name, and play, stopPlayer and
                // getInstance all use that same slot number.
                players = new Player[resourceNames.length];
                mediaTimes = new long[resourceNames.length];
                instances = new SoundManager[resourceNames.length];
                for (int i = 0; i < resourceNames.length; i++) {
                    // The prefix is joined in front of each name, so prefix "snd/" and name
                    // "hit.wav" load "snd/hit.wav".
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(resourcePrefix + resourceNames[i]));
                    try {
                        String name;
                        // The MIME type comes from the name's ending; a name ending in "aac" gets
                        // "audio/3gp", and an unknown ending passes an empty type.
                        players[i] = Manager.createPlayer(dis, (name = resourceNames[i]).endsWith("amr") ? "audio/amr" : name.endsWith("mid") ? "audio/midi" : name.endsWith("wav") ? "audio/x-wav" : name.endsWith("aac") ? "audio/3gp" : "");
                        // Realizing and prefetching here moves the loading work out of play, so a
                        // later start has less to do.
                        players[i].realize();
                        players[i].prefetch();
                        instances[i] = new SoundManager(i);
                        players[i].addPlayerListener(instances[i]);
                        mediaTimes[i] = 0L;
                    } catch (MediaException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
        if (players == null) {
            return;
        }
        for (int idx = 0; idx < players.length; idx++) {
            // Only running players are stopped.
            if (players[idx] != null && players[idx].getState() == Player.STARTED) {
                // stopPlayer only pauses, so the stopped event saves the position and a later play
                // resumes from it.
                stopPlayer(idx);
            }
        }
    }

    /**
     * times goes to setLoopCount, where -1 repeats without end. A running player is left alone
     * unless restart is true, in which case it starts over from zero; a player that is not running
     * resumes at its saved time.
     */
    public static synchronized void play(int idx, int times, boolean restart) {
        if (!enabled) {
            return;
        }
        if (idx < 0) {
            return;
        }
        // The upper bound is checked against resourceNames; a null slot makes the calls below
        // throw, which the catch prints.
        if (idx >= resourceNames.length) {
            return;
        }
        try {
            if (players[idx].getState() == Player.STARTED) {
                if (restart) {
                    players[idx].stop();
                    players[idx].setLoopCount(times);
                    players[idx].setMediaTime(0L);
                    players[idx].start();
                }
            } else {
                players[idx].setLoopCount(times);
                // mediaTimes holds the position saved by the last stopped event, or 0 after
                // initPlayers or stopAndRewind.
                players[idx].setMediaTime(mediaTimes[idx]);
                players[idx].start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops playback and rewinds, so the next play starts over. The listener's stopped event,
     * which may come afterward, stores the rewound time.
     */
    public static synchronized void stopAndRewind(int idx) {
        if (idx < 0) {
            return;
        }
        if (idx >= players.length) {
            return;
        }
        if (players[idx] != null && players[idx].getState() == Player.STARTED) {
            try {
                players[idx].stop();
                players[idx].setMediaTime(0L);
                mediaTimes[idx] = 0L;
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public static synchronized void stopPlayer(int idx) {
        if (idx < 0) {
            return;
        }
        if (idx >= players.length) {
            return;
        }
        if (players[idx] != null && players[idx].getState() == Player.STARTED) {
            try {
                players[idx].stop();
            } catch (MediaException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for an index out of range, and also for a slot whose player failed to load.
     */
    public static SoundManager getInstance(int idx) {
        if (idx < 0) {
            return null;
        } else if (idx >= players.length) {
            return null;
        } else {
            return instances[idx];
        }
    }

    /**
     * Listener callback; the strings compared are the standard PlayerListener event names.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event.equals("started")) {
            return;
        }
        if (event.equals("stopped")) {
            // Saves the pause position into this instance's slot so the next play on it resumes
            // there.
            mediaTimes[this.index] = player.getMediaTime();
            finished = true;
        } else if (event.equals("closed")) {
        } else if (event.equals("endOfMedia")) {
            finished = true;
        } else if (event.equals("error")) {
        }
    }
}
