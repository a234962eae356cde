/*
 * Stand-in chat server (the real one cannot be had): socket on 127.0.0.1:5222, BOSH on
 * 127.0.0.1:80/http-bind/. Each line on its standard input is a stanza to route, or "end JID".
 * Start: unnamed.ChatServer USERS-FILE [--no-socket]
 */
package unnamed;

import static unnamed.ClientController.SASL;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.xml.stream.XMLStreamReader;

public class ChatServer
{
  static final String DOMAIN = "chat.example";
  static final SecureRandom random = new SecureRandom();
  static Hashtable users = new Hashtable();
  static Vector sessions = new Vector();

  static class Session
  {
    Socket socket;
    OutputStream out;
    boolean compressed;
    String sid;
    Vector queue = new Vector();
    String nonce;
    String user;
    boolean authed;
    String jid;
    String acked;
  }

  public static void main(String[] args) throws Exception {
    start(args[0], args.length < 2);
    BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
    for (String line; (line = console.readLine()) != null;) {
      if (line.startsWith("end "))
        end(line.substring(4));
      else if (!line.isBlank())
        route(parse(line), null);
    }
  }

  public static void start(String usersFile, boolean socketSide) throws IOException {
    for (String line : Files.readAllLines(Paths.get(usersFile)))
      users.put(line.split(":")[0], line.split(":"));
    InetAddress loopback = InetAddress.getLoopbackAddress();
    if (socketSide) {
      ServerSocket server = new ServerSocket(5222, 50, loopback);
      new Thread(() -> {
        while (true) {
          try {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
          } catch (IOException e) {
            return;
          }
        }
      }).start();
    }
    HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
    http.createContext("/http-bind/", ChatServer::bosh);
    http.start();
  }

  public static Packet parse(String xml) throws Exception {
    return Packet.read(Packet.reader(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
  }

  static void serve(Socket socket) {
    Session session = new Session();
    session.socket = socket;
    sessions.addElement(session);
    try {
      session.out = socket.getOutputStream();
      XMLStreamReader reader = Packet.reader(socket.getInputStream());
      for (Packet packet; (packet = Packet.read(reader)) != null;) {
        if (packet.name.equals("stream:stream")) {
          write(session, "<stream:stream from='" + DOMAIN + "' id='" + Long.toHexString(random.nextLong())
              + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>" + features(session));
        } else if (packet.name.equals("compress")) {
          synchronized (session) {
            write(session, "<compressed xmlns='http://jabber.org/protocol/compress'/>");
            session.out = new DeflaterOutputStream(socket.getOutputStream(), true);
            session.compressed = true;
          }
          reader = Packet.reader(new InflaterInputStream(socket.getInputStream()));
        } else {
          handle(session, packet);
        }
      }
    } catch (Exception e) {
    }
    end(session);
  }

  static void bosh(HttpExchange exchange) throws IOException {
    String attributes = "";
    Session session = null;
    try {
      Packet body = Packet.read(Packet.reader(exchange.getRequestBody()));
      // Only sid is read; request ids are not checked, unlike BOSH, which orders and validates
      // each request by rid.
      String sid = body.getAttribute("sid");
      for (Object each : sessions.toArray())
        if ((sid != null) && sid.equals(((Session)each).sid))
          session = (Session)each;
      if (sid == null) {
        session = new Session();
        session.sid = Long.toHexString(random.nextLong());
        sessions.addElement(session);
        // Advertises wait 60, yet every request is answered at once with what is queued, where a
        // BOSH connection manager holds it until data arrives or the wait runs out.
        attributes = " sid='" + session.sid + "' wait='60' requests='2'";
      }
      if ((sid == null) || (session != null) && "true".equals(body.getAttribute("xmpp:restart")))
        write(session, features(session));
      for (int i = 0; (session != null) && (i < body.children.size()); i++)
        handle(session, (Packet)body.children.elementAt(i));
      if ((session != null) && "terminate".equals(body.getAttribute("type")))
        end(session);
    } catch (Exception e) {
      session = null;
    }
    StringBuffer reply = new StringBuffer("<body xmlns='http://jabber.org/protocol/httpbind' xmlns:stream='http://etherx.jabber.org/streams'"
        + (session == null ? " type='terminate'" : attributes) + ">");
    while ((session != null) && !session.queue.isEmpty())
      reply.append(session.queue.remove(0));
    byte[] bytes = reply.append("</body>").toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  static String features(Session session) {
    if (session.authed)
      return "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/></stream:features>";
    return "<stream:features><mechanisms xmlns='" + SASL + "'><mechanism>DIGEST-MD5</mechanism><mechanism>PLAIN</mechanism></mechanisms>"
        + ((session.socket != null) && !session.compressed ? "<compression xmlns='http://jabber.org/features/compress'><method>zlib</method></compression>" : "")
        + "</stream:features>";
  }

  static void write(Session session, String xml) throws IOException {
    synchronized (session) {
      if (session.socket == null) {
        session.queue.addElement(xml);
      } else {
        session.out.write(xml.getBytes(StandardCharsets.UTF_8));
        session.out.flush();
      }
    }
  }

  static String decode(String text) {
    return new String(Base64.getDecoder().decode(text != null ? text.trim() : ""), StandardCharsets.UTF_8);
  }

  /** SASL, bind and acks; other stanzas of a bound session are routed. */
  static void handle(Session session, Packet packet) throws Exception {
    String[] account;
    if (packet.name.equals("auth") && "PLAIN".equals(packet.getAttribute("mechanism"))) {
      String[] credentials = decode(packet.getText()).split("\0", -1);
      account = (String[])users.get(credentials.length == 3 ? credentials[1] : "");
      authenticate(session, (account != null) && account[1].equals(credentials[2]) ? account[0] : null);
    } else if (packet.name.equals("auth")) {
      session.nonce = Long.toHexString(random.nextLong());
      challenge(session, "realm=\"" + DOMAIN + "\",nonce=\"" + session.nonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess");
    } else if (packet.name.equals("response") && (session.user != null)) {
      authenticate(session, session.user);
    } else if (packet.name.equals("response")) {
      Hashtable<String, String> values = ClientController.parseDirectives(decode(packet.getText()));
      account = (String[])users.get(values.getOrDefault("username", ""));
      String nonce = session.nonce;
      session.nonce = null;
      if ((account != null) && (nonce != null) && nonce.equals(values.get("nonce")) && digest(account, values, "AUTHENTICATE").equals(values.get("response"))) {
        session.user = account[0];
        challenge(session, "rspauth=" + digest(account, values, ""));
      } else {
        authenticate(session, null);
      }
    } else if (session.authed && (packet.getChild("bind") != null)) {
      // The resource is taken as sent, and a missing one gives the text null, whereas an XMPP
      // server generates a resource when the client offers none.
      session.jid = session.user + "@" + DOMAIN + "/" + packet.getText("resource");
      System.out.println("session start " + session.jid + (session.sid != null ? " (BOSH)" : " (socket)"));
      write(session, new IqPacket().set("type", "result").set("id", packet.getAttribute("id"))
          .add(new Packet("bind").set("xmlns", "urn:ietf:params:xml:ns:xmpp-bind").add(new Packet("jid").setText(session.jid))).toString());
    } else if (packet.name.equals("a")) {
      session.acked = packet.getAttribute("h");
      System.out.println("ack from " + session.jid + ": h=" + session.acked);
    } else if (session.jid != null) {
      route(packet, session);
    } else {
      print("drop", packet);
    }
  }

  static String digest(String[] account, Hashtable<String, String> values, String method) throws Exception {
    return ClientController.digestResponse(account[0], values.get("realm"), account[1], values.get("nonce"), values.get("cnonce"), values.get("digest-uri"), method);
  }

  static void challenge(Session session, String text) throws IOException {
    write(session, new Packet("challenge").set("xmlns", SASL).setText(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).toString());
  }

  /** A null user fails the login. */
  static void authenticate(Session session, String user) throws IOException {
    session.user = user;
    session.authed = user != null;
    write(session, user != null ? "<success xmlns='" + SASL + "'/>" : "<failure xmlns='" + SASL + "'><not-authorized/></failure>");
  }

  static String bare(String jid) {
    return jid != null ? jid.split("/")[0] : null;
  }

  static void print(String what, Packet packet) {
    System.out.println(what + " " + packet.getFrom() + " -> " + packet.getAttribute("to") + ": " + packet);
  }

  /** To bound sessions by full or bare jid, presence without "to" to all other users; iq get or set to a bare jid is answered. */
  public static void route(Packet packet, Session from) throws Exception {
    // A from already in the stanza is kept as sent; an XMPP server stamps it or checks it against
    // the session.
    if ((from != null) && (packet.getFrom() == null))
      packet.set("from", from.jid);
    String to = packet.getAttribute("to");
    int iqType = packet instanceof IqPacket ? ((IqPacket)packet).getIqType() : 0;
    if (((iqType == 1) || (iqType == 2)) && ((to == null) || (to.indexOf('/') == -1))) {
      answer((IqPacket)packet);
      return;
    }
    boolean routed = false;
    for (Object each : sessions.toArray()) {
      Session session = (Session)each;
      // Presence without to goes to every other bound session, with none of the subscription check
      // an XMPP server makes.
      if ((session.jid != null) && ((to != null) ? to.equals(session.jid) || to.equals(bare(session.jid))
          : packet.name.equals("presence") && !bare(session.jid).equals(bare(packet.getFrom())))) {
        write(session, packet.toString());
        routed = true;
      }
    }
    print(routed ? "route" : "drop", packet);
  }

  static void answer(IqPacket iq) throws Exception {
    String to = iq.getAttribute("to");
    Packet reply = new IqPacket().set("type", "result").set("id", iq.getId()).set("from", to != null ? to : DOMAIN).set("to", iq.getFrom());
    String[] account = (String[])users.get((to != null ? to : iq.getFrom() + "").split("@")[0]);
    // Only disco info, vCard and ping queries are answered; any other, a roster query included,
    // gets service-unavailable, unlike an XMPP server.
    if (iq.find("query", "http://jabber.org/protocol/disco#info") != null)
      reply.add(new Packet("query").set("xmlns", "http://jabber.org/protocol/disco#info").add(new Packet("identity").set("category", "server").set("type", "im")));
    else if ((iq.find("vCard", "vcard-temp") != null) && (iq.getIqType() == 1) && (account != null))
      reply.add(new Packet("vCard").set("xmlns", "vcard-temp").add(new Packet("NICKNAME").setText(account[account.length > 2 ? 2 : 0])));
    else if (iq.find("ping", "urn:xmpp:ping") == null)
      reply.set("type", "error").add(new Packet("error").set("type", "cancel")
          .add(new Packet("service-unavailable").set("xmlns", "urn:ietf:params:xml:ns:xmpp-stanzas")));
    route(reply, null);
  }

  public static void end(String jid) {
    for (Object each : sessions.toArray())
      if ((((Session)each).jid != null) && bare(((Session)each).jid).equals(bare(jid)))
        end((Session)each);
  }

  static void end(Session session) {
    if (!sessions.removeElement(session))
      return;
    if (session.jid != null)
      System.out.println("session end " + session.jid);
    try {
      if (session.socket != null) {
        write(session, "</stream:stream>");
        session.socket.close();
      }
    } catch (IOException e) {
    }
  }
}
