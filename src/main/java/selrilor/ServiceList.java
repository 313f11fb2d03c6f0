/*
 * Keeps server configurations in a `Hashtable` keyed by their service ID as an `Integer`, with
 * lookup by ID or by position.
 */
package selrilor;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.ServerConfig;

/**
 * Servers are keyed by ServerConfig.serviceId, so adding the same id again replaces the old entry.
 */
public class ServiceList {

  private Hashtable services = null;

  public ServiceList() {
    services = new Hashtable();
  }
  
  public final int size() {
    return services.size();
  }
  
  public final void clear() {
    services.clear();
  }

  public final void add(ServerConfig c) {
    services.put(new Integer(c.serviceId), c);
  }
  
  public final void remove(int id) {
    services.remove(new Integer(id));
  }  

  public final boolean hasService(int id) {
    return services.containsKey(new Integer(id));
  }

  public final ServerConfig getService(int id) {
    if (hasService(id))
      return (ServerConfig)services.get(new Integer(id));
    else
      return null;
  }

  /**
   * Returns the n-th service in the order the `Hashtable` enumerates its keys, which is not the
   * order they were added; returns null when n is out of range.
   */
  public final ServerConfig lookupService(int n) {
    int idx = 0;
    Enumeration en = this.serviceIds();
    while (en.hasMoreElements()) {
      int key = ((Integer)en.nextElement()).intValue();
      if (idx == n)
        return getService(key);
      idx++;
    }
    return null;
  }

  public final Enumeration serviceIds() {
    return services.keys();
  }

}
