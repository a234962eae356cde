package unnamed;

/**
 * Hands every event to the ClientController that the start made, which shows it.
 */
public class EventDispatcher
{
  private static EventDispatcher instance = new EventDispatcher();

  public static EventDispatcher getInstance() {
    return instance;
  }

  public void dispatch(Object data, int type, int kind) {
    ClientController.instance.showEvent(data, type, kind);
  }
}
