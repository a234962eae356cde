/*
 * Logs in once the stream is set up: SASL auth (DIGEST-MD5 when offered, else PLAIN), then
 * resource binding. It is the controller's listener and its handler for stream and iq packets.
 */
package unnamed;

import java.util.Base64;

public class LoginSession
  implements ConnectionListener, PacketHandler
{
  /**
   * resetConnection moves a DUE step to SENT, a success packet sets BIND_DUE, a bind result sets
   * ONLINE, and a failure or disconnect returns to AUTH_DUE.
   */
  private static final int AUTH_DUE = 0, AUTH_SENT = 1, BIND_DUE = 2, BIND_SENT = 3, ONLINE = 4;
  private ServerConnectionController controller;
  private int step = AUTH_DUE;

  void start(ServerConnectionController controller) {
    this.controller = controller;
    controller.setListener(this);
    controller.setPresenceHandler(this);
    controller.setTransportType(controller.chooseTransportType());
    controller.openConnection();
  }

  public void resetConnection() {
    this.controller.resetConnection();
    // Each stream reset sends at most one request: auth on the first stream and bind after the
    // restart that follows success; in the other steps it only resets the controller.
    if (this.step == AUTH_DUE) {
      this.step = AUTH_SENT;
      Packet auth = new Packet("auth").set("xmlns", ClientController.SASL);
      if (DataStore.isDigestEnabled())
        auth.set("mechanism", "DIGEST-MD5");
      else
        auth.set("mechanism", "PLAIN").setText(Base64.getEncoder().encodeToString(
            ("\0" + DataStore.getUserName() + "\0" + DataStore.password).getBytes(ClientController.UTF8)));
      ClientController.send(auth);
    } else if (this.step == BIND_DUE) {
      this.step = BIND_SENT;
      ClientController.send(new IqPacket().set("type", "set").set("id", "bind").add(new Packet("bind")
          .set("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").add(new Packet("resource").setText(ServerConnectionController.clientId))));
    }
  }

  public void disconnect(boolean silent) {
    // Resetting the step first means the next stream starts with auth again, whoever requested the
    // disconnect.
    this.step = AUTH_DUE;
    this.controller.disconnect(silent);
  }

  public void handlePacket(Packet packet) {
    if (packet.name.equals("success")) {
      this.step = BIND_DUE;
    } else if (packet.name.equals("failure")) {
      this.step = AUTH_DUE;
      this.controller.disconnect(true);
      this.controller.onLoginFailed();
    }
  }

  public void handleIq(IqPacket iq, int iqType) {
    String jid = iq.getText("jid");
    // Online requires a bind in flight, a result type (3) and a jid in the reply; any other result
    // is ignored.
    if ((this.step == BIND_SENT) && (iqType == 3) && (jid != null)) {
      this.step = ONLINE;
      DataStore.ownJid = jid;
      DataStore.publishStatus(ClientController.getStatus(), null);
      ClientController.sessionActive = true;
      // The queue is flushed only after presence is published and sessionActive is set, so queued
      // packets follow the initial presence.
      this.controller.flushQueue();
      ClientController.show("logged in as " + jid);
    } else if (iqType == 4) {
      ClientController.show("error from " + iq.getFrom() + ": " + iq);
    }
  }
}
