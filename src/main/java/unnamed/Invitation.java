/*
 * Holds one room invitation: the inviter's name and jid, and the room.
 */
package unnamed;

public class Invitation
{
  public String inviterName;
  public String roomJid;
  public String inviterJid;

  public Invitation(String inviterName) {
    this.inviterName = inviterName;
  }
}
