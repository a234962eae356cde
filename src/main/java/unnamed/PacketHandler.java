/*
 * Takes incoming packets; iq packets come separately with their type number.
 */
package unnamed;

public interface PacketHandler
{
  void handleIq(IqPacket iq, int iqType);

  void handlePacket(Packet packet);
}
