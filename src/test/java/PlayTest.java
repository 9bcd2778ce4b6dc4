/*
 * Plays at the VideoPokerCanvas table as Alice against the in-process GameServer. The tests share
 * one MIDlet and one account set up in @BeforeClass, so NAME_ASCENDING order matters: login
 * checks, a deal and draw, a win, then the no-coins help. Table state is read from
 * VideoPokerCanvas's private static fields. waitForTable is also used by DefineKeysTest and
 * RestartTest.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
   /**
    * Reads a private static field of VideoPokerCanvas by name.
    */
   static Object field(String name) {
      return Emulator.get(VideoPokerCanvas.class, name);
   }

   static GameServer.Account alice;

   @BeforeClass
   public static void start() throws Exception {
      Emulator.start(null);
      alice = Emulator.account("Alice", "Secret12");
      Emulator.toMenu();
   }

   static void login(String name, String password) throws Exception {
      Emulator.select("Play");
      Emulator.login(name, password);
   }

   /** Waits for the table to take keys again. */
   static void waitForTable() {
      // The table counts as ready only when the current screen is the table and inputBusy,
      // actionPending, dealing and flashing are all false. Callers wait for this after each key
      // that starts work, so the next key meets an idle canvas.
      Emulator.waitFor("the table", () -> Emulator.current() instanceof VideoPokerCanvas && !VideoPokerCanvas.inputBusy
            && !VideoPokerCanvas.actionPending && !VideoPokerCanvas.dealing && !VideoPokerCanvas.flashing);
   }

   @Test
   public void a_loginFormRefusesBlankAndInvalidInputAndAWrongPassword() throws Exception {
      // The client checks run in turn: a blank name, a blank password, then a space in the name.
      // Only the wrong password reaches the server.
      login("", "x");
      Emulator.waitForText("Username cannot be blank!");
      Emulator.key('1');
      Emulator.login("alice", "");
      Emulator.waitForText("Password cannot be blank!");
      Emulator.key('1');
      Emulator.login("al ice", "Secret12");
      Emulator.waitForText("Invalid characters are used!");
      Emulator.key('1');
      Emulator.login("alice", "Wrong99");
      Emulator.waitForText("Unknown name or wrong password");
      assertTrue(Emulator.describe(Emulator.current()).contains("Login incorrect"));
      Emulator.key('1');
      Emulator.waitForText("Login:");
      Emulator.command("Exit");
      Emulator.waitForMenu();
   }

   @Test
   public void b_dealDrawAndPayTheServersCredit() throws Exception {
      // Seeding the server's Random makes the shuffle in GameServer.play repeatable, so the card
      // comparisons below come out the same on each run.
      Emulator.server.random.setSeed(5);
      login("alice", "Secret12");
      waitForTable();
      assertTrue((Boolean) field("tutorialVisible"));
      // At a fresh table the tutorial is shown and '1' is pressed first. The starting credit is
      // 5000 and the bet equals the server's stored bet.
      Emulator.key('1');
      assertEquals(5000, field("credit"));
      assertEquals(alice.bet, field("betAmount"));
      // '2' sets the bet to 100, and RIGHT then moves it to 300.
      Emulator.key('2');
      waitForTable();
      assertEquals(100, field("betAmount"));
      Canvas table = (Canvas) Emulator.current();
      Emulator.key(table.getKeyCode(Canvas.RIGHT));
      waitForTable();
      assertEquals(300, field("betAmount"));
      // '6' deals: gameMode becomes 1 and the 300 bet is taken, 5000 - 300 = 4700.
      Emulator.key('6');
      waitForTable();
      assertEquals(1, field("gameMode"));
      assertEquals(4700, field("credit"));
      // The clone keeps the dealt cards even if the draw writes into the same array.
      int[] dealt = ((int[]) field("cardValues")).clone();
      Emulator.key('1');
      waitForTable();
      // Card 0 gets flag 1, and after the draw card 0 is the one that changed while card 1 stayed,
      // so flag 1 marks a card to replace.
      assertEquals(1, ((int[]) field("holdFlags"))[0]);
      Emulator.key('6');
      Emulator.waitFor("the draw", () -> (Integer) field("gameMode") == 0);
      int[] drawn = (int[]) field("cardValues");
      assertTrue(dealt[0] != drawn[0] && dealt[1] == drawn[1]);
      // After the draw the shown credit must equal the server's figure, including any payout.
      assertEquals(alice.credit, field("credit"));
      waitForTable();
      Emulator.key('0');
      Emulator.waitForMenu();
   }

   @Test
   public void c_aWinFlashesWithItsPayoutText() throws Exception {
      // With seed 1 and a bet of 300, the dealt hand is drawn with no card flagged. winMultiplier
      // 6 matches GameServer.score's full house, which PAYS rates 9 per coin: 300 × 9 = 2700.
      Emulator.server.random.setSeed(1);
      login("alice", "Secret12");
      waitForTable();
      Emulator.key('1');
      Emulator.key('3');
      waitForTable();
      Emulator.key('6');
      waitForTable();
      int credit = alice.credit;
      Emulator.key('6');
      Emulator.waitFor("the win", () -> VideoPokerCanvas.flashing);
      assertEquals(6, field("winMultiplier"));
      assertEquals(credit + 2700, field("credit"));
      java.lang.reflect.Method text = VideoPokerCanvas.class.getDeclaredMethod("formatPayoutText");
      text.setAccessible(true);
      // formatPayoutText is private and static, so it is called by reflection; the 2700 cents show
      // as 27.
      assertEquals("Congratulations, you have won 27", text.invoke(null));
      waitForTable();
      Emulator.key('0');
      Emulator.waitForMenu();
   }

   @Test
   public void d_helpWithoutCoinsKeysOverlayPayoutsAndKeepAlive() throws Exception {
      // Zeroing the server account means the login brings no credit, so the bet key must show "No
      // more coins today!".
      alice.credit = 0;
      login("alice", "Secret12");
      waitForTable();
      Emulator.key('1');
      Emulator.key('3');
      Emulator.waitFor("the help text", () -> VideoPokerCanvas.showHelp);
      assertEquals("No more coins today!", field("helpText"));
      waitForTable();
      // '#' brings the tutorial back; after '1', '*' opens the payouts overlay and '1' closes it
      // again.
      Emulator.key('#');
      waitForTable();
      assertTrue((Boolean) field("tutorialVisible"));
      Emulator.key('1');
      Emulator.key('*');
      waitForTable();
      assertTrue(VideoPokerCanvas.payoutsMode);
      Emulator.key('1');
      waitForTable();
      assertTrue(!VideoPokerCanvas.payoutsMode);
      // Waits up to 20 seconds for the server's keepAlives count, which grows on each opcode 0
      // request, to rise while the table stays idle.
      int polls = Emulator.server.keepAlives;
      Emulator.waitFor("a keep-alive poll", 20000, () -> Emulator.server.keepAlives > polls);
      Emulator.key('0');
      Emulator.waitForMenu();
   }
}
