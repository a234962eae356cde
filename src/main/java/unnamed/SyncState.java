package unnamed;

public class SyncState
{
  /**
   * Phonebook updates still to come before one is stored.
   */
  public static int pendingSyncCount;
}
