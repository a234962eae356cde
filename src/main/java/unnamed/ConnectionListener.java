/*
 * Callbacks a connection listener gets: disconnect, optionally silent, and stream reset.
 */
package unnamed;

public interface ConnectionListener
{
  void disconnect(boolean silent);

  void resetConnection();
}
