/*
 * Runs the MIDlet three times, each in a child JVM with the same temporary user.home and
 * MicroEmulator's file record store, against one GameServer in this JVM. Phase 1 sets the server
 * address, turns sound off, picks the deal and exit keys and plays. Phase 2 checks these were
 * kept, taps setup row 3 and opens a login form filled from storage. Phase 3 checks refreshCount
 * and fastMode and logs in without typing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Three starts, each in a JVM of its own, on MicroEmulator's file record store in one home. */
public class RestartTest {
   @Test
   public void settingsComeBackAtTheNextStart() throws Exception {
      // Emulator.account puts the account into Emulator.server, so the server is set before FRANK
      // is added.
      Emulator.server = new GameServer();
      int port = Emulator.server.start(0, "/phone1/process");
      Emulator.account("Frank", "Secret12");
      File home = Files.createTempDirectory("home").toFile();
      for (int phase = 1; phase <= 3; phase++) {
         // Each child runs this class's main with the phase and port; the shared user.home lets it
         // find the records the previous child wrote.
         Process start = new ProcessBuilder("java", "-Duser.home=" + home, "-Djava.awt.headless=true",
               "-cp", System.getProperty("java.class.path"), "RestartTest", "" + phase, "" + port).inheritIO().start();
         // A child exits with 0 only when its phase ran without throwing; main exits with 1
         // otherwise.
         assertEquals("start " + phase, 0, start.waitFor());
      }
   }

   public static void main(String[] args) {
      try {
         phase(Integer.parseInt(args[0]), "localhost:" + args[1]);
         System.exit(0);
      } catch (Throwable e) {
         e.printStackTrace();
         System.exit(1);
      }
   }

   static void phase(int phase, String host) throws Exception {
      Emulator.start("http://127.0.0.1:" + host.substring(host.indexOf(':') + 1) + "/phone1/process", "--rms", "file");
      String url = "http://" + host + "/phone1/process";
      if (phase == 1) {
         // '4' then '7' on the splash is expected to open the Server IP form.
         Emulator.key('4');
         Emulator.key('7');
         Emulator.waitForText("Server IP:");
         Emulator.type(0, host);
         Emulator.command("Confirm");
         Emulator.waitForMenu();
         Emulator.select("Sound off");
         Emulator.waitForText("Sound is OFF");
         Emulator.key('1');
         Emulator.waitForMenu();
         Emulator.select("Define keys");
         Emulator.waitFor("the key picker", () -> Emulator.current() instanceof DealCanvas);
         Emulator.key('8');
         Emulator.key('9');
         Emulator.waitForMenu();
         Emulator.select("Play");
         Emulator.login("frank", "Secret12");
         PlayTest.waitForTable();
         Emulator.key('1');
         Emulator.key('0');
      } else if (phase == 2) {
         assertEquals(url, Midlet.serverUrl);
         assertEquals('8', Midlet.definedDealKeys[0]);
         assertEquals('9', Midlet.definedExitKeys[0]);
         // Row 3 of the setup menu must set fastMode and give a menu with Deposit and Withdraw.
         // "Sound on" there shows that phase 1's sound-off setting was kept.
         Emulator.tapSetupRow(3);
         Emulator.waitForMenu();
         assertTrue(Midlet.fastMode);
         assertTrue(Emulator.describe(Emulator.current()).contains("[Game status] [Deposit] [Withdraw] [Info] [Help] [Sound on]"));
         Emulator.select("Play");
         // The login form must already hold FRANK and Secret12 from storage.
         Emulator.waitForText("Login: [] [UsernameFRANK] [PasswordSecret12]");
         Emulator.command("Exit");
      } else {
         // The third start expects Midlet.refreshCount to be 3.
         assertEquals(3, Midlet.refreshCount);
         assertTrue(Midlet.fastMode);
         assertEquals(url, Midlet.serverUrl);
         Emulator.key('9');
         Emulator.waitForMenu();
         Emulator.select("Play");
         Emulator.waitForText("Login:");
         Emulator.command("Login");
         PlayTest.waitForTable();
         Emulator.key('1');
         Emulator.key('0');
      }
      Emulator.waitForMenu();
   }
}
