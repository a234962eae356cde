/*
 * Logs in over the socket and checks the bound jid, that the input stream is the inflater
 * installed when compression starts, and that DataStore reports digest enabled.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.zip.InflaterInputStream;
import org.junit.Test;

public class LoginTest
{
  @Test
  public void logsInOverTheCompressedSocket() throws Exception {
    ServerConnectionController controller = Run.start(true, "alice", "alice-secret", "1");
    Run.await("logged in as alice@chat.example/Messenger_MIDP");
    assertTrue(DataStore.getOwnJid().startsWith("alice@chat.example/Messenger_MIDP"));
    assertTrue(controller.getInputStream() instanceof InflaterInputStream);
    assertTrue(DataStore.isDigestEnabled());
  }
}
