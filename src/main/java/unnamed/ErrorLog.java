/*
 * Prints the place and the throwable as one line on standard error.
 */
package unnamed;

public class ErrorLog
{
  public static void log(Throwable e, String where) {
    System.err.println(where + ": " + e);
  }
}
