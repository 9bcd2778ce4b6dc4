/*
 * Drives the key picker opened from the main menu. Reserved keys and a key already picked must
 * show the "This key is already" error. The picked deal and exit keys must land in
 * Midlet.definedDealKeys and definedExitKeys and then work at the table. A tap must close the
 * picker and end every thread running DealCanvas.run.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class DefineKeysTest {
   /**
    * Presses the key on the picker, then reads DealCanvas's private static errorTitle by
    * reflection. Only the start of the title is compared, so the message may go on after it.
    */
   static void refused(int key) throws Exception {
      Emulator.key(key);
      assertEquals("This key is already", Emulator.get(DealCanvas.class, "errorTitle"));
   }

   @Test
   public void reservedKeysRefusedThenTheKeysDealAndLeaveTheTable() throws Exception {
      Emulator.start(null);
      Emulator.account("Erin", "Secret12");
      Emulator.toMenu();
      Emulator.select("Define keys");
      Emulator.waitFor("the key picker", () -> Emulator.current() instanceof DealCanvas);
      // '5' and '*' are refused before any key has been picked.
      refused('5');
      refused('*');
      // '8' becomes the deal key, so pressing '8' again must be refused as a duplicate, and '#'
      // must be refused as well.
      Emulator.key('8');
      refused('8');
      refused('#');
      // The second accepted key is taken as the exit key and closes the picker.
      Emulator.key('9');
      Emulator.waitForMenu();
      assertEquals('8', Midlet.definedDealKeys[0]);
      assertEquals('9', Midlet.definedExitKeys[0]);
      Emulator.select("Play");
      Emulator.login("erin", "Secret12");
      PlayTest.waitForTable();
      // As in PlayTest, '1' comes first at a fresh table; then the picked deal key must start a
      // hand (gameMode 1).
      Emulator.key('1');
      Emulator.key('8');
      Emulator.waitFor("the deal", () -> (Integer) Emulator.get(VideoPokerCanvas.class, "gameMode") == 1);
      PlayTest.waitForTable();
      Emulator.key('9');
      Emulator.waitForMenu();
      Emulator.select("Define keys");
      Emulator.waitFor("the key picker", () -> Emulator.current() instanceof DealCanvas);
      // A tap with no key pressed must also close the picker.
      Emulator.tap(10, 10);
      Emulator.waitForMenu();
      // Scans the stack traces of all live threads for a frame in DealCanvas.run. The wait passes
      // only once no thread has one, so a thread left running after the picker closes makes this
      // time out.
      Emulator.waitFor("the blink thread to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(trace ->
            Arrays.stream(trace).anyMatch(frame -> frame.getClassName().equals("DealCanvas") && frame.getMethodName().equals("run"))));
   }
}
