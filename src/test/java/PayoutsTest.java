/*
 * The payouts screen is a MainCanvas whose private verticalAlign and horizontalAlign fields follow
 * the scroll. It opens at vertical 2; UP moves it to 1 and LEFT sets horizontal to 1. Taps near
 * the bottom edge and the right edge set each back to 2, and any other key, such as '1', returns
 * to the menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PayoutsTest {
   @Test
   public void arrowsAndTapsScrollTheLargerImageAndAnotherKeyReturns() throws Exception {
      Emulator.start(null);
      Emulator.toMenu();
      Emulator.select("Payouts");
      Emulator.waitFor("the payouts", () -> Emulator.current() instanceof MainCanvas);
      MainCanvas payouts = (MainCanvas) Emulator.current();
      assertEquals(2, Emulator.get(payouts, "verticalAlign"));
      // keyPressed takes key codes, so the game action is first turned into this canvas's key
      // code.
      Emulator.key(payouts.getKeyCode(Canvas.UP));
      assertEquals(1, Emulator.get(payouts, "verticalAlign"));
      Emulator.key(payouts.getKeyCode(Canvas.LEFT));
      assertEquals(1, Emulator.get(payouts, "horizontalAlign"));
      Emulator.tap(payouts.getWidth() / 2, payouts.getHeight() - 5);
      assertEquals(2, Emulator.get(payouts, "verticalAlign"));
      Emulator.tap(payouts.getWidth() - 5, payouts.getHeight() / 2);
      assertEquals(2, Emulator.get(payouts, "horizontalAlign"));
      Emulator.key('1');
      Emulator.waitForMenu();
   }
}
