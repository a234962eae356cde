/*
 * Callback that is handed one message event as an int type.
 */
package unnamed;

public interface MessageListener
{
  void onMessage(int type);
}
