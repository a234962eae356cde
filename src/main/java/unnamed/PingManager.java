/*
 * Pings the server every interval while the owner is connected. On the socket, a round in which
 * no byte came in since the last ping is a ping timeout.
 */
package unnamed;

public class PingManager
{
  /** Milliseconds between pings; tests shorten it before the controller is made. */
  static long interval = 60000;
  private ServerConnectionController owner;
  private boolean running = true;
  private int lastBytesIn = -1;

  PingManager(ServerConnectionController owner) {
    this.owner = owner;
    Thread timer = new Thread(() -> {
      while (true) {
        try {
          Thread.sleep(interval);
        } catch (InterruptedException e) {
          return;
        }
        if (this.running && this.owner.isConnected())
          ping();
      }
    });
    timer.setDaemon(true);
    timer.start();
  }

  private void ping() {
    if (this.owner.getTransportType() == 1) {
      int bytesIn = this.owner.getStreamStatistics()[2];
      if (bytesIn == this.lastBytesIn) {
        this.owner.onPingTimeout();
        return;
      }
      this.lastBytesIn = bytesIn;
    }
    ClientController.send(new IqPacket().set("type", "get").set("id", "ping").set("to", this.owner.getDomain())
        .add(new Packet("ping").set("xmlns", "urn:xmpp:ping")));
  }

  public void stop() {
    this.running = false;
  }

  public void start() {
    this.running = true;
  }

  public void reset() {
    this.lastBytesIn = -1;
  }
}
