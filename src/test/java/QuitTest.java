/*
 * Choosing Quit game must end the MIDlet, which Emulator.ended sees as the current MIDlet no
 * longer being a Midlet.
 */
import org.junit.Test;

public class QuitTest {
   @Test
   public void quitGameEndsTheMidlet() throws Exception {
      Emulator.start(null);
      Emulator.toMenu();
      Emulator.select("Quit game");
      Emulator.waitFor("the end", Emulator::ended);
   }
}
