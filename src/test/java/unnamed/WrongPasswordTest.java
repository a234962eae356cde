/*
 * A wrong password must fail the login and leave no own jid.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WrongPasswordTest
{
  @Test
  public void loginFails() throws Exception {
    Run.start(true, "alice", "wrong", "1");
    Run.await("connection failed: login failed");
    assertNull(DataStore.getOwnJid());
  }
}
