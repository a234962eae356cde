/*
 * Reads a message packet's fields as plain values: child texts, the type and first chat state as
 * indexes into TYPES and CHAT_STATES, and the error child's numeric code.
 */
package unnamed;

public class Message extends Packet
{
  static final String[] TYPES = {"", "normal", "chat", "groupchat", "headline", "error"};
  static final String[] CHAT_STATES = {"active", "composing", "paused", "inactive", "gone"};

  public Message() {
    super("message");
  }

  public String getBody() {
    return getText("body");
  }

  public String getThread() {
    return getText("thread");
  }

  /**
   * An absent or unknown type counts as normal (1).
   */
  public int getMessageType() {
    return Math.max(1, indexOf(TYPES, getAttribute("type")));
  }

  public int getChatState() {
    for (int i = 0; i < CHAT_STATES.length; i++)
      if (getChild(CHAT_STATES[i]) != null)
        return i;
    return -1;
  }

  public int getErrorCode() {
    try {
      // A missing error child, a missing code or a non-numeric code all throw here and give 0.
      return Integer.parseInt(getChild("error").getAttribute("code"));
    } catch (Exception e) {
      return 0;
    }
  }
}
