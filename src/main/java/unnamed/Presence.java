/*
 * Presence packet whose type is its index in TYPES; missing or unknown gives 0, available.
 */
package unnamed;

public class Presence extends Packet
{
  static final String[] TYPES = {"available", "unavailable", "subscribe", "subscribed", "unsubscribe", "unsubscribed", "error"};

  public Presence() {
    super("presence");
  }

  public int getType() {
    return Math.max(0, indexOf(TYPES, getAttribute("type")));
  }
}
