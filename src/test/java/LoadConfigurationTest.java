/*
 * Typing 's' then 't' on the splash is expected to load the configuration and end in "Game server
 * error".
 */
import org.junit.Test;

public class LoadConfigurationTest {
   @Test
   public void theHiddenCodeLoadsTheConfigurationAndEndsInTheServerError() throws Exception {
      Emulator.start(null);
      Emulator.key('s');
      Emulator.key('t');
      Emulator.waitForText("Game server error");
   }
}
