/*
 * Holds nine preloaded media players in a shared array, filled once by loadSounds. Slot 0 holds
 * the MIDI title music and slots 1 to 8 the AMR effects. playSound starts a slot only when sound
 * is enabled in Persistence and no earlier sound is still playing. loadTrapSound later replaces
 * slot 0 with the trap effect.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
    public static Player[] players;
    public static Player currentPlayer;

    /**
     * Slot 0's player is stopped, deallocated and closed before the replacement is created, so the
     * two are never held at once. Every exception is swallowed. If slot 0 is already null, or the
     * trap resource is absent, slot 0 ends up null.
     */
    public static void loadTrapSound() {
        try {
            //---// Unload last sound.
            players[0].stop();
            players[0].deallocate(); //-- Releasing audio resources.
            players[0].close();
            players[0] = null;
            System.gc();
            //---// Load sound.
            InputStream is = null;
            String file = "";
            if ((is = file.getClass().getResourceAsStream("/res/sfx/trap.amr")) != null) {
                players[0] = Manager.createPlayer(is, "audio/AMR");
                players[0].realize();
                players[0].prefetch();
                is.close();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each index maps to a fixed resource path; index 0 is created as audio/midi and the others as
     * audio/AMR. A missing resource leaves its slot null, and every created player is realized and
     * prefetched up front. An exception stops the loop and leaves later slots null, yet the method
     * still returns true.
     */
    public static boolean loadSounds() {
        System.out.println("LOAD AMR");
        InputStream is = null;

        try {
            for (int i = 0; i < players.length; i++) {
                System.out.println(new StringBuffer().append("amr no: ").append(i).toString());
                if (i == 0) {
                    is = "".getClass().getResourceAsStream("/res/sfx/title.mid");
                }
                if (i == 1) {
                    is = "".getClass().getResourceAsStream("/res/sfx/metal01.amr");
                }
                if (i == 2) {
                    is = "".getClass().getResourceAsStream("/res/sfx/splash.amr");
                }
                if (i == 3) {
                    is = "".getClass().getResourceAsStream("/res/sfx/smash01.amr");
                }
                if (i == 4) {
                    is = "".getClass().getResourceAsStream("/res/sfx/oooaaahh.amr");
                }
                if (i == 5) {
                    is = "".getClass().getResourceAsStream("/res/sfx/giggle02.amr");
                }
                if (i == 6) {
                    is = "".getClass().getResourceAsStream("/res/sfx/explosion.amr");
                }
                if (i == 7) {
                    is = "".getClass().getResourceAsStream("/res/sfx/pling2.amr");
                }
                if (i == 8) {
                    is = "".getClass().getResourceAsStream("/res/sfx/Electric.amr");
                }

                if (i != 0) {
                    if (is != null) {
                        players[i] = Manager.createPlayer(is, "audio/AMR");
                    }
                } else {
                    if (is != null) {
                        players[i] = Manager.createPlayer(is, "audio/midi");
                    }
                }
                if (players[i] != null) {
                    players[i].realize();
                    players[i].prefetch();
                    System.out.println(new StringBuffer().append("jingle: ").append(players[i]).toString());
                    is.close();
                }
            }
        } catch (Exception ex) {
            System.out.println("ERROR!!!!");
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Returns false when the sound setting is 0, or when the last started player is still in the
     * STARTED state, so a new sound never interrupts a playing one. Otherwise the chosen player is
     * stopped, set to level 30 on VolumeControl's 0 to 100 scale, started, and recorded as
     * currentPlayer.
     */
    public static boolean playSound(int id) {
        if (Persistence.readInt("sound") == 0) {
            return false;
        }
        // Out-of-range ids report true without playing. Any exception inside, such as a null slot,
        // is printed and also reports true.
        if (id < players.length) {
            try {
                if (currentPlayer == null || currentPlayer.getState() != Player.STARTED) {
                    players[id].stop();
                    ((VolumeControl) ((Controllable) players[id])
                            .getControl("VolumeControl")).setLevel(30); //-- Set volume
                    players[id].start(); //-- Start to play the music
                    currentPlayer = players[id];
                    return true;
                }
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return true;
            }
        }
        return true;

    }

    static {
        players = new Player[9];
    }
}
