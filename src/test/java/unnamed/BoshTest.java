/*
 * With the socket side running, the arguments 4 and 2 must still log in over BOSH (2), and a fed
 * chat message must be printed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoshTest
{
  @Test
  public void logsInOverBoshAndPollsMessagesIn() throws Exception {
    ServerConnectionController controller = Run.start(true, "bob", "bob-secret", "4", "2");
    Run.await("logged in as bob");
    assertEquals(2, controller.getTransportType());
    Run.feed("<message type='chat' from='alice@chat.example/x' to='bob@chat.example'><body>polled</body></message>");
    Run.await("alice@chat.example/x: polled");
  }
}
