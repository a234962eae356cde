/*
 * The client's data, in static fields. An instance is either the store that the start makes, whose
 * handle methods show the connection state, or one conversation record in the inbox.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Vector;

public class DataStore
{
  static ConnectionSettings settings = new ConnectionSettings();
  static String user;
  static String password;
  static String ownJid;
  static RosterItem profile;
  /**
   * findContact looks up by bare jid, while saveContact stores under item.jid as given, so only
   * bare jids stored here can be found.
   */
  static Hashtable contacts = new Hashtable();
  /**
   * Rooms are keyed by bare jid on both add and lookup, so a resource on either side is ignored.
   */
  static Hashtable rooms = new Hashtable();
  /**
   * Conversation records are appended in arrival order by addMessage and never removed here.
   */
  static Vector inbox = new Vector();
  static PhonebookEntry[] phonebook;
  static long phonebookSynced;
  private static boolean digestEnabled;
  /**
   * Set by the no-argument constructor and returned by getRoster; inbox records made with the
   * other constructor leave it unchanged.
   */
  private static DataStore store;

  String jid;
  String name;
  String thread;
  String body;

  public DataStore() {
    store = this;
  }

  /**
   * The kind and read flags are not stored; the body is filled in later by addMessage.
   */
  public DataStore(int kind, String jid, String name, String thread, boolean read) {
    this.jid = jid;
    this.name = name;
    this.thread = thread;
  }

  static String bare(String jid) {
    int slash = jid.indexOf('/');
    // For example, "a@b/r" gives "a@b" and a jid without a slash is returned unchanged; a null jid
    // throws.
    return slash != -1 ? jid.substring(0, slash) : jid;
  }

  public static ConnectionSettings getConnectionSettings() {
    return settings;
  }

  public static String getUserName() {
    return user;
  }

  public static String getOwnJid() {
    return ownJid;
  }

  public static RosterItem getOwnProfile() {
    return profile;
  }

  public static boolean isDigestEnabled() {
    return digestEnabled;
  }

  public static void enableDigest() {
    digestEnabled = true;
  }

  public static RosterItem findContact(String jid) {
    // Strips the resource first, so "a@b/phone" finds the contact stored as "a@b".
    return (RosterItem)contacts.get(bare(jid));
  }

  public static void saveContact(RosterItem item) {
    contacts.put(item.jid, item);
  }

  public static RosterItem findRoom(String jid) {
    return (RosterItem)rooms.get(bare(jid));
  }

  public static void addRoom(RosterItem room) {
    rooms.put(bare(room.jid), room);
  }

  public static DataStore getRoster() {
    return store;
  }

  public void addItems(RosterItem[] items) {
    for (int i = 0; i < items.length; i++) {
      saveContact(items[i]);
      // Each item is stored before it is shown, so a display that looks it up already finds it.
      ClientController.instance.updateItem(items[i]);
    }
  }

  public static void publishStatus(int status, String text) {
    // A status of 0 or less passes null as the type; a positive status is used as an index into
    // Presence.TYPES.
    Packet presence = new Presence().set("type", status > 0 ? Presence.TYPES[status] : null);
    if (text != null)
      presence.add(new Packet("status").setText(text));
    ClientController.send(presence);
  }

  public static void updatePresence(Presence presence, int type) {
    RosterItem item = findContact(presence.getFrom());
    if (item != null) {
      // Presence from a sender missing from contacts is ignored; a known one gets the new type and
      // a status line.
      item.status = type;
      ClientController.show(item.getDisplayName() + " is " + Presence.TYPES[type]);
    }
  }

  public static void addMessage(int type, DataStore conversation, String body) {
    conversation.body = body;
    inbox.addElement(conversation);
    ClientController.show("inbox: " + conversation.name + " <" + conversation.jid + ">: " + body);
  }

  public static void storePhonebook(PhonebookEntry[] entries) {
    phonebook = entries;
    ClientController.show("phonebook stored: " + java.util.Arrays.toString(entries));
  }

  public static void onPhonebookSynced() {
    phonebookSynced = System.currentTimeMillis();
  }

  private void show(String state) {
    ClientController.show("connection " + state);
  }

  private static ServerConnectionController controller() {
    return ServerConnectionController.getInstance(null, null);
  }

  void handleConnectionReady() {
    show("ready");
  }

  void handleFlagsReset() {
    show("idle");
  }

  void handleReconnecting() {
    show("retrying");
  }

  void handleLoginFailed() {
    show("failed: login failed");
  }

  void handleConnectFailed() {
    show("attempt failed");
    // Each failed attempt and each lost connection calls connect again at once, with no delay
    // here.
    controller().connect();
  }

  void handleDisconnected() {
    show("lost, reconnecting");
    controller().connect();
  }

  void handlePingTimeout() {
    show("ping timeout");
    // Both the ping timeout and a close by the server go through the listener's disconnect(false),
    // so LoginSession also returns to its auth step.
    controller().getListener().disconnect(false);
  }

  void handleClosed() {
    show("closed by the server");
    controller().getListener().disconnect(false);
  }

  /** When the transport is not kept, the next login chooses it from the settings again. */
  void handleTransportChange(boolean keep) {
    if (!keep)
      controller().setTransportType(-1);
  }
}
