/*
 * Checks reading and writing of Packet and the login digest.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PacketTest
{
  @Test
  public void readsNestedChildrenAndText() throws Exception {
    Packet packet = ChatServer.parse("<iq><query><item><jid>a &amp; &lt;b&gt;</jid></item><item/></query></iq>");
    assertTrue(packet instanceof IqPacket);
    // getChild searches all descendants, so it finds the nested jid; entities come back decoded in
    // one text.
    assertEquals("a & <b>", packet.getChild("jid").getText());
    assertEquals(2, packet.getChild("query").getChildren("item").size());
    // getChildren looks only at direct children and gives null, not an empty list, when none
    // match.
    assertNull(packet.getChildren("item"));
    assertTrue(packet.toString().contains("a &amp; &lt;b&gt;"));
  }

  @Test
  public void digestMatchesRfc2831() throws Exception {
    String[] example = {"chris", "elwood.innosoft.com", "secret", "OA6MG9tEQGm2hh", "OA6MHXh6VqTrRk", "imap/elwood.innosoft.com"};
    // The AUTHENTICATE method gives the client's response, the empty method the server's rspauth,
    // as ChatServer uses them.
    assertEquals("d388dad90d4bbd760a152321f2143af7", ClientController.digestResponse(example[0], example[1], example[2], example[3], example[4], example[5], "AUTHENTICATE"));
    assertEquals("ea40f60335c427b5527b84dbabcdfffd", ClientController.digestResponse(example[0], example[1], example[2], example[3], example[4], example[5], ""));
  }
}
