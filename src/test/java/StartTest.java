/*
 * Checks that the splash paints its white PRESS ANY KEY line and starts its music, and that a key
 * then leads to a main menu with Play.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
   /** Whether the canvas, painted now, shows white text in its lowest quarter. */
   static boolean showsLinkLine(MainCanvas canvas) {
      Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
      canvas.paint(image.getGraphics());
      int[] pixels = new int[canvas.getWidth() * canvas.getHeight() / 4];
      image.getRGB(pixels, 0, canvas.getWidth(), 0, canvas.getHeight() * 3 / 4, canvas.getWidth(), canvas.getHeight() / 4);
      for (int pixel : pixels) {
         if ((pixel & 0xffffff) == 0xffffff) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void splashThenAKeyLeadsToTheMainMenu() throws Exception {
      Emulator.start(null);
      MainCanvas splash = (MainCanvas) Emulator.current();
      Emulator.waitFor("the PRESS ANY KEY line", () -> showsLinkLine(splash));
      // The splash music counts as started once MidiPlayerThread's static player is non-null.
      Emulator.waitFor("the splash music", () -> Emulator.get(MidiPlayerThread.class, "player") != null);
      Emulator.key('9');
      Emulator.waitForMenu();
      assertTrue(Emulator.describe(Emulator.current()).contains("[Play]"));
   }
}
