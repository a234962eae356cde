/*
 * The console client: its start, the packet helpers that ServerConnectionController calls, and
 * what it shows, each as one line on standard output.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers build, test and read packets, and the instance methods print what the controller
 * reports; onMessage implements MessageListener.
 */
public class ClientController
  implements MessageListener
{
  static final Charset UTF8 = StandardCharsets.UTF_8;
  static final String SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
  static final String DISCO_INFO = "http://jabber.org/protocol/disco#info";
  static final String ROSTERX = "http://jabber.org/protocol/rosterx";
  static final String PHONEBOOK = "jabber:iq:phonebook";
  static final String VCARD = "vcard-temp";
  static final String VERSION = "jabber:iq:version";
  static final String CONFERENCE = "jabber:x:conference";
  /**
   * Position 0 is a filler, so a recognised type maps to 1 through 5 and getErrorType keeps 0 for
   * a missing or unknown type.
   */
  static final String[] ERROR_TYPES = {"", "cancel", "continue", "modify", "auth", "wait"};
  /**
   * Position 0 is a filler for the same reason; getErrorCondition scans from index 1 and returns 0
   * when no condition child is present.
   */
  static final String[] ERROR_CONDITIONS = {"", "bad-request", "conflict", "feature-not-implemented", "forbidden",
      "not-acceptable", "not-allowed", "not-authorized", "item-not-found", "service-unavailable"};

  /**
   * LoginSession sets this once binding succeeds, and AckManager sends nothing until it is true.
   */
  public static boolean sessionActive;
  static ClientController instance;
  /**
   * These three are filled only by registerConnections; send dereferences controller, so calling
   * send before registration throws NullPointerException.
   */
  private static ServerConnectionController controller;
  private static SocketConnection socket;
  private static BoshConnection bosh;
  private static PhonebookEntry[] phonebookEntries;
  /** the own presence, as a Presence type */
  private static int status;
  /**
   * Incremented by onChatMessage, onSystemMessage and by onMessage for every type other than 1,
   * and never decremented here.
   */
  private static int unread;

  public ClientController() {
    // Each construction overwrites the static instance, so the static helpers and the dispatcher
    // reach whichever instance was made last.
    instance = this;
  }

  /**
   * Expects at least a user and a password, and fewer arguments throw
   * ArrayIndexOutOfBoundsException; the optional third and fourth must be integers, or parseInt
   * throws.
   */
  public static void main(String[] args) throws InterruptedException {
    DataStore.user = args[0];
    DataStore.password = args[1];
    if (args.length > 2)
      DataStore.settings.networkType = Integer.parseInt(args[2]);
    if (args.length > 3)
      DataStore.settings.transportPreference = Integer.parseInt(args[3]);
    ClientController client = new ClientController();
    ServerConnectionController controller = ServerConnectionController.getInstance(client, new DataStore());
    // The own jid is the user joined to the controller's domain; for example, user "ann" with
    // domain "d" gives "ann@d".
    DataStore.profile = new RosterItem(args[0] + "@" + controller.getDomain(), args[0], null, null, 0, null);
    DataStore.profile.setNickname(args[0]);
    controller.setMessageHandler(client);
    controller.setCompression(true);
    // The handler and compression are set before initialize, so they are already in place when the
    // connection starts.
    controller.initialize();
    // On exit the hook disconnects with silent true.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> controller.disconnect(true)));
    // Once a second this polls BOSH, flushes the socket and sends stream acks, and it never leaves
    // the loop; each call decides for itself whether it has work.
    while (true) {
      Thread.sleep(1000);
      controller.pollBosh();
      controller.flushSocket();
      controller.sendAcks();
    }
  }

  static void show(String line) {
    System.out.println(line);
  }

  public static int randomSuffix(int n, long seed) {
    // The same seed always gives the same value, in the range 0 to n-1; a non-positive n makes
    // nextInt throw IllegalArgumentException.
    return new Random(seed).nextInt(n);
  }

  static void registerConnections(ServerConnectionController controller, SocketConnection socket, BoshConnection bosh) {
    ClientController.controller = controller;
    ClientController.socket = socket;
    ClientController.bosh = bosh;
  }

  /** Writes to the current transport, or queues the packet for the next login while nothing is active. */
  public static void send(Packet packet) {
    // When no transport is active the packet is queued rather than dropped; transport type 2 goes
    // to BOSH and any other value goes to the socket.
    if (!controller.isActive())
      controller.enqueue(packet);
    else if (controller.getTransportType() == 2)
      bosh.send(packet);
    else
      socket.send(packet);
  }

  static int getStatus() {
    return status;
  }

  static void onOutOfMemory() {
    clearPhonebookCache();
    System.gc();
    show("out of memory: caches freed");
  }

  static void onChatMessage() {
    unread++;
  }

  static void onSystemMessage() {
    unread++;
  }

  static void onAlert() {
    instance.playNotification(1);
  }

  static void onRosterUpdate() {
    show("roster update");
  }

  /** Normal messages were counted by onChatMessage; chat and room messages are counted here. */
  public void onMessage(int type) {
    if (type != 1)
      unread++;
    show("unread: " + unread);
  }

  void playNotification(int kind) {
    // Writes the BEL control character and flushes it at once so that the terminal beeps; the kind
    // argument does not change the output.
    System.out.print('\007');
    System.out.flush();
  }

  // stream setup

  static boolean isStreamFeatures(Packet packet) {
    return packet.name.equals("stream:features");
  }

  static String[] getMechanisms(Packet features) {
    return texts(features.getChild("mechanisms"), "mechanism");
  }

  static String[] getCompressionMethods(Packet features) {
    return texts(features.getChild("compression"), "method");
  }

  private static String[] texts(Packet parent, String name) {
    // Returns null when the parent is absent or has no children by that name; otherwise each
    // child's text fills the array in document order.
    Vector children = parent != null ? parent.getChildren(name) : null;
    if (children == null)
      return null;
    String[] texts = new String[children.size()];
    for (int i = 0; i < texts.length; i++)
      texts[i] = ((Packet)children.elementAt(i)).getText();
    return texts;
  }

  static Packet createCompressRequest(String method) {
    return new Packet("compress").set("xmlns", "http://jabber.org/protocol/compress").add(new Packet("method").setText(method));
  }

  static boolean isCompressed(Packet packet) {
    return packet.name.equals("compressed");
  }

  static boolean isChallenge(Packet packet) {
    return packet.name.equals("challenge");
  }

  /**
   * Answers a DIGEST-MD5 challenge (RFC 2831); the final challenge, which holds rspauth and no
   * nonce, gets an empty response.
   */
  static Packet createChallengeResponse(Packet challenge) throws Exception {
    // A missing text is treated as empty, which decodes to an empty directive table and so yields
    // a response without text.
    String text = challenge.getText() != null ? challenge.getText().trim() : "";
    // Invalid Base64 makes the decoder throw IllegalArgumentException, which leaves this method
    // because it declares Exception.
    Hashtable<String, String> values = parseDirectives(new String(Base64.getDecoder().decode(text), UTF8));
    Packet response = new Packet("response").set("xmlns", SASL);
    String nonce = values.get("nonce");
    if (nonce != null) {
      String domain = controller.getDomain();
      // When the challenge carries no realm, the controller's domain is used both here and inside
      // the digest.
      String realm = values.getOrDefault("realm", domain);
      // A fresh random 64-bit value in hex serves as the client nonce for each response.
      String cnonce = Long.toHexString(new SecureRandom().nextLong());
      String uri = "xmpp/" + domain;
      String user = DataStore.getUserName();
      // The nc value is fixed at 00000001 and qop at auth, matching the constants that
      // digestResponse hashes; changing one side alone breaks the digest.
      response.setText(Base64.getEncoder().encodeToString(("username=\"" + user + "\",realm=\"" + realm + "\",nonce=\"" + nonce
          + "\",cnonce=\"" + cnonce + "\",nc=00000001,qop=auth,digest-uri=\"" + uri + "\",response="
          + digestResponse(user, realm, DataStore.password, nonce, cnonce, uri, "AUTHENTICATE") + ",charset=utf-8").getBytes(UTF8)));
    }
    return response;
  }

  public static Hashtable<String, String> parseDirectives(String text) {
    Hashtable<String, String> values = new Hashtable();
    // Matches key=value pairs, with the value either quoted or unquoted up to the next comma. For
    // example, realm="x",nonce="abc",charset=utf-8 gives realm→x, nonce→abc, charset→utf-8. A
    // repeated key keeps its last value.
    Matcher matcher = Pattern.compile("([\\w-]+)=(?:\"([^\"]*)\"|([^,]*))").matcher(text);
    while (matcher.find())
      values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
    return values;
  }

  /**
   * The response value of RFC 2831 with nc 00000001 and qop auth; method is "AUTHENTICATE" for the
   * client's response and "" for the server's rspauth.
   */
  public static String digestResponse(String user, String realm, String password, String nonce, String cnonce, String uri, String method) throws Exception {
    // The user:realm:password hash is kept as its 16 raw bytes, not hex, because A1 is those bytes
    // followed by ":nonce:cnonce".
    byte[] secret = md5((user + ":" + realm + ":" + password).getBytes(UTF8));
    String a1 = hex(md5(secret, (":" + nonce + ":" + cnonce).getBytes(UTF8)));
    String a2 = hex(md5((method + ":" + uri).getBytes(UTF8)));
    // The final value is the hex MD5 of a1:nonce:nc:cnonce:qop:a2, so only the method argument
    // differs between the client response and the expected rspauth.
    return hex(md5((a1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + a2).getBytes(UTF8)));
  }

  private static byte[] md5(byte[]... parts) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("MD5");
    for (byte[] part : parts)
      digest.update(part);
    return digest.digest();
  }

  private static String hex(byte[] bytes) {
    // The %032x format pads with leading zeros, so a digest whose first bytes are zero still gives
    // 32 hex characters; signum 1 keeps the number non-negative.
    return String.format("%032x", new BigInteger(1, bytes));
  }

  // iq queries

  static Packet createResult(String id) {
    return new IqPacket().set("type", "result").set("id", id);
  }

  static boolean isExtensionQuery(IqPacket iq) {
    return iq.find("query", VERSION) != null;
  }

  boolean handleExtensionQuery(IqPacket iq, int iqType) {
    // Only type 1 (get) is answered; any other type returns false so that the caller can treat the
    // iq differently.
    if (iqType != 1)
      return false;
    send(createResult(iq.getId()).set("to", iq.getFrom()).add(new Packet("query").set("xmlns", VERSION)
        .add(new Packet("name").setText("unnamed")).add(new Packet("version").setText("1.0"))));
    return true;
  }

  static boolean isInfoQuery(IqPacket iq) {
    return iq.find("query", DISCO_INFO) != null;
  }

  static void sendInfoResult(String to, String id) {
    Packet query = new Packet("query").set("xmlns", DISCO_INFO);
    // Adds one feature element for each entry in SUPPORTED_FEATURES, in array order.
    for (String feature : ServerConnectionController.SUPPORTED_FEATURES)
      query.add(new Packet("feature").set("var", feature));
    send(createResult(id).set("to", to).add(query));
  }

  static boolean isPingQuery(IqPacket iq) {
    return iq.find("ping", "urn:xmpp:ping") != null;
  }

  static void sendPingResult(String to, String id) {
    send(createResult(id).set("to", to));
  }

  static boolean isClientQuery(IqPacket iq) {
    return iq.find("vCard", VCARD) != null;
  }

  void processClientQuery(IqPacket iq, int iqType) {
    String from = iq.getFrom();
    // Type 4 is error, so a failed profile fetch is reported and nothing is changed.
    if (iqType == 4) {
      showError("no profile of " + from, false, false);
      return;
    }
    // The profile is your own when there is no sender or when the bare sender equals your profile
    // jid; otherwise it is looked up among contacts, and an unknown sender changes nothing.
    boolean own = (from == null) || DataStore.bare(from).equals(DataStore.getOwnProfile().jid);
    RosterItem item = own ? DataStore.getOwnProfile() : DataStore.findContact(from);
    String nickname = iq.getText("NICKNAME");
    if ((item != null) && (nickname != null)) {
      item.setNickname(nickname);
      show("profile: " + item);
    }
  }

  static ClientController getProfileManager() {
    return instance;
  }

  void reload(String user) {
    send(new IqPacket().set("type", "get").set("id", "vcard").set("to", user + "@" + controller.getDomain())
        .add(new Packet("vCard").set("xmlns", VCARD)));
  }

  // roster

  static boolean isRosterPush(IqPacket iq) {
    return iq.find("query", "jabber:iq:roster") != null;
  }

  static RosterItem[] parseRosterItems(IqPacket iq) {
    return toItems(iq.getChild("query").getChildren("item"));
  }

  private static RosterItem[] toItems(Vector packets) {
    // Null or empty input gives null, not an empty array, so callers must check before they
    // iterate.
    if ((packets == null) || (packets.size() == 0))
      return null;
    RosterItem[] items = new RosterItem[packets.size()];
    for (int i = 0; i < items.length; i++) {
      Packet item = (Packet)packets.elementAt(i);
      // Status starts at 0 and groups come from the text of the item's group children; the other
      // fields are copied from attributes as they appear, possibly null.
      items[i] = new RosterItem(item.getAttribute("jid"), item.getAttribute("name"), item.getAttribute("subscription"),
          item.getAttribute("ask"), 0, texts(item, "group"));
    }
    return items;
  }

  static boolean isContactUpdate(Packet packet) {
    return packet.find("x", ROSTERX) != null;
  }

  static Vector getContactChanges(Packet packet) {
    return packet.find("x", ROSTERX).getChildren("item");
  }

  static boolean isRosterUpdate(Message message) {
    return isContactUpdate(message);
  }

  static Vector getRosterChanges(Message message) {
    return getContactChanges(message);
  }

  static RosterItem[] filterItems(Vector changes, String action) {
    Vector matching = new Vector();
    for (int i = 0; i < changes.size(); i++)
      if (action.equals(((Packet)changes.elementAt(i)).getAttribute("action")))
        matching.addElement(changes.elementAt(i));
    return toItems(matching);
  }

  /** Code 0 adds or changes the contact, 4 removes it. */
  static void updateContact(String jid, String name, int code, String[] groups) {
    // Any code other than 4 takes the add-or-change path below, not only code 0.
    if (code == 4) {
      DataStore.contacts.remove(jid);
      show("contact removed: " + jid);
      return;
    }
    RosterItem item = DataStore.findContact(jid);
    // A new contact starts with subscription "none"; an existing one keeps its subscription, but
    // its name and groups are overwritten even with null.
    if (item == null)
      item = new RosterItem(jid, name, "none", null, 0, groups);
    item.name = name;
    item.groups = groups;
    DataStore.saveContact(item);
    instance.updateItem(item);
  }

  static void queueEvent(int type, String jid, String value, int flags) {
    // Joins the jid and value with a space into a single string, which the dispatcher passes to
    // showEvent of the current instance.
    EventDispatcher.getInstance().dispatch(jid + " " + value, type, flags);
  }

  void showEvent(Object data, int type, int kind) {
    // An Object[] is shown as phonebook counts read from elements 0 and 1, so a shorter array
    // would throw.
    if (data instanceof Object[])
      show("phonebook contacts: " + ((Object[])data)[0] + ", new: " + ((Object[])data)[1]);
    else
      show("event " + type + "." + kind + ": " + data);
  }

  // phonebook

  static boolean isPhonebookUpdate(IqPacket iq) {
    return iq.find("query", PHONEBOOK) != null;
  }

  static boolean isPhonebookRoster(IqPacket iq) {
    return iq.getChild("phonebookroster") != null;
  }

  static IqPacket createPhonebookRequest(String jid) {
    return (IqPacket)new IqPacket().set("type", "get").set("id", "phonebook").set("to", jid)
        .add(new Packet("phonebookroster").set("xmlns", PHONEBOOK));
  }

  /** The device address book, read once from the file that the phonebook setting names. */
  static PhonebookEntry[] getPhonebookEntries() {
    // The result is cached after the first call, including an empty array after a read failure,
    // until clearPhonebookCache drops it.
    if (phonebookEntries == null) {
      Vector entries = new Vector();
      try {
        // A missing phonebook property or an unreadable file lands in the catch and leaves the
        // cache as an empty array.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("phonebook")));
        for (String line : lines)
          if (line.indexOf(';') != -1)
            entries.addElement(new PhonebookEntry(line));
      } catch (Exception e) {
        ErrorLog.log(e, "ClientController.getPhonebookEntries()");
      }
      phonebookEntries = (PhonebookEntry[])entries.toArray(new PhonebookEntry[0]);
    }
    return phonebookEntries;
  }

  static void clearPhonebookCache() {
    phonebookEntries = null;
  }

  void resetPhonebook() {
    // This may load the file first, then clears each entry's group and drops the stored phonebook.
    for (PhonebookEntry entry : getPhonebookEntries())
      entry.setGroup(0);
    DataStore.phonebook = null;
    show("phonebook reset");
  }

  // messages

  static boolean isNicknameUpdate(Message message) {
    return getNickname(message) != null;
  }

  static String getNickname(Message message) {
    Packet nick = message.find("nick", "http://jabber.org/protocol/nick");
    return nick != null ? nick.getText() : null;
  }

  static boolean isProfileUpdate(Message message) {
    return message.find("x", "vcard-temp:x:update") != null;
  }

  static boolean isInvitation(Message message) {
    return message.find("x", CONFERENCE) != null;
  }

  static String getInviterJid(Message message) {
    return DataStore.bare(message.getFrom());
  }

  static String getRoomJid(Message message) {
    Packet invitation = message.find("x", CONFERENCE);
    String room = invitation != null ? invitation.getAttribute("jid") : null;
    // Prefers the jid attribute of the conference invitation and falls back to the bare sender.
    return room != null ? room : DataStore.bare(message.getFrom());
  }

  static void joinRoom(String room, String nick, boolean flag, String password) {
    Packet muc = new Packet("x").set("xmlns", "http://jabber.org/protocol/muc");
    if (password != null)
      muc.add(new Packet("password").setText(password));
    // The room is recorded, with isContact false, before the join presence goes out, so getRoom
    // can find it when the room answers.
    DataStore.addRoom(new RosterItem(room, null, null, null, 0, null, false));
    send(new Presence().set("to", room + "/" + nick).add(muc));
  }

  static boolean isAlert(Message message) {
    return message.find("attention", "urn:xmpp:attention:0") != null;
  }

  static boolean isSystemMessage(Message message) {
    // A message counts as a system message only when its sender equals the bare server domain
    // exactly.
    return controller.getDomain().equals(message.getFrom());
  }

  static boolean isIgnored(Message message) {
    // A message is ignored only when it has no body, no chat state (-1) and no error child at the
    // same time.
    return (message.getBody() == null) && (message.getChatState() == -1) && (message.getChild("error") == null);
  }

  static boolean isRoomError(Message message) {
    // Detects a room by a case-insensitive "@conference" anywhere in the sender; a null sender
    // throws.
    return message.getFrom().toLowerCase().indexOf("@conference") != -1;
  }

  static int getErrorType(Message message) {
    Packet error = message.getChild("error");
    // Math.max turns a negative index for an unknown type into 0, and a missing error element also
    // gives 0.
    return error != null ? Math.max(0, Packet.indexOf(ERROR_TYPES, error.getAttribute("type"))) : 0;
  }

  static int getErrorCondition(Message message) {
    // Checks the conditions in array order against the message's own children, and the first match
    // wins.
    for (int i = 1; i < ERROR_CONDITIONS.length; i++)
      if (message.getChild(ERROR_CONDITIONS[i]) != null)
        return i;
    return 0;
  }

  // what the controller shows

  ClientController getConnectionView() {
    return this;
  }

  void refresh() {
    show("connecting over " + (controller.getTransportType() == 2 ? "BOSH" : "the socket"));
  }

  ClientController getContactList() {
    return this;
  }

  void updateItem(RosterItem item) {
    show("contact: " + item);
  }

  ClientController getRoomManager() {
    return this;
  }

  Object getRoom(String jid) {
    return DataStore.findRoom(jid);
  }

  void showContactRequest(int type, RosterItem sender, RosterItem[] items) {
    show("contact request from " + sender.jid + ": " + Arrays.toString(items));
  }

  void showInvitation(Invitation invitation, RosterItem inviter) {
    show(inviter.getDisplayName() + " invites you to " + invitation.roomJid);
  }

  void showAlert(Message message) {
    show("attention from " + message.getFrom());
  }

  void showSystemMessage(Message message) {
    show("system message: " + message.getBody());
  }

  void showChatMessage(RosterItem item, String body, String thread, int chatState) {
    // Without a body, the contact's chat state name is shown instead, taken from
    // Message.CHAT_STATES by index.
    show(item.getDisplayName() + (body != null ? ": " + body : " is " + Message.CHAT_STATES[chatState]));
  }

  void showRoomNotice(Object room, String body) {
    // The room object is cast to RosterItem, which is what getRoom returns from
    // DataStore.findRoom.
    show("[" + ((RosterItem)room).jid + "] " + body);
  }

  void showRoomMessage(Object room, RosterItem item, String body, String thread) {
    show("[" + ((RosterItem)room).jid + "] " + item.getDisplayName() + ": " + body);
  }

  void showError(String body, boolean alert, boolean log) {
    show("error: " + body);
  }

  void showRoomError(String body) {
    show("room error: " + body);
  }
}
