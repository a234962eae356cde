/*
 * Logs in once for the class and drives each test through feed, checking what the client prints
 * and what it stores in DataStore. Run.await resets the output, so a returned string covers only
 * what was printed since the previous await, including text from stanzas before the awaited one.
 */
package unnamed;

import static org.junit.Assert.*;

import com.nimbuzz.controller.datatypes.RosterItem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stanzas to alice go through the stand-in's routing; ME stands for her full jid.
 */
public class IncomingTest
{
  static final String X = "<x xmlns='http://jabber.org/protocol/rosterx'>";

  @BeforeClass
  public static void start() throws Exception {
    Run.start(true, "alice", "alice-secret", "1");
    Run.await("logged in as alice");
  }

  /**
   * Every ME becomes the client's own full jid before routing, so the stanzas reach the logged-in
   * session.
   */
  static String feed(String awaited, String... stanzas) throws Exception {
    for (String stanza : stanzas)
      Run.feed(stanza.replace("ME", DataStore.getOwnJid()));
    return Run.await(awaited);
  }

  /**
   * Stores a contact with subscription both straight into DataStore, so the stanzas that follow
   * come from someone already known.
   */
  static void known(String user, String name) {
    DataStore.saveContact(new RosterItem(user + "@chat.example", name, "both", null, 0, null));
  }

  static String message(String from, String type, String payload) {
    return "<message from='" + from + "' type='" + type + "' to='ME'>" + payload + "</message>";
  }

  @Test
  public void rosterPush() throws Exception {
    // Waits for an empty element carrying the push's id, then expects both items printed as
    // contacts.
    String seen = feed("id='push7'/>", "<iq type='set' id='push7' to='ME'><query xmlns='jabber:iq:roster'>"
        + "<item jid='bob@chat.example' name='Bob'/><item jid='carol@chat.example' name='Carol'/></query></iq>");
    assertTrue(seen.contains("contact: Bob <bob@chat.example>") && seen.contains("contact: Carol <carol@chat.example>"));
  }

  @Test
  public void contactChanges() throws Exception {
    known("ann", "Ann");
    String iq = "<iq type='set' id='c' from='contacts.chat.example' to='ME'>" + X;
    // A new contact plus an add and a delete for an already known one; the check below expects the
    // known one neither renamed nor removed.
    feed("contact: Erin <", iq + "<item action='add' jid='erin@chat.example' name='Erin'/><item action='add' jid='ann@chat.example' name='Anna'/>"
        + "<item action='delete' jid='ann@chat.example'/></x></iq>");
    assertEquals("Ann", DataStore.findContact("ann@chat.example").getName());
    // The same exchange inside a normal message from a user must come out as a contact request
    // naming the offered jid.
    assertTrue(feed("contact request", message("bob@chat.example/x", "normal", X + "<item action='add' jid='gil@chat.example'/></x>"))
        .contains("gil@chat.example"));
    // A modify with a new name and a group renames the stored contact.
    feed("contact: Erin B", iq + "<item action='modify' jid='erin@chat.example' name='Erin B'><group>Work</group></item></x></iq>");
    assertEquals("Erin B", DataStore.findContact("erin@chat.example").getName());
    feed("contact removed: erin", iq + "<item action='delete' jid='erin@chat.example'/></x></iq>");
    assertNull(DataStore.findContact("erin@chat.example"));
  }

  @Test
  public void phonebook() throws Exception {
    // With one update still pending, the first update must not be stored and the second must be,
    // bringing the count to 0.
    SyncState.pendingSyncCount = 1;
    String update = "<iq type='result' to='ME'><query xmlns='jabber:iq:phonebook'><pb><e l='448054960' g='3'/></pb></query></iq>";
    assertFalse(feed("phonebookroster", update).contains("phonebook stored"));
    assertTrue(feed("phonebook stored", update).contains("Bob Builder +15550100 group 3"));
    assertEquals(0, SyncState.pendingSyncCount);
    // The guid equals the update's l value, so the contact links to that entry; sent twice, it
    // must still be listed once.
    String contact = "<contact guid='448054960'><entry><jid>pat@chat.example</jid></entry></contact>";
    assertTrue(feed("phonebook contacts", "<iq type='result' to='ME'><phonebookroster xmlns='jabber:iq:phonebook'>" + contact + contact
        + "</phonebookroster></iq>").contains("phonebook contacts: [Bob Builder <pat@chat.example>], new: [Bob Builder <pat@chat.example>]"));
  }

  static final String Q = "quinn@chat.example/x";

  @Test
  public void chat() throws Exception {
    assertTrue(feed("unread", message(Q, "chat", "<body>hi</body>")).contains(Q + ": hi"));
    feed(Q + " is composing", message(Q, "chat", "<composing xmlns='http://jabber.org/protocol/chatstates'/>"));
    feed("inbox: " + Q + " <" + Q + ">: note", message(Q, "normal", "<body>note</body>"));
  }

  @Test
  public void rooms() throws Exception {
    known("dora", "Dora");
    String room = "<x xmlns='jabber:x:conference' jid='den@conference.chat.example'/>";
    // An invite from a known contact names its sender and stores the room.
    feed("Dora invites you to den@conference.chat.example", message("dora@chat.example/x", "normal", room));
    assertNotNull(DataStore.findRoom("den@conference.chat.example"));
    // An invite from an unknown sender, the own echo, a member's line and a line from the room's
    // bare jid, expected as the topic.
    String seen = feed("example] topic", message("zed@chat.example/x", "normal", room.replace("den", "far")), message("den@conference.chat.example/alice", "groupchat", "<body>echo</body>"),
        message("den@conference.chat.example/dora", "groupchat", "<body>hello</body>"),
        message("den@conference.chat.example", "groupchat", "<body>topic</body>"));
    // The member's line uses the contact's name, the echo is not printed, and the unknown sender's
    // invite neither shows nor stores a room.
    assertTrue(seen.contains("[den@conference.chat.example] Dora: hello") && !seen.contains("echo\n") && !seen.contains("invites you"));
    assertNull(DataStore.findRoom("far@conference.chat.example"));
    feed("room error: gone", message("den@conference.chat.example", "error", "<body>gone</body><error type='cancel'/>"));
  }

  static final String N = "nick@chat.example/x";

  @Test
  public void specialMessages() throws Exception {
    known("nick", "Nick");
    feed("contact: Nico", message(N, "normal", "<nick xmlns='http://jabber.org/protocol/nick'>Nico</nick>"));
    feed("profile: Alice <alice@chat.example>", message(N, "normal", "<x xmlns='vcard-temp:x:update'/>"));
    feed("attention from nick", message(N, "normal", "<attention xmlns='urn:xmpp:attention:0'/>"));
    feed("system message: noon", message("chat.example", "normal", "<body>noon</body>"));
    String error = "<body>E1</body><error code='406' type='modify'><not-acceptable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>";
    // Two errors differing only in code and body; the first body must not be printed as a line of
    // its own.
    assertFalse(feed("error: E2", message(N, "error", error), message(N, "error",
        error.replace("E1", "E2").replace("406", "400"))).contains("E1\n"));
  }

  @Test
  public void presence() throws Exception {
    known("pia", "Pia");
    feed("Pia is unavailable", "<presence from='pia@chat.example/x' type='unavailable'/>");
    // Status 1 after an unavailable presence, 0 again after one with no type, which Presence reads
    // as available.
    assertEquals(1, DataStore.findContact("pia@chat.example").status);
    feed("Pia is available", "<presence from='pia@chat.example/x'/>");
    assertEquals(0, DataStore.findContact("pia@chat.example").status);
  }

  @Test
  public void serverQueries() throws Exception {
    String get = "<iq type='get' id='q' from='bob@chat.example/x' to='ME'>";
    feed("groupchat-v1", get + "<query xmlns='http://jabber.org/protocol/disco#info'/></iq>");
    // The client's ping result goes to a user with no session, so the server prints it as dropped.
    feed("drop ME -> bob@chat.example/x: <iq type='result'".replace("ME", DataStore.getOwnJid()), get + "<ping xmlns='urn:xmpp:ping'/></iq>");
    feed("<version>", get + "<query xmlns='jabber:iq:version'/></iq>");
  }
}
