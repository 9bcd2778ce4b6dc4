import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupMenuTest {
   @Test
   public void serverIpRowRefusesASlashAndSetsTheServerUrl() throws Exception {
      Emulator.start(null);
      // Setup row 1 opens the Server IP form.
      Emulator.tapSetupRow(1);
      Emulator.waitForText("Server IP:");
      Emulator.type(0, "games/phone1");
      Emulator.command("Confirm");
      // A '/' is refused, and '1' returns to the form.
      Emulator.waitForText("Invalid characters are used! : \"/\"");
      Emulator.key('1');
      Emulator.waitForText("Server IP:");
      Emulator.type(0, "localhost:8123");
      Emulator.command("Confirm");
      Emulator.waitForMenu();
      assertEquals("http://localhost:8123/phone1/process", Midlet.serverUrl);
   }
}
