/*
 * Acknowledges the packets received on the socket (XEP-0198) once the session is up.
 */
package unnamed;

public class AckManager
{
  private ServerConnectionController owner;
  private int acked;
  private boolean stopped;

  AckManager(ServerConnectionController owner) {
    this.owner = owner;
  }

  public void sendPending() {
    int[] statistics = this.owner.getStreamStatistics();
    if (!this.stopped && ClientController.sessionActive && (this.owner.getTransportType() == 1) && (statistics != null) && (statistics[0] > this.acked)) {
      this.acked = statistics[0];
      ClientController.send(new Packet("a").set("xmlns", "urn:xmpp:sm:3").set("h", String.valueOf(this.acked)));
    }
  }

  public void stop() {
    this.stopped = true;
  }

  /** Forgets the count and lets acks go again, for the next stream. */
  public void reset() {
    this.acked = 0;
    this.stopped = false;
  }
}
