/*
 * Checks the exact main menu items in order, ending with an item whose text is three spaces. It
 * then checks that Info and Help open text screens whose Exit command returns to the menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   @Test
   public void menuItemsThenInfoAndHelpWithBack() throws Exception {
      Emulator.start(null);
      Emulator.toMenu();
      assertTrue(Emulator.describe(Emulator.current()).endsWith(
            "JacksOrBetterGS: [Play] [Register] [Define keys] [Payouts] [Game status] [Info] [Help] [Sound off] [Quit game] [   ]"));
      Emulator.select("Info");
      Emulator.waitForText("The goal of the Jacks Or Better");
      assertTrue(Emulator.describe(Emulator.current()).contains("See more details"));
      Emulator.command("Exit");
      Emulator.waitForMenu();
      Emulator.select("Help");
      Emulator.waitForText("Cursor keys or 1, 2, 3, 4, 5 - select bet or card");
      Emulator.command("Exit");
      Emulator.waitForMenu();
   }
}
