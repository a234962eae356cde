/*
 * Runs with no server at all: login fails over both transports, nothing retries by itself, and the
 * transport choice follows the settings.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class NoServerTest
{
  static ServerConnectionController controller;

  @BeforeClass
  public static void start() throws Exception {
    controller = Run.start(null, "alice", "alice-secret", "1");
    Run.await("login failed");
  }

  @Test
  public void triesBothTransportsOnceThenStops() throws Exception {
    assertTrue(Run.seen.contains("connecting over BOSH"));
    Thread.sleep(1500);
    assertFalse(Run.out.toString().contains("connecting"));
    controller.setTransportType(2);
    controller.connect();
    // Starting from BOSH, a manual connect falls back to the socket and ends at type 1.
    assertTrue(Run.await("login failed").contains("connecting over the socket"));
    assertEquals(1, controller.getTransportType());
  }

  @Test
  public void choosesTheTransportFromTheSettings() {
    // Rows are network type, preference and expected choice: network 1 and 2 decide alone, network
    // 4 follows the preference.
    int[][] cases = {{1, 1, 1}, {2, 1, 2}, {4, 1, 1}, {4, 2, 2}};
    for (int[] c : cases) {
      DataStore.settings.networkType = c[0];
      DataStore.settings.transportPreference = c[1];
      controller.setTransportType(-1);
      assertEquals(c[2], controller.chooseTransportType());
    }
    controller.setTransportType(1);
    controller.applyTransport(true);
    controller.setTransportType(-1);
    // After applyTransport(true) on the socket, successive calls give 1 and then 2.
    assertEquals(1, controller.chooseTransportType());
    assertEquals(2, controller.chooseTransportType());
    DataStore.settings = null;
    assertEquals(-1, controller.chooseTransportType());
  }
}
