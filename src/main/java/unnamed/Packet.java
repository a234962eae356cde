/*
 * One XML element: name, attributes, children and text. read builds packets from a stream with the
 * JDK's StAX reader, namespace awareness off, and toString writes one back as XML.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class Packet
{
  public final String name;
  private String text;
  private Hashtable attributes = new Hashtable();
  public Vector children = new Vector();

  public Packet(String name) {
    this.name = name;
  }

  public static Packet create(String name) {
    if (name.equals("iq"))
      return new IqPacket();
    if (name.equals("message"))
      return new Message();
    if (name.equals("presence"))
      return new Presence();
    return new Packet(name);
  }

  /** A null value sets nothing, so optional attributes can be chained without checks. */
  public Packet set(String attribute, String value) {
    if (value != null)
      this.attributes.put(attribute, value);
    return this;
  }

  public Packet setText(String text) {
    this.text = text;
    return this;
  }

  public Packet add(Packet child) {
    this.children.addElement(child);
    return this;
  }

  public String getAttribute(String attribute) {
    return (String)this.attributes.get(attribute);
  }

  public String getFrom() {
    return getAttribute("from");
  }

  public String getText() {
    return this.text;
  }

  /** The text of getChild(name), or null when there is no such child. */
  public String getText(String name) {
    Packet child = getChild(name);
    return child != null ? child.text : null;
  }

  public Packet getChild(String name) {
    return find(name, null);
  }

  /** First descendant, depth first, with that name and xmlns attribute; a null argument matches any. */
  public Packet find(String name, String xmlns) {
    for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
      Packet child = (Packet)e.nextElement();
      if (((name == null) || name.equals(child.name)) && ((xmlns == null) || xmlns.equals(child.getAttribute("xmlns"))))
        return child;
      child = child.find(name, xmlns);
      if (child != null)
        return child;
    }
    return null;
  }

  public Vector getChildren(String name) {
    Vector found = new Vector();
    for (Enumeration e = this.children.elements(); e.hasMoreElements();) {
      Packet child = (Packet)e.nextElement();
      if (child.name.equals(name))
        found.addElement(child);
    }
    return found.size() > 0 ? found : null;
  }

  static int indexOf(String[] names, String value) {
    for (int i = 0; i < names.length; i++)
      if (names[i].equals(value))
        return i;
    return -1;
  }

  public static XMLStreamReader reader(InputStream in) throws XMLStreamException {
    XMLInputFactory factory = XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
    factory.setProperty(XMLInputFactory.IS_COALESCING, true);
    // XMPP forbids DTDs, so no entity from the peer is ever expanded
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    return factory.createXMLStreamReader(in, "UTF-8");
  }

  /**
   * The next top-level element. A stream header comes back at once, without reading its children,
   * so the packets inside it are read one by one. Null at the end of the stream.
   */
  public static Packet read(XMLStreamReader reader) throws XMLStreamException {
    return read(reader, null);
  }

  private static Packet read(XMLStreamReader reader, Packet parent) throws XMLStreamException {
    while (reader.hasNext()) {
      switch (reader.next()) {
      case XMLStreamReader.CHARACTERS:
        if (parent != null)
          parent.text = parent.text == null ? reader.getText() : parent.text + reader.getText();
        break;
      case XMLStreamReader.END_ELEMENT:
        return null;
      case XMLStreamReader.START_ELEMENT:
        Packet packet = create(reader.getLocalName());
        for (int i = 0; i < reader.getAttributeCount(); i++) {
          // the reader splits off an attribute's prefix even with namespace awareness off
          String prefix = reader.getAttributePrefix(i);
          packet.set((prefix == null) || prefix.isEmpty() ? reader.getAttributeLocalName(i) : prefix + ":" + reader.getAttributeLocalName(i),
              reader.getAttributeValue(i));
        }
        if (!packet.name.equals("stream:stream"))
          for (Packet child; (child = read(reader, packet)) != null;)
            packet.add(child);
        return packet;
      }
    }
    return null;
  }

  public static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
  }

  public String toString() {
    StringBuffer xml = new StringBuffer("<").append(this.name);
    for (Enumeration e = this.attributes.keys(); e.hasMoreElements();) {
      String key = (String)e.nextElement();
      xml.append(' ').append(key).append("='").append(escape(getAttribute(key))).append('\'');
    }
    if ((this.text == null) && (this.children.size() == 0))
      return xml.append("/>").toString();
    xml.append('>').append(this.text != null ? escape(this.text) : "");
    for (Enumeration e = this.children.elements(); e.hasMoreElements();)
      xml.append(e.nextElement());
    return xml.append("</").append(this.name).append('>').toString();
  }
}
