/*
 * Opening and closing a ServerSocket yields a port that nothing listens on. The login request is
 * then refused at connect, and the client must show "Game server error".
 */
import java.net.ServerSocket;

import org.junit.Test;

public class RequestErrorTest {
   @Test
   public void aServerThatRefusesEndsInGameServerError() throws Exception {
      ServerSocket closed = new ServerSocket(0);
      closed.close();
      Emulator.start("http://127.0.0.1:" + closed.getLocalPort() + "/phone1/process");
      Emulator.toMenu();
      Emulator.select("Play");
      Emulator.login("alice", "Secret12");
      Emulator.waitForText("Game server error");
   }
}
