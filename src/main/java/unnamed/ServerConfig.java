package unnamed;

/**
 * Plain data holder for one IM service; all fields are public and set by callers.
 */
final public class ServerConfig {
  public int serviceId;
  public String type;
  public String login;
  public String password;
  public String server;
  public int port;
  public boolean secure;
  public boolean specifyServer;
  public boolean specifyPort;
  public boolean specifySecurity;
  public boolean connected;
  public boolean connecting;
}
