/*
 * Sound off must show "Sound is OFF" and clear Midlet.soundOn, and the menu item must flip to
 * "Sound on". Choosing that must set soundOn again and start a new player.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
   @Test
   public void theItemFlipsAndSoundOnPlaysTheBeep() throws Exception {
      Emulator.start(null);
      Emulator.toMenu();
      Emulator.select("Sound off");
      Emulator.waitForText("Sound is OFF");
      assertFalse(Midlet.soundOn);
      Emulator.key('1');
      Emulator.waitForText("[Sound on]");
      // Remembers the splash music's player; the beep wait passes only on a different, non-null
      // player, so the splash music alone cannot satisfy it.
      Object splashMusic = Emulator.get(MidiPlayerThread.class, "player");
      Emulator.select("Sound on");
      Emulator.waitForText("Sound is ON");
      assertTrue(Midlet.soundOn);
      Emulator.waitFor("the beep", () -> {
         Object player = Emulator.get(MidiPlayerThread.class, "player");
         return player != null && player != splashMusic;
      });
   }
}
