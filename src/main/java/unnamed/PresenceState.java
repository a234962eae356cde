package unnamed;

public class PresenceState
{
  /**
   * Set while a status change waits to be published with the next outgoing message.
   */
  public static boolean pendingUpdate;
  public static boolean updateSent;
}
