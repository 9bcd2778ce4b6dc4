/*
 * Logs in once for the class, then runs the Withdraw and Deposit forms against the in-process
 * GameServer. NAME_ASCENDING order matters: the withdraw test (a_) leaves the balance at 30.00,
 * and the deposit test (b_) starts from it. Each form is opened through its item's login form and
 * a pick from the list of ways. It is then filled in its TextFields and confirmed, and the result
 * is checked against the server's Account.credit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DepositWithdrawTest {
   /**
    * The server's own account object, so the tests can read credit directly instead of going
    * through the screens.
    */
   static GameServer.Account dave;

   @BeforeClass
   public static void loggedIn() throws Exception {
      Emulator.start(null);
      dave = Emulator.account("Dave", "Secret12");
      Emulator.toMenu();
      // Before any login the main menu has no Deposit item. After the Game status login and Exit,
      // the menu must show Deposit and Withdraw.
      assertTrue(!Emulator.describe(Emulator.current()).contains("[Deposit]"));
      Emulator.select("Game status");
      Emulator.login("dave", "Secret12");
      // 50.00 is the server's starting credit of 5000 cents.
      Emulator.waitForText("Balance: 50.00");
      Emulator.command("Exit");
      Emulator.waitForText("[Deposit] [Withdraw]");
   }

   /**
    * Login is pressed without typing anything, so the form must already hold the name and password
    * from the login in loggedIn. The wait for "Amount" tells the deposit or withdraw Form apart
    * from the login Form.
    */
   static void openForm(String item, String way) throws Exception {
      Emulator.select(item);
      Emulator.waitForText("Login:");
      Emulator.command("Login");
      Emulator.waitForText("[" + way + "]");
      Emulator.select(way);
      Emulator.waitFor("the form", () -> Emulator.current() instanceof Form && Emulator.describe(Emulator.current()).contains("Amount"));
   }

   /**
    * Types the amount into every TextField on the form. Each form has only the "Amount in cents"
    * field, so the amount lands there.
    */
   static void answer(String amount, String message) throws Exception {
      Form form = (Form) Emulator.current();
      for (int i = 0; i < form.size(); i++) {
         if (form.get(i) instanceof TextField) {
            Emulator.type(i, amount);
         }
      }
      Emulator.command("Confirm");
      Emulator.waitForText(message);
   }

   @Test
   public void a_withdrawChecksRefreshesConfirmsAndTakesTheBalance() throws Exception {
      openForm("Withdraw", "Voucher");
      // The Withdraw form lists the balance first, then the amount field, then the Operator item,
      // which shows no text.
      assertTrue(Emulator.describe(Emulator.current()).contains("Withdraw: [Balance: 50.00\n] [Amount in cents: ] [Operator: \n]"));
      assertNotNull(Midlet.logoImage);
      // An empty amount is refused on the client side. '1' dismisses the message and brings the
      // form back, which the next wait checks.
      answer("", "Amount in cents: must be filled!");
      Emulator.key('1');
      Emulator.waitFor("the form", () -> Emulator.current() instanceof Form);
      // "5" is a single character, below the minimum of 2 that the message names.
      answer("5", "Amount in cents: must have at least 2 letters!");
      Emulator.key('1');
      Emulator.waitFor("the form", () -> Emulator.current() instanceof Form);
      // 9999 cents is more than the 5000 cents of credit, so the server answers that the amount is
      // not allowed.
      answer("9999", "The amount 99.99 is not allowed");
      Emulator.key('1');
      // After the refusal the refreshed form must still hold the 9999 typed before.
      Emulator.waitFor("the refreshed form", () -> Emulator.describe(Emulator.current()).contains("[Amount in cents: 9999]"));
      answer("2000", "Withdraw 20.00? Press a key to confirm.");
      Emulator.key('1');
      // The confirm key makes the server take the pending 2000 cents: 5000 - 2000 = 3000 cents,
      // shown as 30.00.
      Emulator.waitForText("Done: 20.00. Balance 30.00");
      assertEquals(3000, dave.credit);
      Emulator.key('1');
      Emulator.waitForMenu();
   }

   @Test
   public void b_depositEndsUnpaidUnlessBillingPays() throws Exception {
      // In the Deposit form the Operator image comes first and the balance and amount follow.
      openForm("Deposit", "Bank transfer");
      assertTrue(Emulator.describe(Emulator.current()).contains("Deposit: [Operator: \n] [] [\n] [Balance: 30.00\n] [Amount in cents: ]"));
      answer("1500", "Deposit 15.00? Press a key to confirm.");
      Emulator.key('1');
      // With billing unpaid, the server reports the deposit as not paid and leaves the balance at
      // 30.00.
      Emulator.waitForText("was not paid. Balance 30.00");
      assertEquals(3000, dave.credit);
      Emulator.key('1');
      Emulator.waitForMenu();
      // setBillingPaid sets a static flag that this test never resets.
      GameServer.setBillingPaid(true);
      openForm("Deposit", "Bank transfer");
      answer("1500", "Deposit 15.00? Press a key to confirm.");
      Emulator.key('1');
      // 3000 + 1500 = 4500 cents once billing pays.
      Emulator.waitForText("Done: 15.00. Balance 45.00");
      assertEquals(4500, dave.credit);
   }
}
