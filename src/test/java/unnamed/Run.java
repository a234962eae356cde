package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Starts the stand-in and the program as main does, and waits for what they print.
 */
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
    await("logged in as " + args[0] + "@chat.example/Messenger_MIDP", "login failed");
    return ServerConnectionController.getInstance(null, null);
  }

  /** Waits until one of the texts has been printed since the last wait; seen is all printed since. */
  static String await(String... texts) throws InterruptedException {
    for (int i = 0; i < 150; i++) {
      String printed = out.toString();
      for (String text : texts)
        if (printed.contains(text)) {
          out.reset();
          return seen = printed;
        }
      Thread.sleep(100);
    }
    assertTrue("not printed: " + texts[0] + " in " + out, false);
    return null;
  }

  static void feed(String xml) throws Exception {
    ChatServer.route(ChatServer.parse(xml), null);
  }
}
