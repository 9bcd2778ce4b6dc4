/*
 * Lowers Midlet.idleTimeoutMs to 2 seconds before the start, so the MIDlet must end on its own
 * within the 10-second wait.
 */
import org.junit.Test;

public class IdleQuitTest {
   @Test
   public void noActivityForTheIdleTimeoutEndsTheMidlet() throws Exception {
      Midlet.idleTimeoutMs = 2000L;
      Emulator.start(null);
      Emulator.toMenu();
      Emulator.waitFor("the end", 10000, Emulator::ended);
   }
}
