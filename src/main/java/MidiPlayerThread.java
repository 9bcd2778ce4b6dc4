/*
 * Plays one bundled MIDI resource, chosen by sound id, on its own thread; ids 11 to 20 map to ten
 * win tunes. The player is kept in a static field so stopPlayer can stop the last sound started,
 * and finished is set once run ends, whether or not playback began.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayerThread extends Thread {
	
	/** A shared midlet instance. */
	
	private static Midlet midlet;
	
	/** A sound ID. */

	private static int soundId = 0;

	/** A playback flag. */

	private static boolean finished;
	
	/** A player instance. */
	
	private static Player player = null; 

	public MidiPlayerThread(final Midlet midlet, final int soundId) {
		MidiPlayerThread.midlet = midlet;
		MidiPlayerThread.soundId = soundId;
		finished = false;
	}

	public final void run() {
		try {
			String fileName = "";
			if (soundId == 1) fileName = "/audio/splash.mid";
			if (soundId == 2) fileName = "/audio/game.mid";
			if (soundId == 3) fileName = "/audio/timeout.mid";
			if (soundId == 5) fileName = "/audio/beep.mid";
			if (soundId == 6) fileName = "/audio/cards1.mid";
			if (soundId == 7) fileName = "/audio/cards2.mid";
			// For example, id 13 gives "/audio/win3.mid".
			if (soundId >= 11 && soundId <= 20) fileName = "/audio/win" + (soundId-10) + ".mid";
			final InputStream stream = this.getClass().getResourceAsStream(fileName); 
			try {
				player = Manager.createPlayer(stream, "audio/midi");
			} catch (Exception e) {
				// No player took the stream, so it is closed here.
				stream.close();
				throw e;
			}
			player.realize();
			player.start();
		} catch (Exception e) { }
		finished = true;
	}

	public static void stopPlayer() {
		try {
			// When the flag is set, this waits up to 60 × 50 ms (3 s) for run to finish, so a
			// player still being created is not missed.
			if (Midlet.smafUnsupported) {
				int waiter = 0;
				while (finished == false && waiter++ < 60) Midlet.sleepMillis(50L); // wait a bit for playback start, but no more than 3 sec
			}
			if (player != null) {
				try {
					player.stop();
				} catch (Exception e) { }
				try {
					player.deallocate();
				} catch (Exception e) { }
				try {
					player.close();
				} catch (Exception e) { }
				// Clearing the field makes a second stop call do nothing.
				player = null;
			}
		} catch (Exception e) { }
	}
}
