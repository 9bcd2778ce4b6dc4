/*
 * The ServerSocket stays open but nothing ever accepts or answers on it, so the login gets no
 * reply and the client must show "Connection timeout". The 75-second wait is longer than the
 * default 30 seconds, and try-with-resources closes the socket afterwards.
 */
import java.net.ServerSocket;

import org.junit.Test;

public class TimeoutTest {
   @Test
   public void aServerThatNeverAnswersEndsInConnectionTimeout() throws Exception {
      try (ServerSocket silent = new ServerSocket(0)) {
         Emulator.start("http://127.0.0.1:" + silent.getLocalPort() + "/phone1/process");
         Emulator.toMenu();
         Emulator.select("Play");
         Emulator.login("alice", "Secret12");
         Emulator.waitFor("the timeout", 75000, () -> Emulator.describe(Emulator.current()).contains("Connection timeout"));
      }
   }
}
