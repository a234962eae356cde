/*
 * The socket transport (1). connect opens the socket and reads in its own thread; each top-level
 * packet goes to the owner, and the next one is read once the owner calls continueReading.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;
import javax.xml.stream.XMLStreamReader;

public class SocketConnection
{
  private ServerConnectionController owner;
  private Socket socket;
  private InputStream in;
  private OutputStream out;
  /** packets in, packets out, bytes in, bytes out */
  private int[] statistics = new int[4];
  /**
   * Callers set enabled and supported; active is set when the server confirms compression, and
   * close clears supported and active but not enabled.
   */
  private boolean compressionEnabled;
  private boolean compressionSupported;
  private boolean compressionActive;
  /**
   * While set, the reader thread holds each newly read packet before counting or delivering it,
   * until resume or close wakes it.
   */
  private boolean paused;
  /**
   * Cleared as each packet is delivered; the reader waits for continueReading to set it before
   * parsing the next packet.
   */
  private boolean reading;

  private SocketConnection(ServerConnectionController owner) {
    this.owner = owner;
  }

  public static SocketConnection create(ServerConnectionController owner) {
    return new SocketConnection(owner);
  }

  public void connect(String host, int port) {
    // Returns at once; success comes back through onConnected, and a socket that cannot be opened
    // through onConnectFailed.
    new Thread(() -> run(host, port)).start();
  }

  private void run(String host, int port) {
    // Kept local so the thread can compare it with this.socket and see when close or a later
    // connect has replaced it.
    Socket socket = null;
    try {
      socket = new Socket(host, port);
      synchronized (this) {
        this.socket = socket;
        this.statistics = new int[4];
        this.paused = false;
        // counts the bytes as they come off the wire, before any inflating
        this.in = new FilterInputStream(socket.getInputStream()) {
          public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // read returns -1 at the end of the stream, which must not lower the count.
            SocketConnection.this.statistics[2] += Math.max(n, 0);
            return n;
          }
        };
        this.out = socket.getOutputStream();
      }
      // Our header is written before the owner is told, so it precedes anything the owner then
      // sends.
      writeHeader();
      this.owner.onConnected();
      XMLStreamReader reader = Packet.reader(this.in);
      for (Packet packet; (packet = Packet.read(reader)) != null;) {
        if (packet.name.equals("stream:stream"))
          continue;
        synchronized (this) {
          while (this.paused && (this.socket == socket))
            wait();
          this.statistics[0]++;
          this.reading = false;
          // under the lock, so no send writes between the switch to zlib and the new header
          if (packet.name.equals("compressed")) {
            // The inflater wraps the counting stream, so statistics[2] keeps counting the
            // compressed bytes off the wire.
            this.in = new InflaterInputStream(this.in);
            // Sync flush makes each flush in write push out complete compressed data the peer can
            // inflate at once.
            this.out = new DeflaterOutputStream(socket.getOutputStream(), true);
            this.compressionActive = true;
          }
          // Both compression and a successful SASL login restart the stream, which needs a fresh
          // header.
          if (packet.name.equals("compressed") || packet.name.equals("success"))
            writeHeader();
        }
        // the new reader waits for the server's header, so it is made after ours went out
        if (packet.name.equals("compressed"))
          reader = Packet.reader(this.in);
        this.owner.processIncoming(packet);
        synchronized (this) {
          // Also ends when close sets socket to null, so a closed connection never leaves this
          // thread waiting.
          while (!this.reading && (this.socket == socket))
            wait();
        }
        if (this.socket != socket)
          return;
      }
      // A normal end of stream takes the error path, so the owner hears that the connection
      // closed.
      throw new IOException("end of stream");
    } catch (Exception e) {
      // No socket means the connect itself failed; a socket no longer current was closed or
      // replaced by us, and nobody is told.
      if (socket == null) {
        this.owner.onConnectFailed();
      } else if (socket == this.socket) {
        close();
        this.owner.notifyClosed();
      }
    }
  }

  private void writeHeader() throws IOException {
    write("<stream:stream to='" + this.owner.getDomain() + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>");
  }

  private synchronized void write(String xml) throws IOException {
    byte[] bytes = xml.getBytes("UTF-8");
    this.out.write(bytes);
    this.out.flush();
    // Counts UTF-8 bytes before any deflating, unlike statistics[2], which counts what came off
    // the wire.
    this.statistics[3] += bytes.length;
  }

  public void send(Packet packet) {
    try {
      write(packet.toString());
      this.statistics[1]++;
    } catch (Exception e) {
      ErrorLog.log(e, "SocketConnection.send()");
    }
  }

  public synchronized void flush() {
    try {
      if (this.out != null)
        this.out.flush();
    } catch (IOException e) {
      ErrorLog.log(e, "SocketConnection.flush()");
    }
  }

  public synchronized boolean isOpen() {
    return this.socket != null;
  }

  public void disconnect() {
    try {
      write("</stream:stream>");
    } catch (Exception e) {
    }
    close();
  }

  /** Closes the socket without ending the stream; the reader, seeing it caused this itself, tells no one. */
  public synchronized void close() {
    try {
      if (this.socket != null)
        this.socket.close();
    } catch (IOException e) {
      ErrorLog.log(e, "SocketConnection.close()");
    }
    // A null socket makes isOpen false and, with notifyAll, lets a waiting reader see its socket
    // is gone and return.
    this.socket = null;
    this.compressionSupported = false;
    this.compressionActive = false;
    notifyAll();
  }

  public synchronized void continueReading() {
    this.reading = true;
    notifyAll();
  }

  public synchronized void pause() {
    this.paused = true;
  }

  public synchronized void resume() {
    this.paused = false;
    notifyAll();
  }

  public InputStream getInputStream() {
    return this.in;
  }

  /**
   * The live array, replaced on each connect, so a reference kept across a reconnect stops
   * updating.
   */
  public int[] getStatistics() {
    return this.statistics;
  }

  public void setCompressionEnabled(boolean enabled) {
    this.compressionEnabled = enabled;
  }

  public boolean isCompressionEnabled() {
    return this.compressionEnabled;
  }

  public void setCompressionSupported(boolean supported) {
    this.compressionSupported = supported;
  }

  public boolean isCompressionSupported() {
    return this.compressionSupported;
  }

  public boolean isCompressionActive() {
    return this.compressionActive;
  }
}
