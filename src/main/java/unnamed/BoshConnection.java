/*
 * The BOSH transport (2). Each request posts a <body/> wrapper over HTTP; the server answers at
 * once with what it holds for the session, and each packet in the answer goes to the owner.
 */
package unnamed;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;

public class BoshConnection
{
  private ServerConnectionController owner;
  private String url;
  private String sid;
  private long rid = new SecureRandom().nextInt(1 << 30);

  private BoshConnection(ServerConnectionController owner) {
    this.owner = owner;
  }

  public static BoshConnection create(ServerConnectionController owner) {
    return new BoshConnection(owner);
  }

  public void connect(String host, String url) {
    this.url = url;
    new Thread(this::open).start();
  }

  private synchronized void open() {
    Packet body;
    try {
      this.sid = null;
      body = post(wrap("to='" + this.owner.getDomain() + "' wait='60' hold='1' ver='1.6' xmpp:version='1.0'", ""));
      this.sid = body.getAttribute("sid");
    } catch (Exception e) {
      this.owner.onConnectFailed();
      return;
    }
    this.owner.onConnected();
    dispatch(body);
    // The server sets up BOSH streams itself, so the transport says when one is ready: here and
    // after the restart that follows a SASL success.
    this.owner.getListener().resetConnection();
  }

  private void dispatch(Packet body) {
    for (int i = 0; i < body.children.size(); i++) {
      Packet packet = (Packet)body.children.elementAt(i);
      this.owner.processIncoming(packet);
      if (packet.name.equals("success")) {
        request("xmpp:restart='true'", "");
        this.owner.getListener().resetConnection();
      }
    }
  }

  private String wrap(String attributes, String payload) {
    String sid = this.sid != null ? " sid='" + Packet.escape(this.sid) + "'" : "";
    return "<body rid='" + ++this.rid + "'" + sid + " " + attributes
        + " xmlns='http://jabber.org/protocol/httpbind' xmlns:xmpp='urn:xmpp:xbosh'>" + payload + "</body>";
  }

  private Packet post(String xml) throws Exception {
    HttpURLConnection http = (HttpURLConnection)new URL(this.url).openConnection();
    http.setDoOutput(true);
    http.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    http.getOutputStream().write(xml.getBytes("UTF-8"));
    return Packet.read(Packet.reader(http.getInputStream()));
  }

  /** A failed request is sent once more, with the same rid; a second failure ends the session. */
  private synchronized void request(String attributes, String payload) {
    if (this.sid == null)
      return;
    String xml = wrap(attributes, payload);
    Packet body;
    try {
      body = post(xml);
    } catch (Exception e) {
      this.owner.notifyReconnecting();
      try {
        body = post(xml);
      } catch (Exception again) {
        body = null;
      }
    }
    if ((body == null) || "terminate".equals(body.getAttribute("type"))) {
      this.sid = null;
      this.owner.notifyClosed();
    } else {
      dispatch(body);
    }
  }

  public void send(Packet packet) {
    request("", packet.toString());
  }

  public void poll() {
    request("", "");
  }

  public synchronized boolean isOpen() {
    return this.sid != null;
  }

  public synchronized void disconnect() {
    try {
      post(wrap("type='terminate'", ""));
    } catch (Exception e) {
      ErrorLog.log(e, "BoshConnection.disconnect()");
    }
    close();
  }

  public synchronized void close() {
    this.sid = null;
  }
}
