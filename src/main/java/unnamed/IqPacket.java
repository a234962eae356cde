/*
 * An iq stanza whose type maps to the index of TYPES: get 1, set 2, result 3, error 4.
 */
package unnamed;

public class IqPacket extends Packet
{
  static final String[] TYPES = {"", "get", "set", "result", "error"};

  public IqPacket() {
    super("iq");
  }

  public int getIqType() {
    return indexOf(TYPES, getAttribute("type"));
  }

  public String getId() {
    return getAttribute("id");
  }

  public boolean hasQuery() {
    return this.children.size() > 0;
  }

  public boolean hasPayload() {
    Packet query = hasQuery() ? (Packet)this.children.elementAt(0) : null;
    // True only when the first child has children or text, so an empty query element counts as
    // having no payload.
    return (query != null) && ((query.children.size() > 0) || (query.getText() != null));
  }
}
