import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's Headless host and drives its screens as a user would. */
public final class Emulator {
   /**
    * Static, so each start replaces them, and all tests in one JVM share them.
    */
   public static GameServer server;
   public static Midlet midlet;

   /** Starts the stand-in (unless url is given) and the MIDlet on a JAD that points at it. */
   public static void start(String url, String... hostArgs) throws Exception {
      // With no url, an in-process GameServer is started on a free port, and the JAD points at it.
      if (url == null) {
         server = new GameServer();
         url = "http://127.0.0.1:" + server.start(0, "/phone1/process") + "/phone1/process";
      }
      File jad = File.createTempFile("JacksOrBetter", ".jad");
      jad.deleteOnExit();
      FileWriter out = new FileWriter(jad);
      out.write("MIDlet-1: JacksOrBetter, /ico/icon_menu.png, Midlet\nMIDlet-Name: JacksOrBetter\n"
            + "MIDlet-Vendor: PokerGames\nMIDlet-Version: 1.0.0\nurl: " + url + "\nversion: 1.0.0\nlanguage: en\n");
      out.close();
      // The system class loader makes Midlet and the canvases the same classes whose statics the
      // tests read.
      String[] args = {"--appclassloader", "system", "--propertiesjad", jad.getPath()};
      // hostArgs go between the fixed options and the MIDlet class name, which must stay last
      // (RestartTest passes "--rms", "file").
      String[] all = new String[args.length + hostArgs.length + 1];
      System.arraycopy(args, 0, all, 0, args.length);
      System.arraycopy(hostArgs, 0, all, args.length, hostArgs.length);
      all[all.length - 1] = "Midlet";
      Headless.main(all);
      waitFor("the splash", () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet && current() instanceof MainCanvas);
      midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
   }

   /** An account the stand-in already holds. */
   public static GameServer.Account account(String name, String password) {
      GameServer.Account account = new GameServer.Account();
      // Stored upper-cased. Tests log in lower-case ("dave" for "Dave").
      account.name = name.toUpperCase();
      account.password = password;
      // Needs server to be set. After start with a given url, server is whatever an earlier call
      // left, possibly null.
      server.accounts.put(account.name, account);
      return account;
   }

   /** Reads a static field that the class keeps to itself. */
   public static Object get(Class<?> type, String name) {
      try {
         // Only a static field declared by type itself is found, not an inherited one. A missing
         // name is rethrown unchecked.
         Field field = type.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** Reads an instance field that the object keeps to itself. */
   public static Object get(Object object, String name) {
      try {
         // Looks only at the runtime class, so a field declared in a superclass is not found.
         Field field = object.getClass().getDeclaredField(name);
         field.setAccessible(true);
         return field.get(object);
      } catch (ReflectiveOperationException e) {
         throw new RuntimeException(e);
      }
   }

   /** Passes the splash for the main menu. */
   public static void toMenu() throws Exception {
      // Any key leaves the splash.
      key('9');
      waitForMenu();
   }

   public static void waitForMenu() {
      // Any List counts as the main menu.
      waitFor("the main menu", () -> current() instanceof List);
   }

   /** Taps the splash's PRESS ANY KEY line, then row 0 to 3 of the setup menu it opens. */
   public static void tapSetupRow(int row) throws Exception {
      MainCanvas splash = (MainCanvas) current();
      waitFor("the PRESS ANY KEY line", () -> StartTest.showsLinkLine(splash));
      // One pixel inside the line's origin.
      tap((Integer) get(splash, "linkX") + 1, (Integer) get(splash, "linkY") + 1);
      int rowHeight = (Integer) get(splash, "menuRowHeight");
      // Rows are rowHeight + 1 apart. For example, with rowHeight 20 and menuY 100, row 3 is
      // tapped at y = 100 + 3 * 21 + 3 = 166.
      tap((Integer) get(splash, "menuX") + 2, (Integer) get(splash, "menuY") + row * (rowHeight + 1) + 3);
   }

   /** Fills the current login form and logs in. */
   public static void login(String name, String password) throws Exception {
      waitForText("Login:");
      // Item 0 of the login form is not a field to fill, so name and password are items 1 and 2.
      type(1, name);
      type(2, password);
      command("Login");
   }

   public static boolean ended() {
      // Also true when the bridge holds no MIDlet at all.
      return !(MIDletBridge.getCurrentMIDlet() instanceof Midlet);
   }

   public static Displayable current() {
      // Gives null until the MIDlet has set Midlet.display.
      return Midlet.display == null ? null : Midlet.display.getCurrent();
   }

   public static void waitFor(String what, BooleanSupplier condition) {
      waitFor(what, 30000, condition);
   }

   /**
    * Polls every 50 ms. On timeout the error names what was awaited and the screen then showing.
    */
   public static void waitFor(String what, long millis, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + millis;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current()));
         }
         sleep(50);
      }
   }

   public static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }

   /** Presses a key on the current canvas, through its own keyPressed. */
   public static void key(int keyCode) throws Exception {
      Displayable canvas = current();
      // Runs on the test thread, not the emulator's event queue. getMethod finds only public
      // methods, so the current screen must declare keyPressed public.
      canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
   }

   public static void tap(int x, int y) throws Exception {
      Displayable canvas = current();
      canvas.getClass().getMethod("pointerPressed", int.class, int.class).invoke(canvas, x, y);
   }

   /** The user waits for the screen before acting: the MIDlet drops commands right after a change. */
   private static void settle() {
      // Blocks until 600 ms have passed since Midlet.lastCommandTime, on either side of it. For
      // example, a command at t=1000 makes a call at t=1200 wait until about t=1600.
      while (Math.abs(System.currentTimeMillis() - Midlet.lastCommandTime) < 600L) {
         sleep(50);
      }
   }

   /** Gives the command with this label on the current screen to the MIDlet's commandAction. */
   public static void command(String label) throws Exception {
      Displayable screen = current();
      // getCommands is not public, so it is read by reflection from the emulator's Displayable.
      Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
      getCommands.setAccessible(true);
      for (Object command : (Vector<?>) getCommands.invoke(screen)) {
         if (((Command) command).getLabel().equals(label)) {
            settle();
            midlet.commandAction((Command) command, screen);
            return;
         }
      }
      throw new AssertionError("no command " + label + " on " + describe(screen));
   }

   /** Selects the item with this text in the current List. */
   public static void select(String item) {
      List list = (List) current();
      for (int i = 0; i < list.size(); i++) {
         if (list.getString(i).equals(item)) {
            // Selects the row, then sends SELECT_COMMAND, as a user picking an item of an implicit
            // List does.
            list.setSelectedIndex(i, true);
            settle();
            midlet.commandAction(List.SELECT_COMMAND, list);
            return;
         }
      }
      throw new AssertionError("no item " + item + " in " + describe(list));
   }

   public static void type(int index, String text) {
      ((TextField) ((Form) current()).get(index)).setString(text);
   }

   public static String describe(Displayable screen) {
      if (screen == null) {
         return "nothing";
      }
      // Format is "Class title: [..] [..]". A Form item is its label directly followed by its
      // text, as in "[Amount in cents: 9999]", and tests match these strings exactly.
      StringBuilder out = new StringBuilder(screen.getClass().getSimpleName() + " " + screen.getTitle() + ":");
      if (screen instanceof List) {
         for (int i = 0; i < ((List) screen).size(); i++) {
            out.append(" [").append(((List) screen).getString(i)).append(']');
         }
      } else if (screen instanceof Form) {
         for (int i = 0; i < ((Form) screen).size(); i++) {
            Item item = ((Form) screen).get(i);
            out.append(" [").append(item.getLabel() == null ? "" : item.getLabel());
            out.append(item instanceof StringItem ? ((StringItem) item).getText() : item instanceof TextField ? ((TextField) item).getString() : "");
            out.append(']');
         }
      } else {
         // For other screens, only fields named title and body declared on the class itself are
         // shown; missing ones are skipped.
         for (String name : new String[] {"title", "body"}) {
            try {
               Field field = screen.getClass().getDeclaredField(name);
               field.setAccessible(true);
               out.append(" [").append(field.get(screen)).append(']');
            } catch (ReflectiveOperationException e) {
               // a canvas without a text
            }
         }
      }
      return out.toString();
   }

   /** Waits for the current screen to show this text. */
   public static void waitForText(String text) {
      // A substring match on the whole description, title included.
      waitFor(text, () -> describe(current()).contains(text));
   }
}
