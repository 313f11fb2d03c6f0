package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds one protocol message: a type, an id, a service number and string attributes by name, which
 * XmlCodec writes and reads. Integers are stored as decimal text.
 */
public final class Message
{
    private Hashtable attributes;

    public String type;
    public String id;
    public int service = 0;

    public Message()
    {
        attributes = new Hashtable();
    }

    public void put(String key, String value)
    {
        // Hashtable rejects null keys and values, so both must be non-null.
        attributes.put(key, value);
    }

    public void putInt(String key, int value)
    {
        attributes.put(key, Integer.toString(value));
    }

    public boolean has(String key)
    {
        return attributes.containsKey(key);
    }

    public String get(String key)
    {
        // A missing key reads as the empty string.
        return getOr(key, "");
    }

    private String getOr(String key, String backup)
    {
        if (has(key)) return (String) attributes.get(key);
        return backup;
    }

    public int getInt(String key)
    {
        // A missing or non-numeric value reads as 0: "12a" gives 0.
        return getIntOr(key, 0);
    }

    private int getIntOr(String key, int backup)
    {
        try
        {
            if (has(key)) return Integer.parseInt(((String) attributes.get(key)));
            return backup;
        }
        catch (NumberFormatException nfex)
        {
            return backup;
        }
    }

    public Enumeration keys()
    {
        // Keys come in Hashtable order, not in the order they were put.
        return attributes.keys();
    }
}
