/*
 * Walks the Register form through each client-side refusal in turn. It then tries a name the
 * server already holds, then a success that stores the mail on the server and the name and
 * password in Midlet. Finally the Register item must refuse a second registration.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RegisterTest {
   /**
    * Index 1 of the form is left untouched; name, mail, phone, password and retype go to indexes
    * 0, 2, 3, 4 and 5.
    */
   static void fill(String name, String mail, String phone, String password, String retype) {
      Emulator.waitForText("Register: [Username");
      Emulator.type(0, name);
      Emulator.type(2, mail);
      Emulator.type(3, phone);
      Emulator.type(4, password);
      Emulator.type(5, retype);
   }

   /**
    * After Register and its message, '1' dismisses the message so the form is back for the next
    * fill's wait.
    */
   static void refused(String message) throws Exception {
      Emulator.command("Register");
      Emulator.waitForText(message);
      Emulator.key('1');
   }

   @Test
   public void checksThenATakenNameThenSuccessThenAlreadyRegistered() throws Exception {
      Emulator.start(null);
      Emulator.account("Bob", "Secret12");
      Emulator.toMenu();
      Emulator.select("Register");
      // Each fill changes one field from the valid set, so each message tests one check: a
      // 2-letter name, the mail, letters in the phone (the message quotes the first bad
      // character), a differing retype, and no upper case in the password.
      fill("al", "al@example.org", "4915112345678", "Secret12", "Secret12");
      refused("Username must have at least 3 letters.");
      fill("alice", "alice@example", "4915112345678", "Secret12", "Secret12");
      refused("E-mail address is not correct.");
      fill("alice", "alice@example.org", "49151abc", "Secret12", "Secret12");
      refused("Mobile number (country code first): Invalid characters are used! : \"a\"");
      fill("alice", "alice@example.org", "4915112345678", "Secret12", "Secret13");
      refused("Password and retype password are not the same.");
      fill("alice", "alice@example.org", "4915112345678", "secret12", "secret12");
      refused("Psw must contain at least one upper and lower case.");
      fill("bob", "bob@example.org", "4915112345678", "Secret12", "Secret12");
      // The server holds BOB and compares names upper-cased, so "bob" is refused there.
      refused("This username is already taken");
      fill("alice", "alice@example.org", "4915112345678", "Secret12", "Secret12");
      Emulator.command("Register");
      Emulator.waitForText("Registration was completed successfully.");
      assertEquals("alice@example.org", Emulator.server.accounts.get("ALICE").mail);
      // Midlet keeps the name as typed, while the server stores it as ALICE.
      assertEquals("alice", Midlet.username);
      assertEquals("Secret12", Midlet.password);
      Emulator.key('1');
      Emulator.waitForMenu();
      Emulator.select("Register");
      Emulator.waitForText("You are already registered!");
   }
}
