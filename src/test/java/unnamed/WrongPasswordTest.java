package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WrongPasswordTest
{
  @Test
  public void loginFails() throws Exception {
    Run.start(true, "alice", "wrong", "1");
    assertNull(DataStore.getOwnJid());
  }
}
