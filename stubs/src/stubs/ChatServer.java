/*
 * Stand-in for the chat server at chat-server.example:2002, which cannot be had here. It speaks the
 * client's protocol (frames "prefix:length:payload" whose payload is XmlCodec's <req> XML, read and
 * written with the project's own Message and XmlCodec), binds to 127.0.0.1 only and keeps everything
 * in memory: accounts, their IM services and buddies, presence, authorization requests, password
 * resets and payment details. The IM networks themselves are served from its own accounts: a
 * service connects when its login and password are those of an account here, and a buddy is the
 * account whose login is the buddy's name.
 *
 * java stubs.ChatServer [port] [--min-version 1.0.0] [--trial-days 30] [--avatar buddy.png]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Message;
import unnamed.XmlCodec;

public class ChatServer implements Runnable {
  public static class Account {
    public String login, password, email, phone;
    public long created = System.currentTimeMillis();
    public String status = "available", message = "";
    public boolean away, idle;
    public List<Service> services = new ArrayList<Service>();
    public List<Buddy> buddies = new ArrayList<Buddy>();
    public List<String> payments = new ArrayList<String>();
    List<Message> waitingRequests = new ArrayList<Message>();
    Session session;

    public boolean online() {
      return session != null;
    }
  }

  public static class Service {
    public int id, port;
    public String type, login, password, server;
    public boolean secure, specifyServer, specifyPort, specifySecurity, connected;
  }

  public static class Buddy {
    public int id, serviceId;
    public String name, alias = "", group = "Buddies";
    public boolean blocked, authorized;
    public Map<String, String> details = new LinkedHashMap<String, String>();
  }

  public final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
  /** Logins whose password reset was asked for with a known address. */
  public final List<String> resets = new ArrayList<String>();
  private final List<Session> sessions = new ArrayList<Session>();
  private ServerSocket socket;
  private String minVersion;
  private long trialMillis = 30L * 24 * 3600 * 1000;
  private String avatar;
  private int nextId = 1;

  public static void main(String[] args) throws IOException {
    ChatServer server = start(args);
    System.out.println("Chat server stand-in listening on 127.0.0.1:" + server.socket.getLocalPort());
  }

  public static ChatServer start(String... args) throws IOException {
    ChatServer server = new ChatServer();
    int port = 2002;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("--min-version")) {
        server.minVersion = args[++i];
      } else if (args[i].equals("--trial-days")) {
        server.trialMillis = Long.parseLong(args[++i]) * 24 * 3600 * 1000;
      } else if (args[i].equals("--avatar")) {
        StringBuilder hex = new StringBuilder();
        for (byte b : Files.readAllBytes(Paths.get(args[++i]))) {
          hex.append(String.format("%02x", b & 0xff));
        }
        server.avatar = hex.toString();
      } else {
        port = Integer.parseInt(args[i]);
      }
    }
    server.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    new Thread(server, "chat-server").start();
    return server;
  }

  public void run() {
    try {
      while (true) {
        Session session = new Session(socket.accept());
        synchronized (this) {
          sessions.add(session);
        }
        new Thread(session, "chat-session").start();
      }
    } catch (IOException e) {
      System.out.println("Chat server stand-in stopped.");
    }
  }

  public synchronized void stop() throws IOException {
    socket.close();
    for (Session s : new ArrayList<Session>(sessions)) {
      s.close();
    }
  }

  private static int compareVersions(String a, String b) {
    String[] x = a.split("\\."), y = b.split("\\.");
    for (int i = 0; i < Math.max(x.length, y.length); i++) {
      int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
      int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
      if (p != q) {
        return p < q ? -1 : 1;
      }
    }
    return 0;
  }

  private static Message reply(String type, String id, int service) {
    Message m = new Message();
    m.type = type;
    m.id = id;
    m.service = service;
    return m;
  }

  /** The status code the client maps: 0 offline, 2 available, 3 busy, 4 invisible, 5 away, 6 idle. */
  private int statusCode(Account owner, Buddy b) {
    Account other = accounts.get(b.name);
    Service service = findService(owner, b.serviceId);
    if (other == null || !other.online() || !b.authorized || service == null || !service.connected) {
      return 0;
    }
    if (other.status.equals("invisible")) {
      return 4;
    }
    if (other.idle) {
      return 6;
    }
    if (other.away || other.status.equals("away")) {
      return 5;
    }
    return other.status.equals("unavailable") ? 3 : 2;
  }

  private Message buddyMessage(Account owner, Buddy b) {
    Message m = reply("buddy", "0", b.serviceId);
    m.putInt("buddy", b.id);
    m.put("group", b.group);
    m.put("name", b.name);
    m.put("alias", b.alias);
    m.putInt("status", statusCode(owner, b));
    Account other = accounts.get(b.name);
    m.put("message", other == null ? "" : other.message);
    m.put("blocked", b.blocked ? "1" : "0");
    for (Map.Entry<String, String> e : b.details.entrySet()) {
      m.put(e.getKey(), e.getValue());
    }
    return m;
  }

  private void sendBuddy(Account owner, Buddy b) {
    owner.session.send(buddyMessage(owner, b));
    if (avatar != null && accounts.containsKey(b.name)) {
      Message icon = reply("buddy-icon", "0", b.serviceId);
      icon.putInt("buddy", b.id);
      icon.put("data", avatar);
      owner.session.send(icon);
    }
  }

  private void sendStatus(Account owner, Buddy b) {
    Message m = reply("buddy-status", "0", b.serviceId);
    m.putInt("buddy", b.id);
    m.putInt("status", statusCode(owner, b));
    Account other = accounts.get(b.name);
    m.put("message", other == null ? "" : other.message);
    owner.session.send(m);
  }

  /** Tells every online account that has this one as a buddy about its presence. */
  private void notifyWatchers(Account account) {
    for (Account w : accounts.values()) {
      if (!w.online()) {
        continue;
      }
      for (Buddy b : w.buddies) {
        if (b.name.equals(account.login)) {
          sendStatus(w, b);
        }
      }
    }
  }

  private static Service findService(Account a, int id) {
    for (Service s : a.services) {
      if (s.id == id) {
        return s;
      }
    }
    return null;
  }

  private static Buddy findBuddy(Account a, int id) {
    for (Buddy b : a.buddies) {
      if (b.id == id) {
        return b;
      }
    }
    return null;
  }

  private static Buddy findBuddy(Account a, String name) {
    for (Buddy b : a.buddies) {
      if (b.name.equals(name)) {
        return b;
      }
    }
    return null;
  }

  private Message serviceMessage(Service s) {
    Message m = reply("service", "0", s.id);
    m.put("type", s.type);
    m.put("login", s.login);
    m.put("password", s.password);
    m.put("server", s.server);
    m.putInt("port", s.port);
    m.put("secure", s.secure ? "1" : "0");
    m.put("specifyServer", s.specifyServer ? "1" : "0");
    m.put("specifyPort", s.specifyPort ? "1" : "0");
    m.put("specifySecurity", s.specifySecurity ? "1" : "0");
    return m;
  }

  private static void readService(Service s, Message m) {
    s.type = m.get("type");
    s.login = m.get("login");
    s.password = m.get("password");
    s.server = m.get("server");
    s.port = m.getInt("port");
    s.secure = m.getInt("secure") != 0;
    s.specifyServer = m.getInt("specifyServer") != 0;
    s.specifyPort = m.getInt("specifyPort") != 0;
    s.specifySecurity = m.getInt("specifySecurity") != 0;
  }

  /** Reads one frame "prefix:length:payload"; null at the end of the stream. */
  public static String readFrame(InputStream in) throws IOException {
    int colons = 0, length = 0, b;
    while (colons < 2) {
      if ((b = in.read()) == -1) {
        return null;
      }
      if (b == ':') {
        colons++;
      } else if (colons == 1) {
        length = length * 10 + (b - '0');
      }
    }
    ByteArrayOutputStream payload = new ByteArrayOutputStream();
    while (payload.size() < length) {
      if ((b = in.read()) == -1) {
        return null;
      }
      payload.write(b);
    }
    return new String(payload.toByteArray());
  }

  class Session implements Runnable {
    private final Socket socket;
    private OutputStream out;
    Account account;

    Session(Socket socket) throws IOException {
      this.socket = socket;
      this.out = socket.getOutputStream();
    }

    synchronized void send(Message m) {
      try {
        byte[] payload = XmlCodec.toXml(m).getBytes();
        out.write(("res:" + payload.length + ":").getBytes());
        out.write(payload);
        out.flush();
      } catch (IOException e) {
        close();
      }
    }

    void close() {
      try {
        socket.close();
      } catch (IOException e) {
        // closed already
      }
    }

    public void run() {
      try {
        InputStream in = socket.getInputStream();
        String frame;
        while ((frame = readFrame(in)) != null) {
          Message m = XmlCodec.parse(frame);
          synchronized (ChatServer.this) {
            handle(m);
          }
        }
      } catch (IOException e) {
        // the client went away
      }
      synchronized (ChatServer.this) {
        sessions.remove(this);
        if (account != null && account.session == this) {
          goOffline();
        }
      }
    }

    private void goOffline() {
      account.session = null;
      for (Service s : account.services) {
        s.connected = false;
      }
      notifyWatchers(account);
      account = null;
    }

    private void ok(Message request, int service) {
      Message m = reply("ok", request.id, service);
      m.put("request", request.type);
      send(m);
    }

    private void error(Message request, String code, String text) {
      Message m = reply("error", request.id, request.service);
      m.put("code", code);
      m.put("message", text);
      send(m);
    }

    private boolean versionTooOld(Message m) {
      if (minVersion != null && compareVersions(m.get("version").equals("null") ? "0" : m.get("version"), minVersion) < 0) {
        send(reply("upgrade", m.id, 0));
        return true;
      }
      return false;
    }

    private void loggedIn(Message m, Account a) {
      if (a.session != null && a.session != this) {
        a.session.account = null;
        a.session.close();
      }
      account = a;
      a.session = this;
      ok(m, 0);
      notifyWatchers(a);
      if (System.currentTimeMillis() - a.created >= trialMillis) {
        Message pay = reply("payment", "0", 0);
        pay.put("screen", "choose");
        send(pay);
      }
      for (Message request : a.waitingRequests) {
        send(request);
      }
      a.waitingRequests.clear();
    }

    void handle(Message m) {
      String type = m.type == null ? "" : m.type;
      System.out.println("chat server: " + type + " from " + (account == null ? "-" : account.login));
      if (type.equals("ping")) {
        return;
      }
      if (type.equals("register")) {
        if (versionTooOld(m)) {
          return;
        }
        if (accounts.containsKey(m.get("login"))) {
          Message failed = reply("register-failed", m.id, 0);
          failed.put("message", "The login " + m.get("login") + " is already taken.");
          send(failed);
          return;
        }
        Account a = new Account();
        a.login = m.get("login");
        a.password = m.get("password");
        a.email = m.get("email");
        a.phone = m.get("phone");
        accounts.put(a.login, a);
        loggedIn(m, a);
        return;
      }
      if (type.equals("login")) {
        if (versionTooOld(m)) {
          return;
        }
        Account a = accounts.get(m.get("login"));
        if (a == null || !a.password.equals(m.get("password"))) {
          error(m, "unauthorized", "Invalid login or password.");
          return;
        }
        loggedIn(m, a);
        return;
      }
      if (type.equals("forgot-password")) {
        for (Account a : accounts.values()) {
          if (m.get("email").equalsIgnoreCase(a.email)) {
            resets.add(a.login);
            System.out.println("chat server: password reset mail for " + a.login + " to " + a.email);
          }
        }
        return;
      }
      if (account == null) {
        error(m, "not-logged-in", "You are not logged in.");
        return;
      }
      Account a = account;
      Service service = findService(a, m.service);
      Buddy buddy = findBuddy(a, m.getInt("buddy"));
      if (type.equals("logout")) {
        ok(m, 0);
        goOffline();
      } else if (type.equals("change-password")) {
        if (!a.password.equals(m.get("old"))) {
          error(m, "change-password", "The current password is not correct.");
          return;
        }
        a.password = m.get("new");
        ok(m, 0);
      } else if (type.equals("buddy-list")) {
        for (Buddy b : a.buddies) {
          sendBuddy(a, b);
        }
        ok(m, 0);
      } else if (type.equals("service-list")) {
        for (Service s : a.services) {
          send(serviceMessage(s));
        }
        ok(m, 0);
      } else if (type.equals("add-service")) {
        Service s = new Service();
        s.id = nextId++;
        readService(s, m);
        a.services.add(s);
        send(serviceMessage(s));
        ok(m, s.id);
      } else if (service == null && type.endsWith("-service")) {
        error(m, type, "Service not in database.");
      } else if (type.equals("modify-service")) {
        readService(service, m);
        service.connected = false;
        send(serviceMessage(service));
        ok(m, service.id);
      } else if (type.equals("remove-service")) {
        a.services.remove(service);
        for (Buddy b : new ArrayList<Buddy>(a.buddies)) {
          if (b.serviceId == service.id) {
            a.buddies.remove(b);
          }
        }
        ok(m, service.id);
      } else if (type.equals("connect-service")) {
        Account im = accounts.get(service.login);
        if (im == null || !im.password.equals(service.password)) {
          Message down = reply("service-disconnected", "0", service.id);
          down.put("message", im == null ? "No such user on the IM network." : "Authentication failed.");
          down.put("reenter", im == null ? "0" : "1");
          send(down);
          return;
        }
        service.connected = true;
        send(reply("service-connected", "0", service.id));
        for (Buddy b : a.buddies) {
          if (b.serviceId == service.id) {
            sendStatus(a, b);
          }
        }
      } else if (type.equals("disconnect-service")) {
        service.connected = false;
        Message down = reply("service-disconnected", "0", service.id);
        down.put("message", "Signed off.");
        send(down);
      } else if (type.equals("presence") || type.equals("presence-message")) {
        if (m.has("status")) {
          a.status = m.get("status");
        }
        a.message = m.get("message");
        notifyWatchers(a);
      } else if (type.equals("away") || type.equals("idle")) {
        if (type.equals("away")) {
          a.away = m.getInt("away") != 0;
        } else {
          a.idle = m.getInt("idle") != 0;
        }
        notifyWatchers(a);
      } else if (type.equals("add-buddy")) {
        Buddy b = new Buddy();
        b.id = nextId++;
        b.serviceId = m.service;
        b.name = m.get("name");
        b.alias = m.get("alias");
        a.buddies.add(b);
        sendBuddy(a, b);
        ok(m, m.service);
        Account other = accounts.get(b.name);
        if (other != null) {
          Message ask = reply("auth-request", "0", 0);
          ask.putInt("buddy", b.id);
          ask.put("name", a.login);
          ask.put("alias", "");
          if (other.online()) {
            other.session.send(ask);
          } else {
            other.waitingRequests.add(ask);
          }
        }
      } else if (type.equals("accept") || type.equals("decline")) {
        Account asking = accounts.get(m.get("name"));
        Buddy asked = asking == null ? null : findBuddy(asking, m.getInt("buddy"));
        if (asked != null) {
          asked.authorized = type.equals("accept");
          if (asking.online()) {
            Message notice = reply("message", "0", 0);
            notice.put("alias", a.login);
            notice.put("text", asked.authorized ? "I have accepted your buddy request." : "I have declined your buddy request.");
            asking.session.send(notice);
            sendStatus(asking, asked);
          }
        }
      } else if (type.equals("payment")) {
        // recorded and acknowledged, but the account is never marked paid: the next login asks again
        a.payments.add(m.get("method") + " " + m.get("number") + " " + m.get("expiry") + " " + m.get("owner"));
        System.out.println("chat server: payment details from " + a.login + ": " + a.payments.get(a.payments.size() - 1));
        ok(m, 0);
      } else if (buddy == null) {
        error(m, type, "Buddy not in database.");
      } else if (type.equals("message")) {
        Account other = accounts.get(buddy.name);
        Buddy me = other == null ? null : findBuddy(other, a.login);
        if (other == null || !other.online()) {
          error(m, type, buddy.name + " is offline.");
        } else if (me == null || !me.blocked) {
          Message text = reply("message", "0", me == null ? 0 : me.serviceId);
          if (me != null) {
            text.putInt("buddy", me.id);
          }
          text.put("alias", a.login);
          text.put("text", m.get("text"));
          other.session.send(text);
        }
      } else if (type.equals("rename-buddy")) {
        buddy.alias = m.get("alias");
        sendBuddy(a, buddy);
        ok(m, buddy.serviceId);
      } else if (type.equals("remove-buddy")) {
        a.buddies.remove(buddy);
        Message gone = reply("buddy-removed", "0", buddy.serviceId);
        gone.putInt("buddy", buddy.id);
        send(gone);
        ok(m, buddy.serviceId);
      } else if (type.equals("block-buddy") || type.equals("allow-buddy")) {
        buddy.blocked = type.equals("block-buddy");
        sendBuddy(a, buddy);
      } else if (type.equals("update-buddy")) {
        for (Enumeration e = m.keys(); e.hasMoreElements();) {
          String key = (String) e.nextElement();
          if (!key.equals("buddy")) {
            buddy.details.put(key, m.get(key));
          }
        }
        sendBuddy(a, buddy);
      } else if (type.equals("fetch-buddy")) {
        sendBuddy(a, buddy);
      } else {
        error(m, type, "Unknown request.");
      }
    }
  }
}
