/*
 * A wrong password on the Game status login must show the refusal, and '1' must bring back the
 * login form. The right password must then show the account's figures as the server sent them.
 */
import org.junit.Test;

public class GameStatusTest {
   @Test
   public void aRefusalReturnsToTheLoginFormThenTheServersFigures() throws Exception {
      Emulator.start(null);
      GameServer.Account carol = Emulator.account("Carol", "Secret12");
      // Amounts are in cents: credit 1205 shows as Balance 12.05, score 2700 as 27.00, best 1500
      // as 15.00.
      carol.credit = 1205;
      carol.score = 2700;
      carol.best = 1500;
      Emulator.toMenu();
      Emulator.select("Game status");
      Emulator.login("carol", "Wrong12");
      Emulator.waitForText("Unknown name or wrong password");
      Emulator.key('1');
      Emulator.login("carol", "Secret12");
      Emulator.waitForText("Game status: [CAROL\nGame status CAROL:\nTournament play:\nYour score: 27.00\nBest score: 15.00\n"
            + "You are 1t61\nREAL PLAY \nJACKPOT: 10000.00\nBalance: 12.05]");
   }
}
