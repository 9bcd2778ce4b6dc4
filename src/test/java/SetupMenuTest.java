import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SetupMenuTest {
   @Test
   public void serverIpRowRefusesASlashAndSetsTheServerUrl() throws Exception {
      Emulator.start(null);
      MainCanvas splash = (MainCanvas) Emulator.current();
      Emulator.waitFor("the PRESS ANY KEY line", () -> StartTest.showsLinkLine(splash));
      Emulator.tap((Integer) Emulator.get(splash, "linkX") + 1, (Integer) Emulator.get(splash, "linkY") + 1);
      int x = (Integer) Emulator.get(splash, "menuX") + 2;
      int rowHeight = (Integer) Emulator.get(splash, "menuRowHeight");
      Emulator.tap(x, (Integer) Emulator.get(splash, "menuY") + rowHeight + 3);
      Emulator.waitForText("Server IP:");
      Emulator.type(0, "games/phone1");
      Emulator.command("Confirm");
      Emulator.waitForText("Invalid characters are used! : \"/\"");
      Emulator.key('1');
      Emulator.waitForText("Server IP:");
      Emulator.type(0, "localhost:8123");
      Emulator.command("Confirm");
      Emulator.waitForMenu();
      assertEquals("http://localhost:8123/phone1/process", Midlet.serverUrl);
   }
}
