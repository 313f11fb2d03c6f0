package selrilor;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stubs.ChatServer;
import unnamed.Message;
import unnamed.XmlCodec;

/**
 * The other account: a plain protocol client on the chat server stand-in, speaking the same frames
 * and XML as the MIDlet.
 */
public class Peer {
  private final Socket socket;
  private final OutputStream out;
  public final List<Message> received = new ArrayList<Message>();
  private int nextId = 1;

  public Peer() throws Exception {
    socket = new Socket("127.0.0.1", 2002);
    out = socket.getOutputStream();
    final InputStream in = socket.getInputStream();
    new Thread() {
      public void run() {
        try {
          String frame;
          // The reader collects every parsed frame. It stops at the end of the stream or on any
          // exception, after which await only times out.
          while ((frame = ChatServer.readFrame(in)) != null) {
            Message m = XmlCodec.parse(frame);
            synchronized (received) {
              received.add(m);
            }
          }
        } catch (Exception e) {
          // closed
        }
      }
    }.start();
  }

  /** Sends a request with the given attribute pairs and returns its id. */
  public String send(String type, int service, String... attributes) throws Exception {
    Message m = new Message();
    m.type = type;
    // Request ids run p1, p2 and so on for each Peer.
    m.id = "p" + nextId++;
    m.service = service;
    // Attributes come in name/value pairs. An odd count throws.
    for (int i = 0; i < attributes.length; i += 2) {
      m.put(attributes[i], attributes[i + 1]);
    }
    byte[] payload = XmlCodec.toXml(m).getBytes();
    // The frame is "req:", the payload length in bytes, ":" and then the payload.
    out.write(("req:" + payload.length + ":").getBytes());
    out.write(payload);
    out.flush();
    return m.id;
  }

  /** Waits for a message of the given type whose attribute holds the given value. */
  public Message await(String type, String attribute, String value) throws Exception {
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      synchronized (received) {
        for (Message m : received) {
          // A null attribute matches any message of the type.
          if (type.equals(m.type) && (attribute == null || value.equals(m.get(attribute)))) {
            // The match is removed so a later await cannot return it again.
            received.remove(m);
            return m;
          }
        }
      }
      Thread.sleep(50);
    }
    fail("the peer got no " + type + " " + attribute + "=" + value);
    return null;
  }

  /** Logs in with a fresh account whose IM service is itself; returns the service id. */
  public static Peer account(String login, String password) throws Exception {
    Peer p = new Peer();
    // Each step waits for its reply before the next one. The service id comes from the add-service
    // reply.
    p.send("register", 0, "login", login, "password", password, "email", login + "@mail.example", "version", "9.9");
    p.await("ok", "request", "register");
    p.send("add-service", 0, "type", "MSN", "login", login, "password", password);
    p.service = p.await("ok", "request", "add-service").service;
    p.send("connect-service", p.service);
    p.await("service-connected", null, null);
    return p;
  }

  /** The id of the peer's own IM service. */
  public int service;

  public void close() throws Exception {
    socket.close();
  }
}
