/*
 * Keeps the app's data in MIDP record stores, each method working on one store by name. "mcu"
 * holds the user name, password and host as one ';' separated record, "mcp" holds an int list with
 * one record per value, "mcs" holds service entries at ten records each, and "mcm" holds one text.
 * Every save method first deletes its store and then recreates it, so a fresh store numbers its
 * records from 1, which is where the matching load method starts reading. The three public static
 * fields are what saveSettings writes and what loadSettings fills in, so callers set them before
 * saving and read them after loading. Settings and service methods rethrow failures as a plain
 * Exception carrying only the message, while the int list and text methods mostly swallow them.
 */
package unnamed;

//
// RMS storage and retrieval
//
public final class DataStore
{
    /**
     * Shared with callers. saveSettings joins these three by string concatenation and loadSettings
     * overwrites them field by field.
     */
    public static String userName = null;
    public static String password = null;
    public static String serverHost = null;

    /**
     * Created on the first getInstance call. It carries no state, because every storage method is
     * static.
     */
    private static DataStore sharedInstance = null;

    private DataStore()
    {
    }

    /**
     * Returns the same instance on every call once the first call has created it.
     */
    public static DataStore getInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new DataStore();
        }
        return sharedInstance;
    }

    // -----------------------------------------------------
    // load previous settings
    // -----------------------------------------------------
    public static void loadSettings() throws Exception
    {
        // open or create
        javax.microedition.rms.RecordStore store = null;
        // Reads record 1 of "mcu" as the text "user;password;host". A ';' is appended so the last
        // field is also terminated. For example, "u;p;h" sets userName u, password p and
        // serverHost h.
        try
        {
            // open store
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcu", true);
            // Guards a null return from openRecordStore. With create set to true the call
            // otherwise either returns a store or throws.
            if (store == null)
            {
                throw new Exception("Failed to open store.");
            }

            // read
            byte[] blob = store.getRecord(1);

            // parse fields
            String record = new String(blob) + ";";
            // state counts fields seen: 0 is the user name, 1 the password, 2 the host. With fewer
            // than three fields, the missing statics keep their earlier values.
            int state = 0;
            // Gathers the characters of the current field until the next ';'.
            String field = new String();

            // loop through chars
            for (int i = 0; i < record.length(); i++)
            {
                // get char
                char ch = record.charAt(i);

                // check if delimiter char
                if (ch == ';')
                {
                    // terminate current buffer
                    if (state == 0 && field != null)
                    {
                        // An empty field is stored as the empty string. For example, ";p;h" sets
                        // userName to "".
                        userName = field;
                    }
                    else if (state == 1 && field != null)
                    {
                        password = field;
                    }
                    else if (state == 2 &&
                             field != null &&
                             !field.equals("null"))
                    {
                        // saveSettings writes a null host as the text "null", so that text leaves
                        // serverHost unchanged. A null user name or password comes back as the
                        // text "null".
                        serverHost = field;
                    }

                    // reset buffer
                    field = new String();

                    // toggle state
                    state++;
                }
                else
                {
                    // buffer char
                    field += ch;
                }

                // check exit
                if (state == 3)
                {
                    // Stops after three fields, so later text is ignored. For example, "u;a;b;h"
                    // sets password a and serverHost b, and h is never read.
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // A missing record 1 makes getRecord throw, and that also ends up here. Only the
            // message travels on, not the original exception type.
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Closes the store whether or not parsing worked. A failure while closing is ignored,
            // so it cannot replace the exception already being thrown.
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // -----------------------------------------------------
    // save settings
    // -----------------------------------------------------
    public static void saveSettings() throws Exception
    {
        // open or create
        javax.microedition.rms.RecordStore store = null;
        try
        {
            // delete any previous records
            try
            {
                // A failure here, such as the store not existing yet, is ignored. This lets the
                // recreated store hold just the one new record, at id 1.
                javax.microedition.rms.RecordStore.deleteRecordStore("mcu");
            }
            catch (Exception e)
            {
            }

            // Concatenation turns a null field into the text "null". For example, a null user,
            // password "p" and a null host give "null;p;null".
            String record = userName + ";" + password + ";" + serverHost;

            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcu", true);
            if (store == null)
            {
                throw new Exception("Failed to open store.");
            }

            // Uses the default encoding, and loadSettings decodes with new String(blob), which
            // also uses the default.
            byte[] blob = record.getBytes();
            store.addRecord(blob, 0, blob.length);

            // done
            store.closeRecordStore();
            // Cleared after a successful close so that the finally block does not close the store
            // a second time.
            store = null;
        }
        catch (Exception e)
        {
            // Any open or add failure is rethrown with its message only. In that case the old
            // settings are already deleted.
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // -----------------------------------------------------
    // save int array
    // -----------------------------------------------------
    public static void saveIntArray(int[] list) throws Exception
    {
        // open or create
        javax.microedition.rms.RecordStore store = null;
        try
        {
            // delete
            try
            {
                // Removes the old list so that the record ids of the new list run 1 to n with
                // nothing left over.
                javax.microedition.rms.RecordStore.deleteRecordStore("mcp");
            }
            catch (Exception e)
            {
            }

            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcp", true);
            // Guards a null return. Otherwise a failed open throws and is rethrown below.
            if (store == null)
            {
                throw new Exception("Failed to open store.");
            }

            // loop and add
            for (int i = 0; i < list.length; i++)
            {
                // convert to text
                String item = new String(String.valueOf(list[i]));
                // Each value is written as decimal text. For example, {3, -1} gives records "3"
                // and "-1" at ids 1 and 2.
                byte[] blob = item.getBytes();
                // Record order follows array order, and loadIntArray reads ids 1 to n back into
                // the same slots.
                store.addRecord(blob, 0, blob.length);
            }
        }
        catch (Exception e)
        {
            // rethrow
            throw new Exception(e.getMessage());
        }
        finally
        {
            // Closes even when an add failed midway. Values already added stay in the store.
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // -----------------------------------------------------
    // load int array
    // -----------------------------------------------------
    public static int[] loadIntArray() throws Exception
    {
        // open or create
        javax.microedition.rms.RecordStore store = null;
        // Stays null when opening fails or the store is empty, and null is what the method then
        // returns.
        int[] list = null;
        try
        {
            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcp", true);
            if (store == null)
            {
                throw new Exception("Failed to open store.");
            }

            // get total records (how many list items we have)
            int recordCount = store.getNumRecords();
            // An empty store, which includes one just created by this open, throws here. The catch
            // below swallows it, so the result is null.
            if (recordCount == 0)
            {
                throw new Exception("No records in mcp store.");
            }

            // create array
            list = new int[recordCount];

            // loop and add
            for (int i = 0; i < recordCount; i++)
            {
                // read next value
                byte[] blob = null;
                try
                {
                    // Slot i reads record id i + 1. A missing id makes getRecord throw, which is
                    // ignored, leaving blob null.
                    blob = store.getRecord(i + 1);
                }
                catch (Exception e)
                {
                }

                // A missing record gives 0 for its slot.
                if (blob == null)
                {
                    // zero
                    list[i] = 0;
                }
                else
                {
                    // decode
                    String tmp = new String(blob);

                    // parse value
                    try
                    {
                        // add to list
                        list[i] = Integer.parseInt(tmp);
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            // done
        }
        catch (Exception e)
        {
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        // Returns null when the store could not be opened or was empty. Otherwise it returns an
        // array as long as the record count, where text that did not parse keeps the default 0.
        return list;
    }

    // -----------------------------------------------------
    // save services
    // -----------------------------------------------------
    public static void saveServices(
        ServerConfig[] list) throws Exception
    {
        // open or create
        javax.microedition.rms.RecordStore store = null;
        try
        {
            // delete
            try
            {
                // Deletes every old entry so that entry i of the new list occupies record ids
                // i*10+1 to i*10+10.
                javax.microedition.rms.RecordStore.deleteRecordStore("mcs");
            }
            catch (Exception e)
            {
            }

            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcs", true);

            // loop and add
            for (int i = 0; i < list.length; i++)
            {
                // create record buffer
                byte[] blob = null;

                // add
                blob = String.valueOf(list[i].serviceId).getBytes();
                // Each entry is ten records in fixed order: serviceId, type, login, password, server,
                // port, secure, specifyServer, specifyPort, specifySecurity. loadServices depends on
                // this order and count.
                store.addRecord(blob, 0, blob.length);

                // type, login and password are written as they are and must not be null. Only server
                // is mapped from null to empty text.
                blob = list[i].type.getBytes();
                // Any exception from here on leaves the entries already added in the recreated
                // store and ends up in the catch below.
                store.addRecord(blob, 0, blob.length);

                blob = list[i].login.getBytes();
                store.addRecord(blob, 0, blob.length);

                blob = list[i].password.getBytes();
                store.addRecord(blob, 0, blob.length);

                // A null server is written as empty text, and loadServices then reads it back as
                // "".
                blob = (list[i].server != null ? list[i].server : "").getBytes();
                store.addRecord(blob, 0, blob.length);

                blob = String.valueOf(list[i].port).getBytes();
                store.addRecord(blob, 0, blob.length);

                // Booleans are written as "1" or "0". On loading, any nonzero number reads as
                // true.
                blob = String.valueOf(list[i].secure ? 1 : 0).getBytes();
                store.addRecord(blob, 0, blob.length);

                blob = String.valueOf(list[i].specifyServer ? 1 : 0).getBytes();
                store.addRecord(blob, 0, blob.length);

                blob = String.valueOf(list[i].specifyPort ? 1 : 0).getBytes();
                store.addRecord(blob, 0, blob.length);

                blob = String.valueOf(list[i].specifySecurity ? 1 : 0).getBytes();
                store.addRecord(blob, 0, blob.length);
            }
        }
        catch (Exception e)
        {
            // Prints the failure before rethrowing it with its message only.
            System.out.println(">> SAVE LIST: " + e);

            // rethrow
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // -----------------------------------------------------
    // clear services
    // -----------------------------------------------------
    public static void clearServices()
    {
        // A failure is ignored, for example when the store does not exist yet.
        try
        {
            // delete
            javax.microedition.rms.RecordStore.deleteRecordStore("mcs");
        }
        catch (Exception e)
        {
        }
    }

    // -----------------------------------------------------
    // load services
    // -----------------------------------------------------
    public static ServerConfig[] loadServices() throws Exception
    {
        // Stays null only when an exception is thrown, and in that case the method does not return
        // normally.
        ServerConfig[] list = null;
        javax.microedition.rms.RecordStore store = null;
        try
        {
            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcs", true);
            if (store == null)
            {
                throw new Exception("Failed to open store.");
            }

            // get total records (how many list items we have)
            int recordCount = store.getNumRecords() / 10;
            // The entry count uses integer division. For example, 25 records give 2 entries and
            // the last 5 are not read, while fewer than 10 records throw here.
            if (recordCount == 0)
            {
                throw new Exception("No records in store.");
            }

            // create array
            list = new ServerConfig[recordCount];

            // loop and add
            for (int i = 0; i < recordCount; i++)
            {
                // Defaults for a single entry. Each field keeps its default when its record cannot
                // be read and nothing was read before it.
                int serviceId = 0;
                int port = 0;
                String type = "";
                String login = "";
                String password = "";
                String server = "";
                // tmp and blob are not reset between records. If one getRecord throws, the bytes
                // from the previous record are decoded in its place. For example, if the login
                // record fails, login gets the type text.
                String tmp = "";
                boolean specifySecurity = false;
                boolean secure = false;
                boolean specifyServer = false;
                boolean specifyPort = false;
                byte[] blob = null;

                // add
                try
                {
                    // Entry i starts at id i*10+1. For example, i = 2 reads ids 21 to 30.
                    blob = store.getRecord((i * 10) + 1);
                }
                catch (Exception e)
                {
                }

                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    // A service id that does not parse stays 0. Port and the flags likewise stay 0 and
                    // false when their text does not parse.
                    serviceId = Integer.parseInt(tmp);
                }
                catch (Exception e)
                {
                }

                try
                {
                    blob = store.getRecord((i * 10) + 2);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    type = new String(blob);
                }

                try
                {
                    blob = store.getRecord((i * 10) + 3);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    login = new String(blob);
                }

                try
                {
                    blob = store.getRecord((i * 10) + 4);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    password = new String(blob);
                }

                try
                {
                    blob = store.getRecord((i * 10) + 5);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    server = new String(blob);
                }

                try
                {
                    blob = store.getRecord((i * 10) + 6);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    port = Integer.parseInt(tmp);
                }
                catch (Exception e)
                {
                }

                try
                {
                    blob = store.getRecord((i * 10) + 7);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    // Any nonzero number gives true, and text that does not parse leaves secure
                    // false.
                    secure = (Integer.parseInt(tmp) == 0 ? false : true);
                }
                catch (Exception e)
                {
                }

                try
                {
                    blob = store.getRecord((i * 10) + 8);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    specifyServer = (Integer.parseInt(tmp) == 0 ? false : true);
                }
                catch (Exception e)
                {
                }

                try
                {
                    blob = store.getRecord((i * 10) + 9);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    specifyPort = (Integer.parseInt(tmp) == 0 ? false : true);
                }
                catch (Exception e)
                {
                }

                try
                {
                    blob = store.getRecord((i * 10) + 10);
                }
                catch (Exception e)
                {
                }
                if (blob != null)
                {
                    tmp = new String(blob);
                }

                try
                {
                    specifySecurity = (Integer.parseInt(tmp) == 0 ? false : true);
                }
                catch (Exception e)
                {
                }

                // add to list
                list[i] = new ServerConfig();
                // Copies the parsed values into a new ServerConfig, filling every persisted field.
                list[i].serviceId = serviceId;
                list[i].type = type;
                list[i].login = login;
                list[i].password = password;
                list[i].server = server;
                list[i].port = port;
                list[i].secure = secure;
                list[i].specifyServer = specifyServer;
                list[i].specifyPort = specifyPort;
                list[i].specifySecurity = specifySecurity;

                // flag as not connected and not connecting
                list[i].connected = false;
                list[i].connecting = false;
            }

            // done
        }
        catch (Exception e)
        {
            // Prints the failure, which includes the "No records in store." case, before
            // rethrowing it.
            System.out.println(">> LOAD LIST: " + e);

            // rethrow
            throw new Exception(e.getMessage());
        }
        finally
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }
        }

        // A normal return always carries at least one entry, because an empty store throws above.
        return list;
    }

    // -----------------------------------------------------
    // load text
    // -----------------------------------------------------
    public static String loadText()
    {
        // open
        javax.microedition.rms.RecordStore store = null;
        // A failure to open is swallowed, and the null check that follows returns "".
        try
        {
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcm", true);
        }
        catch (Exception e)
        {
        }

        // Returns empty text when no store could be opened.
        if (store == null)
        {
            return "";
        }

        // check record count
        int recordCount = 0;
        try
        {
            recordCount = store.getNumRecords();
        }
        catch (Exception e)
        {
        }

        // An empty store, including one created just now by this open, is closed and gives "".
        if (recordCount == 0)
        {
            try
            {
                if (store != null)
                {
                    store.closeRecordStore();
                }
            }
            catch (Exception e)
            {
            }

            return "";
        }

        // read
        byte[] blob = null;
        String tmp = "";
        try
        {
            // Only record 1 is read. saveText recreates the store each time, so the text it writes
            // is at id 1.
            blob = store.getRecord(1);
        }
        catch (Exception e)
        {
        }

        if (blob != null)
        {
            tmp = new String(blob);
        }

        // done
        try
        {
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }

        // Returns "" when record 1 could not be read, and otherwise the stored text decoded with
        // the default encoding.
        return tmp;
    }

    // -----------------------------------------------------
    // save text
    // -----------------------------------------------------
    public static void saveText(final String text)
    {
        // Deleting first leaves the new text as the only record, at id 1. A failure such as a
        // missing store is ignored.
        try
        {
            // delete
            javax.microedition.rms.RecordStore.deleteRecordStore("mcm");
        }
        catch (Exception e)
        {
        }

        // open or create
        javax.microedition.rms.RecordStore store = null;
        try
        {
            // open or create
            store = javax.microedition.rms.RecordStore.openRecordStore(
                "mcm", true);
        }
        catch (Exception e)
        {
        }

        // Returns silently when the store cannot be opened, so the caller cannot tell the text was
        // not saved.
        if (store == null)
        {
            return;
        }

        // String.valueOf turns a null text into "null", and loadText later returns that as the
        // text.
        try
        {
            // save
            byte[] blob = String.valueOf(text).getBytes();
            store.addRecord(blob, 0, blob.length);
        }
        catch (Exception e)
        {
        }

        // done
        try
        {
            // Closes the store even when addRecord failed. Errors from closing are ignored.
            if (store != null)
            {
                store.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }
}
