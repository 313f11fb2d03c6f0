/*
 * Runs one socket link to the chat server on its own thread. start spawns run, which opens the
 * link through connect and then posts a ping every sixty one-second sleeps until running is
 * cleared. Every request method builds a Message with a fresh id through request, fills its fields
 * and hands it to post. post writes the frame, or queues the message in waiting while no socket is
 * open, and connect drains that queue once it is. Failures reach the controller from connect's
 * catch blocks, from restart and from shutdown; the last two report only while running is still
 * set.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The client side of the chat protocol. Each request is a Message sent as XmlCodec's XML in a frame
 * "req:<byte length>:<payload>"; NetworkReader reads the frames coming back and hands each Message to
 * deliver, which turns it into the controller's callback. Requests made before the socket is open
 * wait and go out once it is.
 */
public final class NetworkWorker implements Runnable
{
    /** Seconds between keep-alive requests; the controller drops the link after 240 ticks. */
    private static final int KEEP_ALIVE = 60;

    private String host;
    private int port;

    /**
     * Set when the socket and its output stream are open and cleared by closeStreams; post decides
     * between writing and queueing on it.
     */
    public boolean connected = false;
    /**
     * Cleared on every failure or shutdown path. This ends run's loop and keeps restart and
     * shutdown from reporting twice.
     */
    public boolean running = false;
    public StreamConnection connection = null;

    private OutputStream output = null;
    private NetworkReader reader = null;
    /**
     * Cleared by each successful connect and set from outside through setRetrying; restart reports
     * only while it is set.
     */
    private boolean retrying = false;
    /**
     * Request ids count up from 1 for the worker's life, so the first request is "1", the next
     * "2", and so on.
     */
    private int nextId = 1;
    /**
     * Requests posted before the socket opened, in posting order.
     */
    private Vector waiting = new Vector();

    public NetworkWorker(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public void start()
    {
        // A second call while the worker runs starts no second thread.
        if (running)
        {
            return;
        }
        running = true;
        new Thread(this).start();
    }

    public void run()
    {
        // A failed connect has already cleared running and told the controller, so the thread just
        // ends.
        if (!connect())
        {
            return;
        }
        int idle = 0;
        while (running)
        {
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }
            // The counter counts sleeps and not silence, so a ping goes out every 60 passes even
            // when other traffic was sent.
            if (++idle >= KEEP_ALIVE)
            {
                idle = 0;
                post(request("ping", 0));
            }
        }
    }

    /**
     * Opens the socket, starts the reader and sends what waited. Returns false when it failed.
     */
    public boolean connect()
    {
        MessengerController ctrl = MessengerController.getInstance();
        try
        {
            connection = (StreamConnection) Connector.open("socket://" + host + ":" + port);
            output = connection.openOutputStream();
            reader = new NetworkReader(this);
            connected = true;
            retrying = false;
            reader.start();
        }
        catch (SecurityException ex)
        {
            // A refused permission gets its own callback and leaves the stream fields as they are,
            // while other failures close them first.
            running = false;
            ctrl.onNetworkDenied();
            return false;
        }
        catch (Exception ex)
        {
            System.out.println("Connecting failed: " + ex);
            running = false;
            closeStreams();
            ctrl.onConnectionFailed();
            return false;
        }
        // The controller hears of the socket before the queued requests go out.
        ctrl.onSocketConnected();
        // Each queued request is taken off the front and posted in order. If the link drops
        // meanwhile, post queues it again and the loop stops.
        while (connected && waiting.size() > 0)
        {
            Message m = (Message) waiting.elementAt(0);
            waiting.removeElementAt(0);
            post(m);
        }
        return true;
    }

    public synchronized void closeStreams()
    {
        // Cleared first so that posts made during the close are queued instead of written.
        connected = false;
        try
        {
            if (reader != null)
            {
                reader.close();
            }
            if (output != null)
            {
                output.close();
            }
            if (connection != null)
            {
                connection.close();
            }
        }
        catch (IOException ex)
        {
        }
        output = null;
        connection = null;
    }

    public void setRetrying(boolean retrying)
    {
        this.retrying = retrying;
    }

    /**
     * Called by the reader after the link failed: the controller is told once, and it builds a new
     * worker. A worker that was shut down reports nothing.
     */
    public void restart()
    {
        // Reports only when the worker is marked as retrying and still running, and clears running
        // so later calls report nothing.
        if (retrying && running)
        {
            running = false;
            MessengerController.getInstance().onConnectionFailed();
        }
    }

    /** Stops the worker and closes the link; with report set the controller hears of it at once. */
    public void shutdown(boolean report)
    {
        // Read before running is cleared, so a worker already stopped is closed again but not
        // reported.
        boolean wasRunning = running;
        running = false;
        closeStreams();
        if (report && wasRunning)
        {
            MessengerController.getInstance().onConnectionFailed();
        }
    }

    /**
     * Synchronized so that threads posting at the same time never share an id.
     */
    private synchronized Message request(String type, int service)
    {
        Message m = new Message();
        m.type = type;
        m.id = Integer.toString(nextId++);
        m.service = service;
        return m;
    }

    /** Sends the request, or keeps it until the socket is open; returns its id. */
    private synchronized String post(Message m)
    {
        // While not connected the request waits, and its id is still returned so the caller can
        // match the answer.
        if (!connected)
        {
            waiting.addElement(m);
            return m.id;
        }
        try
        {
            byte[] payload = XmlCodec.toXml(m).getBytes();
            // The length counts the bytes of the encoded payload. A 57-byte payload gives the
            // header "req:57:" of 7 bytes, and 64 bytes are added to the sent count.
            byte[] header = ("req:" + payload.length + ":").getBytes();
            output.write(header);
            output.write(payload);
            output.flush();
            MessengerController.getInstance().addBytesSent(header.length + payload.length);
        }
        catch (Exception ex)
        {
            // the reader sees the broken link and starts the failure path
            System.out.println("Sending failed: " + ex);
        }
        return m.id;
    }

    private static String flag(boolean value)
    {
        return value ? "1" : "0";
    }

    public String login(String login, String password, boolean reconnect)
    {
        Message m = request("login", 0);
        m.put("login", login);
        m.put("password", password);
        m.put("version", String.valueOf(MessengerController.getInstance().getVersion()));
        m.put("reconnect", flag(reconnect));
        return post(m);
    }

    public String register(String login, String password, String email, String phone)
    {
        Message m = request("register", 0);
        m.put("login", login);
        m.put("password", password);
        m.put("email", email);
        m.put("phone", phone);
        m.put("version", String.valueOf(MessengerController.getInstance().getVersion()));
        return post(m);
    }

    /** Asks for a password reset mail to the given address. */
    public String send(String email)
    {
        Message m = request("forgot-password", 0);
        m.put("email", email);
        return post(m);
    }

    /** Changes the account password from the first to the second. */
    public String transmit(String oldPassword, String newPassword)
    {
        Message m = request("change-password", 0);
        m.put("old", oldPassword);
        m.put("new", newPassword);
        return post(m);
    }

    public String logout()
    {
        return post(request("logout", 0));
    }

    public String connectService(int serviceId)
    {
        return post(request("connect-service", serviceId));
    }

    public String disconnectService(int serviceId)
    {
        return post(request("disconnect-service", serviceId));
    }

    public String setAway(boolean away)
    {
        Message m = request("away", 0);
        m.put("away", flag(away));
        return post(m);
    }

    public String setIdle(boolean idle)
    {
        Message m = request("idle", 0);
        m.put("idle", flag(idle));
        return post(m);
    }

    public String requestBuddyList()
    {
        return post(request("buddy-list", 0));
    }

    public String requestServiceList()
    {
        return post(request("service-list", 0));
    }

    public String sendPresence(String message)
    {
        Message m = request("presence-message", 0);
        m.put("message", message);
        return post(m);
    }

    public String setPresence(String status, String message)
    {
        Message m = request("presence", 0);
        m.put("status", status);
        m.put("message", message);
        return post(m);
    }

    public String addBuddy(int serviceId, String name, String alias, String message)
    {
        Message m = request("add-buddy", serviceId);
        m.put("name", name);
        m.put("alias", alias);
        m.put("message", message);
        return post(m);
    }

    private Message buddyRequest(String type, int groupId, int buddyId)
    {
        Message m = request(type, groupId);
        m.putInt("buddy", buddyId);
        return m;
    }

    public String renameBuddy(int groupId, int buddyId, String alias)
    {
        Message m = buddyRequest("rename-buddy", groupId, buddyId);
        m.put("alias", alias);
        return post(m);
    }

    public String removeBuddy(int groupId, int buddyId)
    {
        return post(buddyRequest("remove-buddy", groupId, buddyId));
    }

    public String updateBuddy(int buddyId, int groupId, String email, String address, String phone,
        String homepage, String birthday, String gender)
    {
        // The buddy ID goes in the "buddy" field and the group ID in the message's service. Each
        // detail goes through String.valueOf, so a null argument is sent as the text "null".
        Message m = buddyRequest("update-buddy", groupId, buddyId);
        m.put("email", String.valueOf(email));
        m.put("address", String.valueOf(address));
        m.put("phone", String.valueOf(phone));
        m.put("homepage", String.valueOf(homepage));
        m.put("birthday", String.valueOf(birthday));
        m.put("gender", String.valueOf(gender));
        return post(m);
    }

    private Message serviceRequest(String type, int serviceId, String title, String login,
        String password, String server, int port, boolean secure, boolean specifyServer,
        boolean specifyPort, boolean specifySecurity)
    {
        Message m = request(type, serviceId);
        m.put("type", title);
        m.put("login", login);
        m.put("password", password);
        // A null server is sent as an empty string, while the other strings go in as given.
        m.put("server", server == null ? "" : server);
        m.putInt("port", port);
        m.put("secure", flag(secure));
        m.put("specifyServer", flag(specifyServer));
        m.put("specifyPort", flag(specifyPort));
        m.put("specifySecurity", flag(specifySecurity));
        return m;
    }

    public String addService(String title, String login, String password, String server, int port,
        boolean secure, boolean specifyServer, boolean specifyPort, boolean specifySecurity)
    {
        return post(serviceRequest("add-service", 0, title, login, password, server, port, secure,
            specifyServer, specifyPort, specifySecurity));
    }

    public String modifyService(int serviceId, String title, String login, String password,
        String server, int port, boolean secure, boolean specifyServer, boolean specifyPort,
        boolean specifySecurity)
    {
        return post(serviceRequest("modify-service", serviceId, title, login, password, server,
            port, secure, specifyServer, specifyPort, specifySecurity));
    }

    public String removeService(int serviceId)
    {
        return post(request("remove-service", serviceId));
    }

    public String sendMessage(int groupId, int buddyId, String text)
    {
        Message m = buddyRequest("message", groupId, buddyId);
        m.put("text", text);
        return post(m);
    }

    public String fetchBuddy(int groupId, int buddyId)
    {
        return post(buddyRequest("fetch-buddy", groupId, buddyId));
    }

    public String allowBuddy(int groupId, int buddyId)
    {
        return post(buddyRequest("allow-buddy", groupId, buddyId));
    }

    public String blockBuddy(int groupId, int buddyId)
    {
        return post(buddyRequest("block-buddy", groupId, buddyId));
    }

    /** Answers an authorization request with yes. */
    public String accept(int requestId, String name)
    {
        // The request ID rides in the "buddy" field with service 0, the same as for a buddy
        // request.
        Message m = buddyRequest("accept", 0, requestId);
        m.put("name", name);
        return post(m);
    }

    public String decline(int requestId, String name)
    {
        Message m = buddyRequest("decline", 0, requestId);
        m.put("name", name);
        return post(m);
    }

    /** SMS billing: the mobile number to bill. */
    public String sendPayment(String number)
    {
        Message m = request("payment", 0);
        m.put("method", "sms");
        m.put("number", number);
        return post(m);
    }

    public String sendPaymentFull(String name, String number, String date)
    {
        Message m = request("payment", 0);
        m.put("method", "card");
        m.put("owner", name);
        m.put("number", number);
        m.put("expiry", date);
        return post(m);
    }

    /**
     * Turns one message from the server into the controller's callback.
     */
    public void deliver(Message m)
    {
        // The "buddy" field is read once for all types; each branch that needs a buddy uses that
        // id. Types not listed here are ignored.
        MessengerController ctrl = MessengerController.getInstance();
        String type = m.type == null ? "" : m.type;
        int id = m.getInt("buddy");
        if (type.equals("ok"))
        {
            // The answer carries the id of the request it confirms, so the controller can match it
            // against the ids that post returned.
            ctrl.onRequestOk(m.id, m.service, m.get("request"));
        }
        else if (type.equals("error"))
        {
            // "detail" is optional; null is passed when the message has none.
            ctrl.onServerError(m.get("code"), m.get("message"), m.has("detail") ? m.get("detail") : null);
        }
        else if (type.equals("register-failed"))
        {
            ctrl.onConnectFailed(m.get("message"), m.has("detail") ? m.get("detail") : null);
        }
        else if (type.equals("service"))
        {
            ctrl.onServiceReceived(m.service, m.get("type"), m.get("login"), m.get("password"),
                m.get("server"), m.getInt("port"), m.getInt("secure") != 0,
                m.getInt("specifyServer") != 0, m.getInt("specifyPort") != 0,
                m.getInt("specifySecurity") != 0);
        }
        else if (type.equals("service-connected"))
        {
            ctrl.onServiceConnected(m.service);
        }
        else if (type.equals("service-disconnected"))
        {
            ctrl.onServiceDisconnected(m.service, m.get("message"), m.getInt("reenter") != 0);
        }
        else if (type.equals("buddy"))
        {
            ctrl.onBuddyReceived(m.service, id, m.get("group"), m.get("name"), m.get("alias"),
                m.getInt("status"), m.get("message"), m.getInt("blocked") != 0, m.get("email"),
                m.get("address"), m.get("phone"), m.get("homepage"), m.get("birthday"),
                m.get("gender"));
        }
        else if (type.equals("buddy-status"))
        {
            ctrl.onBuddyStatus(id, m.getInt("status"), m.get("message"));
        }
        else if (type.equals("buddy-removed"))
        {
            ctrl.removeBuddyById(id);
        }
        else if (type.equals("auth-request"))
        {
            ctrl.onNotification(id, m.get("name"), m.get("alias"));
        }
        else if (type.equals("message"))
        {
            // A message without a "buddy" field is handed on with buddy -1.
            ctrl.onMessageReceived(m.has("buddy") ? id : -1, m.get("alias"), m.get("text"));
        }
        else if (type.equals("chat-focus"))
        {
            ctrl.onChatFocus(id);
        }
        else if (type.equals("buddy-icon"))
        {
            ctrl.onBuddyIcon(id, m.get("data"));
        }
        else if (type.equals("payment"))
        {
            // the controller tells the screens apart by reference, so the literal is handed on
            ctrl.showPaymentScreen(m.get("screen").intern());
        }
        else if (type.equals("upgrade"))
        {
            ctrl.showHelp();
        }
    }
}
