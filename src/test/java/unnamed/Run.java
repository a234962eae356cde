package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Starts the stand-in and the program as main does, and waits for what they print. */
class Run
{
  static final ByteArrayOutputStream out = new ByteArrayOutputStream();
  static String seen;

  /** A null socketSide starts no stand-in. */
  static ServerConnectionController start(Boolean socketSide, String... args) throws Exception {
    System.setOut(new PrintStream(out, true));
    if (socketSide != null)
      ChatServer.start("stubs/users", socketSide);
    Thread client = new Thread(() -> {
      try {
        ClientController.main(args);
      } catch (InterruptedException e) {
      }
    });
    client.setDaemon(true);
    client.start();
    while (DataStore.profile == null)
      Thread.sleep(10);
    return ServerConnectionController.getInstance(null, null);
  }

  /** Waits until the text has been printed since the last wait; seen is all printed since. */
  static String await(String text) throws InterruptedException {
    for (int i = 0; (i < 150) && !out.toString().contains(text); i++)
      Thread.sleep(100);
    seen = out.toString();
    out.reset();
    assertTrue("not printed: " + text + " in " + seen, seen.contains(text));
    return seen;
  }

  static void feed(String xml) throws Exception {
    ChatServer.route(ChatServer.parse(xml), null);
  }
}
