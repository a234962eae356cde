package unnamed;

/**
 * Filled by the start from its arguments; chooseTransportType reads both.
 */
public class ConnectionSettings
{
  public int networkType = 1;
  public int transportPreference = 1;
}
