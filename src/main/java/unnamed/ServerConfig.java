package unnamed;

/**
 * Plain data holder for one server entry; all fields are public and set by callers.
 */
final public class ServerConfig {
  public int index;
  public String title;
  public String url;
  public String host;
  public String path;
  public int port;
  public boolean secure;
  public boolean enabled;
  public boolean visible;
  public boolean selected;
  public boolean readOnly;
  public boolean modified;
}
