/*
 * Walks one socket login through acks, pausing, a ping timeout, reconnects and a send while
 * offline; each await waits for the output of the step before it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class ConnectionTest
{
  static final String CHAT = "<message type='chat' from='bob@chat.example/x' to='alice@chat.example'><body>";

  @Test
  public void acksPausesReconnectsQueuesAndExits() throws Exception {
    PingManager.interval = 2000;
    ServerConnectionController controller = Run.start(true, "alice", "alice-secret", "1");
    Run.await("logged in as alice");
    Run.await("ack from alice@chat.example");

    controller.pauseSocket();
    Run.feed(CHAT + "paused</body></message>");
    // Nothing may be printed while the socket is paused; resume releases the held message.
    Thread.sleep(500);
    assertFalse(Run.out.toString().contains("bob@chat.example/x: paused"));
    controller.resumeSocket();
    Run.await("bob@chat.example/x: paused");

    // paused, the next ping round times out; the reconnect takes BOSH
    controller.pauseSocket();
    Run.await("ping timeout");
    Run.await("logged in as alice");
    assertEquals(2, controller.getTransportType());

    // Ending the session on the server makes the client log in again, now back over the socket
    // (1).
    ChatServer.end("alice@chat.example");
    assertTrue(Run.await("logged in as alice").contains("closed by the server"));
    assertEquals(1, controller.getTransportType());

    controller.disconnect(true);
    Run.await("session end alice");
    // Sent while disconnected, it must arrive once initialize reconnects.
    ClientController.send(new Message().set("to", "bob@chat.example").add(new Packet("body").setText("queued")));
    controller.initialize();
    Run.await("queued");
    controller.disconnect(true);
    // Fed straight to the controller while disconnected, the roster push must still show its id in
    // the output.
    controller.processIncoming(ChatServer.parse("<iq type='set' id='p9'><query xmlns='jabber:iq:roster'><item jid='x@y'/></query></iq>"));
    Run.await("id='p9'");
  }
}
