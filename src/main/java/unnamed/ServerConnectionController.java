/*
 * Manages one XMPP-style server connection over either a SocketConnection or a BoshConnection. It
 * chooses between the two transports and falls back from one to the other, queues outgoing
 * packets, and routes each incoming packet to roster, phonebook, chat, room, presence or
 * stream-setup handling. One instance, made by getInstance, is its own ConnectionListener by
 * default, so disconnect and resetConnection are reached both directly and through the listener
 * field. The boolean flags are shared state: connect and openConnection set them, the onX
 * callbacks and resetAll clear them, and sendPacket reads them to choose between sending now and
 * queuing. Every state change is also reported to the DataStore through its handle methods.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class ServerConnectionController
  implements ConnectionListener
{
  /**
   * Built once, when the class loads, from a fixed prefix plus whatever
   * ClientController.randomSuffix returns for 10000 and the current time.
   */
  public static final String clientId = "Messenger_MIDP" + ClientController.randomSuffix(10000, System.currentTimeMillis());
  /**
   * Lazily created by getInstance and never replaced afterwards.
   */
  private static ServerConnectionController instance = null;

  /**
   * Outgoing packets held for a later flushQueue. Every access synchronizes on the vector itself,
   * and clearQueue notifies on that same monitor.
   */
  private Vector sendQueue = null;
  private BoshConnection boshTransport;
  private SocketConnection socketTransport;
  private PingManager pingManager;
  private AckManager ackManager;
  private ClientController client;
  private LoginSession session;

  private String serverHost = "o.chat.example";
  private String boshUrl = "http://bosh.chat.example:80/http-bind/";

  /**
   * Transport remembered by applyTransport(true). chooseTransportType uses it once and then resets
   * it to -1.
   */
  private short pendingTransportType = -1;
  private short transportType = -1;
  private boolean connected;
  private boolean compressed;
  /**
   * connectInProgress is true from openConnection until onConnected, onConnectFailed, resetFlags
   * or resetAll. While it is set, sendAcks does nothing.
   */
  private boolean connectInProgress;
  private boolean connecting;
  private boolean restarting;
  private boolean boshFailed;
  private boolean socketFailed;
  private ConnectionListener listener;
  private PacketHandler presenceHandler;
  private MessageListener messageHandler;
  private DataStore store;
  private String domain = "chat.example";
  public static final String[] SUPPORTED_FEATURES = {"nimbuzz-mobile", "groupchat-v1"};

  public boolean isConnecting() {
    return this.connectInProgress;
  }

  public String getDomain() {
    return this.domain; }

  public ConnectionListener getListener() { return this.listener; }

  public int getTransportType() {
    return this.transportType;
  }

  public boolean isConnected() {
    return this.connected;
  }

  public void setListener(ConnectionListener listener) {
    this.listener = listener;
  }

  public void setPresenceHandler(PacketHandler presenceHandler) {
    this.presenceHandler = presenceHandler;
  }

  public void setMessageHandler(MessageListener messageHandler) {
    this.messageHandler = messageHandler;
  }

  /**
   * The int is cast to short, so only values that fit in a short survive unchanged. The value -1
   * makes chooseTransportType pick a transport from the settings again.
   */
  public void setTransportType(int type) {
    this.transportType = (short)type; }

  public void onIdle() {
  }

  void onPingTimeout() {
    this.store.handlePingTimeout();
  }

  void notifyReconnecting() {
    this.store.handleReconnecting();
  }

  void notifyClosed() {
    this.store.handleClosed();
  }

  public void stopListening() {
    this.listener.disconnect(false);
  }

  /**
   * Clears both fallback markers used by connect, so the next connect starts a fresh round through
   * both transports. stopListening invokes this method through the listener, and stream-setup
   * handling does too.
   */
  public void resetConnection() {
    this.socketFailed = false;
    this.boshFailed = false;
    this.store.handleConnectionReady();
  }

  /**
   * Called by connect once both transports have failed. It clears the markers so that a later
   * connect tries both again.
   */
  void onLoginFailed() {
    this.socketFailed = false;
    this.boshFailed = false;
    this.store.handleLoginFailed();
  }

  /**
   * Sets restarting, which makes the next stream-features packet go straight to resetConnection
   * instead of requesting compression. It also starts a new LoginSession bound to this controller.
   */
  public void initialize() {
    this.connected = false;
    this.connectInProgress = false;
    this.connecting = false;
    this.restarting = true;
    this.session = new LoginSession();
    this.session.start(this);
  }

  /**
   * Unlike resetAll, this leaves restarting, compressed, the managers and the queue
   * untouched.
   */
  void resetFlags() {
    this.connected = false;
    this.connectInProgress = false;
    this.connecting = false;
    this.store.handleFlagsReset();
  }

  /**
   * The only place that sets connected to true, which sendPacket and isActive read.
   */
  void onConnected() {
    this.connecting = false;
    this.restarting = false;
    this.connectInProgress = false;
    this.connected = true;
    this.store.handleConnectionReady();
  }

  void onConnectFailed() {
    this.connected = false;
    this.restarting = false;
    this.connectInProgress = false;
    this.connecting = false;
    this.store.handleConnectFailed();
  }

  /**
   * Returns transportType itself when it is already set. The result is never stored back into the
   * field.
   */
  int chooseTransportType() {
    short type = this.transportType;
    if (type == -1) {
      ConnectionSettings settings = DataStore.getConnectionSettings();
      if (settings != null) {
        // With transportType -1, network type 4 takes transportPreference (2 gives 2, anything
        // else gives 1), network type 2 gives 2, and anything else gives 1. Worked case: network
        // 4, preference 2 and pendingTransportType 1 returns 1 and clears the pending value.
        switch (settings.networkType) {
        case 4:
          switch (settings.transportPreference) {
          case 2:
            type = 2;
            break;
          case 1:
          default:
            type = 1;
          }
          break;
        case 2:
          type = 2;
          break;
        case 1:
        default:
          type = 1;
        }
      }
      // a pending transport only overrides the choice on network type 4
      if ((settings != null) && (settings.networkType == 4) && (this.pendingTransportType != -1)) {
        type = this.pendingTransportType;
        this.pendingTransportType = -1;
      }
    }
    return type;
  }

  /**
   * Private constructor, so getInstance is the only way to create the controller. Both transports,
   * the ack manager and the ping manager get this controller as their owner before being
   * registered with ClientController.
   */
  private ServerConnectionController(ClientController client, DataStore store)
  {
    this.client = client;
    this.store = store;
    // Defaults the listener to this object, so listener.disconnect and listener.resetConnection
    // run this class's own methods unless setListener replaces it.
    this.listener = this;
    this.socketTransport = SocketConnection.create(this);
    this.boshTransport = BoshConnection.create(this);
    this.ackManager = new AckManager(this);
    this.pingManager = new PingManager(this);
    ClientController.registerConnections(this, this.socketTransport, this.boshTransport);
    this.sendQueue = new Vector(100);
  }

  /**
   * Not synchronized. After the first call, the client and store arguments of later calls are
   * ignored.
   */
  public static ServerConnectionController getInstance(ClientController client, DataStore store) {
    if (instance == null)
      instance = new ServerConnectionController(client, store);
    return instance;
  }

  void enqueue(Packet packet)
  {
    synchronized (this.sendQueue) {
      this.sendQueue.addElement(packet);
    }
  }

  void clearQueue() {
    synchronized (this.sendQueue) {
      this.sendQueue.removeAllElements();
      // Wakes one thread, if any, that waits on the queue's monitor.
      this.sendQueue.notify();
    }
  }

  /**
   * The whole drain runs under the queue lock, so enqueue and clearQueue from other threads block
   * until it ends. An exception stops the drain, gets logged, and leaves the rest of the queue in
   * place.
   */
  public void flushQueue() {
    try {
      synchronized (this.sendQueue) {
        while (this.sendQueue.size() > 0)
        {
          sendPacket((Packet)this.sendQueue.elementAt(0));

          // The head is removed only after sendPacket returns, so a packet whose send throws stays
          // first in the queue.
          this.sendQueue.removeElementAt(0);
        }
      }
    }
    catch (Exception e) {
      ErrorLog.log(e, "ServerConnection.emptySendQueue()");
    }
  }

  /**
   * Keeping the transport stores it in pendingTransportType, which chooseTransportType uses only
   * while transportType is -1 and the network type is 4.
   */
  void applyTransport(boolean keepTransport)
  {
    if (keepTransport) {
      this.pendingTransportType = this.transportType;
    }

    this.store.handleTransportChange(keepTransport);
  }

  /**
   * Always tears down through resetFlags and resetAll.
   */
  public void disconnect(boolean silent) {
    resetFlags();
    resetAll();

    if (!silent) {
      // Setting connecting right after the reset makes sendPacket and isActive treat the
      // connection as live again while the store is told and pinging restarts.
      this.connecting = true;
      this.store.handleDisconnected();
      this.pingManager.start();
    }
  }

  /**
   * Same condition sendPacket uses to decide between sending and queuing.
   */
  boolean isActive() {
    return (this.connected) || (this.connectInProgress) || (this.connecting);
  }

  public InputStream getInputStream() {
    return this.socketTransport != null ? this.socketTransport.getInputStream() : null;
  }

  public int[] getStreamStatistics() {
    return this.socketTransport != null ? this.socketTransport.getStatistics() : null;
  }

  public void setCompression(boolean enabled) {
    if (this.socketTransport != null)
      this.socketTransport.setCompressionEnabled(enabled);
  }

  /**
   * Polling happens only when the current transport is the BOSH one (2). flushSocket below applies
   * the same guard for the socket (1).
   */
  public void pollBosh()
  {
    if (this.transportType == 2)
      this.boshTransport.poll();
  }

  public void flushSocket()
  {
    if (this.transportType == 1)
      this.socketTransport.flush();
  }

  public void sendAcks()
  {
    if (!this.connectInProgress)
      this.ackManager.sendPending();
  }

  public void pauseSocket()
  {
    if (this.socketTransport != null)
      this.socketTransport.pause();
  }

  public void resumeSocket()
  {
    if (this.socketTransport != null)
      this.socketTransport.resume();
  }

  /**
   * Any transportType other than 1 or 2, such as -1, closes nothing.
   */
  public void closeTransport()
  {
    switch (this.transportType) {
    case 1:
      this.socketTransport.close();
      break;
    case 2:
      this.boshTransport.close();
    }
  }

  /**
   * Returns the controller to an idle state. The ack and ping managers are stopped only if the
   * flags show they were running, and the open transport of the current type is disconnected.
   */
  public void resetAll()
  {
    // These checks read the flags before the lines below clear them, so the order matters.
    if ((this.connectInProgress) || (this.connected))
      this.ackManager.stop();
    if ((this.connecting) || (this.connected))
      this.pingManager.stop();
    this.ackManager.reset();
    this.pingManager.reset();
    this.compressed = false;
    this.connected = false;
    this.restarting = false;
    this.connectInProgress = false;
    this.connecting = false;
    ClientController.sessionActive = false;

    // Drops every queued outgoing packet.
    clearQueue();

    switch (this.transportType) {
    case 1:
      if (this.socketTransport.isOpen())
        this.socketTransport.disconnect();
      break;
    case 2:
      if (this.boshTransport.isOpen())
        this.boshTransport.disconnect();
      break;
    }
  }

  public void connect()
  {
    this.connected = false;
    resetFlags();

    // try the other transport until both have failed
    switch (this.transportType) {
    // Fallback trace: starting from -1 or 1, this branch sets socketFailed and tries BOSH (2). If
    // that fails, connect is called again and case 2 sets boshFailed. Both markers are then set, so
    // onLoginFailed runs. Starting from 2, the socket is tried first, and BOSH is never retried in
    // the same round.
    default:
      this.socketFailed = true;
      if (!this.boshFailed) {
        this.transportType = 2;
        openConnection();
      }
      break;
    case 2:
      this.boshFailed = true;
      if (!this.socketFailed) {
        this.transportType = 1;
        openConnection();
      }
      break;
    }

    // Both markers set means both transports have been tried. Otherwise, the connection view, if
    // one exists, is refreshed to show the new attempt.
    if ((this.socketFailed) && (this.boshFailed))
      onLoginFailed();
    else if (this.client.getConnectionView() != null)
      this.client.getConnectionView().refresh();
  }

  /**
   * Does nothing while connected is set. Otherwise it marks the attempt in progress and starts the
   * transport chosen by transportType. A type other than 1 or 2 leaves connectInProgress true with
   * nothing started.
   */
  void openConnection()
  {
    if (!this.connected) {
      this.connectInProgress = true;
      try {
        switch (this.transportType) {
        case 1:
          this.socketTransport.connect(this.serverHost, 5222);
          break;
        case 2:
          this.boshTransport.connect(this.serverHost, this.boshUrl);
        }

        // Returns only on success. Each failure path falls out of the method: SecurityException is
        // reported through onConnectFailed, OutOfMemoryError goes to ClientController, and any
        // other exception is only logged.
        return;
      } catch (SecurityException e) {
        onConnectFailed();
      } catch (OutOfMemoryError e) {
        ClientController.onOutOfMemory();
      } catch (Exception e) {
        ErrorLog.log(e, "ServerConnectionController.connect()");
      }
    }
  }

  /**
   * A null packet is ignored.
   */
  private void sendPacket(Packet packet)
  {
    if (packet == null)
      return;
    if ((this.connected) || (this.connectInProgress) || (this.connecting)) {
      // The first Message sent while PresenceState.pendingUpdate is set first publishes the
      // current status and marks the update as sent.
      if ((packet instanceof Message) && (PresenceState.pendingUpdate)) {
        PresenceState.pendingUpdate = false;
        PresenceState.updateSent = true;
        DataStore.publishStatus(ClientController.getStatus(), null);
      }

      ClientController.send(packet);
    }
    else
    {
      // While nothing is active, the listener's disconnect(false) runs, then the packet is queued.
      this.listener.disconnect(false);
      enqueue(packet);
    }
  }

  /**
   * Only one kind of change is handled per call, chosen in the order add, modify, delete. For
   * example, a change list with both added and deleted items applies only the additions.
   */
  private void processRoster(RosterItem sender, String from, Vector changes)
  {
    RosterItem[] added = ClientController.filterItems(changes, "add");
    RosterItem[] modified = ClientController.filterItems(changes, "modify");
    RosterItem[] deleted = ClientController.filterItems(changes, "delete");

    if (added != null) {
      // Additions come from a sender with no "@" whose address ends in "." plus domain, such as
      // "x." followed by the domain. They are added directly, but only for jids not already known.
      // Additions from anyone else become a contact request, and only when a sender item is given.
      if ((from.indexOf("@") == -1) && (from.endsWith("." + this.domain))) {
        for (int i = 0; i < added.length; i++) {
          RosterItem item = added[i];

          if (DataStore.findContact(item.jid) == null) {
            ClientController.updateContact(item.jid, item.getName(), 0, null);

            ClientController.queueEvent(5, item.jid, "0", 0);
          }
        }
      }
      else if (sender != null)
      {
        this.client.showContactRequest(6, sender, added);
      }

    }
    else if (modified != null) {
      for (int k = 0; k < modified.length; k++)
      {
        ClientController.updateContact(modified[k].jid, modified[k].getName(), 0, modified[k].groups);

        ClientController.queueEvent(5, modified[k].jid, "0", 0);
      }
    }
    else if (deleted != null)
    {
      // Each deleted jid is passed to updateContact with code 4 and no name or groups.
      for (int k = 0; k < deleted.length; k++)
        ClientController.updateContact(deleted[k].jid, null, 4, null);
    }
  }

  /**
   * Dispatches on the packet's class: IQ, Message, Presence, or anything else as stream-level
   * data. Each branch catches OutOfMemoryError apart from Exception because an Error is not an
   * Exception. For socket transport the reader is always resumed at the end, even after a caught
   * failure.
   */
  public void processIncoming(Packet packet)
  {
    if ((packet instanceof IqPacket)) {
      IqPacket iq = (IqPacket)packet;
      int iqType = iq.getIqType();

      try {
        // Extension queries go to the client first. The switch runs only if the packet is not one,
        // or if the client's handler returns false.
        if ((!ClientController.isExtensionQuery(iq)) || (!this.client.handleExtensionQuery(iq, iqType))) {
          switch (iqType)
          {
          // Type 1 answers only info and ping queries. Other queries of this type get no reply
          // from this method.
          case 1:
            if (ClientController.isInfoQuery(iq))
              ClientController.sendInfoResult(iq.getFrom(), iq.getId());
            else if (ClientController.isPingQuery(iq))
              ClientController.sendPingResult(iq.getFrom(), iq.getId());
            break;
          case 2:
            if (ClientController.isRosterPush(iq)) {
              if (iq.hasPayload()) {
                RosterItem[] items = ClientController.parseRosterItems(iq);
                DataStore.getRoster().addItems(items);
                // The result reuses the push's id so the server can match the reply to the push.
                sendPacket(ClientController.createResult(iq.getId()));
              }
            }
            else if (ClientController.isContactUpdate(iq)) {
              String from = iq.getFrom();
              Vector changes = ClientController.getContactChanges(iq);
              if (changes != null) {
                // A null sender means additions from outside the service address are not shown as
                // requests.
                processRoster(null, from, changes);
              }
            } else if (this.presenceHandler != null) {
              this.presenceHandler.handleIq(iq, iqType);
            }
            break;
          case 3:
            // Type 3 packets without both a query and a payload are ignored.
            if (!iq.hasQuery() || !iq.hasPayload()) {
              break;
            }
            if (ClientController.isClientQuery(iq)) {
              this.client.processClientQuery(iq, iqType);
            }
            else if (ClientController.isPhonebookUpdate(iq)) {
              Packet phonebook = iq.getChild("pb");
              if (phonebook != null) {
                Enumeration entries = phonebook.getChildren("e").elements();

                while (entries.hasMoreElements()) {
                  Object element = entries.nextElement();

                  if ((element instanceof Packet)) {
                    Packet entry = (Packet)element;
                    int localId;
                    try {
                      // A missing or non-numeric attribute makes parseInt throw
                      // NumberFormatException, so the value becomes 0. The same applies to "g"
                      // below.
                      localId = Integer.parseInt(entry.getAttribute("l"));
                    } catch (NumberFormatException e) {
                      localId = 0;
                    }

                    int groupId;
                    try
                    {
                      groupId = Integer.parseInt(entry.getAttribute("g"));
                    } catch (NumberFormatException e) {
                      groupId = 0;
                    }

                    // Local entries are matched by comparing their hashCode with the "l" value.
                    // Every match takes the group.
                    for (int k = 0; (ClientController.getPhonebookEntries() != null) && (k < ClientController.getPhonebookEntries().length); k++)
                      if (ClientController.getPhonebookEntries()[k].hashCode() == localId)
                        ClientController.getPhonebookEntries()[k].setGroup(groupId);
                  }
                }
              }
              else {
                // With no "pb" child, the phonebook and its cache are reset instead.
                this.client.resetPhonebook();
                ClientController.clearPhonebookCache();
              }

              // While pendingSyncCount is above zero, each update decrements it instead of storing
              // the phonebook. For example, a count of 2 skips storage twice and then stores on
              // the third update.
              if (SyncState.pendingSyncCount <= 0)
                DataStore.storePhonebook(ClientController.getPhonebookEntries());
              else {
                SyncState.pendingSyncCount -= 1;
              }
              // After every phonebook update, the phonebook roster for the own jid is requested.
              IqPacket request = ClientController.createPhonebookRequest(DataStore.getOwnJid());
              DataStore.onPhonebookSynced();
              sendPacket(request);
            }
            else if (ClientController.isPhonebookRoster(iq)) {
              Vector contacts = iq.getChild("phonebookroster").getChildren("contact");
              Vector newContacts = null;
              Vector allContacts = null;

              if (contacts != null) {
                Enumeration elements = contacts.elements();
                allContacts = new Vector(contacts.size());
                newContacts = new Vector(contacts.size());

                // seenJids keeps only the first contact element for each jid, so duplicates from
                // several phonebook entries are dropped.
                Vector seenJids = new Vector();

                while (elements.hasMoreElements()) {
                  Packet contact = (Packet)elements.nextElement();

                  int guid = Integer.parseInt(contact.getAttribute("guid"));

                  Packet jidElement = contact.getChild("entry").getChild("jid");

                  if (jidElement != null) {
                    String jid = jidElement.getText();
                    // The display name defaults to the part of the jid before "@", for example
                    // "bob" for "bob@host". A matching phonebook guid replaces it with that
                    // entry's name.
                    RosterItem item = new RosterItem(jid, jid.substring(0, jid.indexOf("@")), "none", "none", 0, null);

                    for (int k = 0; k < ClientController.getPhonebookEntries().length; k++) {
                      if (ClientController.getPhonebookEntries()[k].getGuid() == guid) {
                        item.setNickname(ClientController.getPhonebookEntries()[k].getName());
                        break;
                      }
                    }

                    if (!seenJids.contains(jid)) {
                      seenJids.addElement(jid);

                      if (DataStore.findContact(jid) == null) {
                        newContacts.addElement(item);
                        allContacts.addElement(item);
                      } else {
                        allContacts.addElement(item);
                      }
                    }
                  }
                }
              }

              // Both vectors stay null when the roster has no contact children. allContacts holds
              // every unique jid, and newContacts only those not yet in the store.
              Object[] result = { allContacts, newContacts };

              EventDispatcher.getInstance().dispatch(result, 3, 3);
            } else if (this.presenceHandler != null) {
              this.presenceHandler.handleIq(iq, iqType);
            }
            break;
          // Type 4 goes to the client when it is a client query, and to the presence handler
          // otherwise.
          case 4:
            if (!ClientController.isClientQuery(iq)) {
              if (this.presenceHandler != null) {
                this.presenceHandler.handleIq(iq, iqType);
              }
            }
            else this.client.processClientQuery(iq, iqType);
            break;
          default:
            break;
          }
        }
      }
      catch (OutOfMemoryError e) {
        ClientController.onOutOfMemory();
      }
      catch (Exception e) {
        ErrorLog.log(e, "ServerConnectionController.processIqBlock()");
      }
    }
    else if ((packet instanceof Message)) {
      Message message = (Message)packet;
      try {
        String body = message.getBody();
        String from = message.getFrom();

        RosterItem item = null;
        String thread = message.getThread();

        boolean noResource = false;

        // In message type 3, the resource is the sender's nick within the room. For example, from
        // "room@conf/alice" gives the jid "alice@" plus domain. With no resource, noResource marks
        // the message as a room notice and item stays null.
        if (message.getMessageType() == 3) {
          int slash = from.indexOf("/");

          if (slash != -1) {
            String nick = from.substring(slash + 1);

            String jid = nick + "@" + this.domain;

            item = DataStore.findContact(jid);

            if (item == null)
              item = new RosterItem(jid, nick, null, null, 0, null);
          }
          else {
            noResource = true;
          }
        } else {
          item = DataStore.findContact(from);

          if (item == null) {
            // An unknown sender whose address contains "@conference", ignoring case, is treated as
            // a room: it is looked up or created and added to the store. Any other unknown sender
            // gets a transient RosterItem that is not stored.
            if (from.toLowerCase().indexOf("@conference") != -1) {
              item = DataStore.findRoom(from);

              if (item == null) {
                item = new RosterItem(from, null, null, null, 0, null, false);

                DataStore.addRoom(item);
              }
            } else {
              item = new RosterItem(from, null, null, null, 0, null);
            }

          }

        }

        // Special messages are checked in a fixed order, and the first match wins. Ordinary chat,
        // room and error handling runs only when none match and the message is not ignored.
        if (ClientController.isNicknameUpdate(message)) {
          if (item != null) {
            String nickname = ClientController.getNickname(message);

            if (nickname != null) {
              item.setNickname(nickname);

              DataStore.saveContact(item);

              this.client.getContactList().updateItem(item);
            }
          }
        }
        else if (ClientController.isProfileUpdate(message)) {
          ClientController.getProfileManager().reload(DataStore.getUserName());
        } else if (ClientController.isRosterUpdate(message)) {
          ClientController.onRosterUpdate();

          Vector changes = ClientController.getRosterChanges(message);

          if (changes != null) {
            processRoster(item, from, changes);
          }
        }
        else if (ClientController.isInvitation(message)) {
          String inviterJid = ClientController.getInviterJid(message);

          // Invitations are acted on only from known contacts. The room is joined at once with the
          // own profile nickname, and then the invitation is shown.
          RosterItem inviter = DataStore.findContact(inviterJid);
          if (inviter != null)
          {
            String roomJid = ClientController.getRoomJid(message);
            ClientController.joinRoom(roomJid, DataStore.getOwnProfile().nickname, true, null);

            String inviterName = inviterJid.substring(0, inviterJid.indexOf("@"));

            Invitation invitation = new Invitation(inviterName);
            invitation.roomJid = roomJid;
            invitation.inviterJid = inviterJid;

            this.client.showInvitation(invitation, inviter);
          }
        }
        else if (ClientController.isAlert(message)) {
          ClientController.onAlert();

          this.client.showAlert(message);
        }
        else if (ClientController.isSystemMessage(message)) {
          ClientController.onSystemMessage();

          this.client.showSystemMessage(message);
        }
        else if (!ClientController.isIgnored(message)) {
          switch (message.getMessageType()) {
          case 1:
            {
              if (item != null) {
                int chatState = message.getChatState();

                // A chat state of -1 means the message carries a body. It is stored, and a
                // notification plays only when a message handler is set.
                if (chatState == -1) {
                  ClientController.onChatMessage();
                  if ((body != null) && (body.length() > 0)) {
                    DataStore.addMessage(1, new DataStore(0, item.jid, item.getDisplayName(), thread, false), body);

                    if (this.messageHandler != null) {
                      this.messageHandler.onMessage(1);

                      this.client.playNotification(3);
                    }
                  }
                } else {
                  // In this branch chatState is never -1, so chatStateActive always becomes true
                  // here.
                  item.chatStateActive = (chatState != -1);

                  this.client.showChatMessage(item, null, null, chatState);
                }
              }
              break;
            }
          case 2:
            {
              if (item != null) {
                // The sender's resource, if any, is recorded on the item before the message is
                // shown.
                String resource = RosterItem.extractResource(from);

                if (resource != null)
                  item.setResource(resource);
                int chatState = message.getChatState();
                item.chatStateActive = (chatState != -1);

                this.client.showChatMessage(item, body, thread, chatState);

                if ((body != null) && (body.length() > 0) && (this.messageHandler != null)) {
                  this.messageHandler.onMessage(2);

                  this.client.playNotification(2);
                }
              }
              break;
            }
          case 3:
            {
              // Room messages are dropped when no room manager exists or the room is unknown.
              Object room = null;
              String roomJid = ClientController.getRoomJid(message);
              if (this.client.getRoomManager() != null) {
                room = this.client.getRoomManager().getRoom(roomJid);
              }

              if (room != null) {
                // Own messages echoed by the room are skipped by a case-insensitive prefix test.
                // For example, own jid "alice@d/res" starts with item jid "alice@d".
                if (noResource) {
                  this.client.showRoomNotice(room, body);
                } else if ((item != null) && (!DataStore.getOwnJid().toLowerCase().startsWith(item.jid.toLowerCase()))) {
                  this.client.showRoomMessage(room, item, body, thread);

                  if ((body != null) && (body.length() > 0) && (this.messageHandler != null)) {
                    this.messageHandler.onMessage(3);

                    this.client.playNotification(2);
                  }
                }
              }
              break;
            }
          case 5:
            // Errors with an empty or null body are not shown.
            if ((body != null) && (body.compareTo("") != 0)) {
              if (!ClientController.isRoomError(message)) {
                // One specific combination of error code, type and condition is suppressed. Every
                // other non-room error is shown.
                boolean ignored = (message.getErrorCode() == 406)
                    && (ClientController.getErrorType(message) == 3)
                    && (ClientController.getErrorCondition(message) == 5);
                if (!ignored)
                  this.client.showError(body, true, true);
              }
              else {
                this.client.showRoomError(body);
              }
            }
            break;
          default:
            break;
          }
        }
      }
      catch (OutOfMemoryError e) {
        ClientController.onOutOfMemory();
      } catch (Exception e) {
        ErrorLog.log(e, "ServerConnectionController.processMessageBlock()");
      }
    } else if ((packet instanceof Presence)) {
      Presence presence = (Presence)packet;
      try {
        // Presence is passed with its type to the store, which does all of the handling.
        DataStore.updatePresence(presence, presence.getType());
      } catch (OutOfMemoryError e) {
        ClientController.onOutOfMemory();
      } catch (Exception e) {
        ErrorLog.log(e, "ServerConnectionController.processPresenceBlock()");
      }
    } else {
      try {
        // During stream setup, stream features drive three steps: turning on digest
        // authentication, recording zlib support, and then either requesting compression or
        // marking the connection ready.
        if (ClientController.isStreamFeatures(packet))
        {
          // Digest is enabled when any offered mechanism equals "DIGEST-MD5", ignoring case. Once
          // it is enabled, the mechanisms are no longer checked.
          if (!DataStore.isDigestEnabled()) {
            String[] mechanisms = ClientController.getMechanisms(packet);
            if (mechanisms != null)
            {
              for (int j = 0; j < mechanisms.length; j++) {
                if (mechanisms[j].toUpperCase().equals("DIGEST-MD5")) {
                  DataStore.enableDigest();
                  break;
                }

              }

            }

          }

          // zlib support is recorded only for the socket transport, and only when compression is
          // enabled on it.
          if ((this.transportType == 1) && (this.socketTransport.isCompressionEnabled()))
          {
            String[] methods = ClientController.getCompressionMethods(packet);
            boolean zlibSupported = false;
            if (methods != null) {
              for (String method : methods)
                if (method.toLowerCase().compareTo("zlib") == 0) {
                  zlibSupported = true;
                  break;
                }
            }
            this.socketTransport.setCompressionSupported(zlibSupported);
          }

          // The first features packet after connecting requests zlib if it is supported and not
          // yet active. When restarting, or when the transport is not BOSH, or when the stream
          // is already compressed, the connection is marked ready instead.
          if ((!this.restarting) && (this.socketTransport.isCompressionSupported()) && (!this.socketTransport.isCompressionActive()))
          {
            sendPacket(ClientController.createCompressRequest("zlib"));
          }
          else if ((this.restarting) || (this.transportType != 2) || (this.compressed)) {
            this.listener.resetConnection();
          }
        } else if (ClientController.isChallenge(packet)) {
          sendPacket(ClientController.createChallengeResponse(packet));
        } else if ((!this.restarting) && (ClientController.isCompressed(packet)))
        {
          // A compressed reply sets the compressed flag, which resetAll clears again, and marks the
          // connection ready.
          this.compressed = true;
          this.listener.resetConnection();
        }
        else if (this.presenceHandler != null)
          this.presenceHandler.handlePacket(packet);
      }
      catch (OutOfMemoryError e) {
        ClientController.onOutOfMemory();
      } catch (Exception e) {
        ErrorLog.log(e, "ServerConnectionController.processJabberDataBlock()");
      }
    }
    // For the socket transport, reading continues after every packet, whatever branch or failure
    // handled it.
    if (this.transportType == 1) {
      this.socketTransport.continueReading();
    }
  }
}
