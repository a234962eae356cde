/*
 * With the server's socket side off, login must still succeed over BOSH (2) and set the own jid.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FallbackTest
{
  @Test
  public void fallsBackToBoshWhenTheSocketFails() throws Exception {
    ServerConnectionController controller = Run.start(false, "alice", "alice-secret", "1");
    Run.await("logged in as alice");
    assertEquals(2, controller.getTransportType());
    assertNotNull(DataStore.getOwnJid());
  }
}
