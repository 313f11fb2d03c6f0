package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;

/**
 * Reads length-prefixed frames from the worker's connection on its own thread and hands each
 * parsed Message to the worker's deliver. A frame is any bytes up to a colon, a decimal length, a
 * second colon and then that many bytes of XML, e.g. ":5:abcde". On any error or end of stream the
 * loop stops and asks the worker to close its streams and restart.
 */
public final class NetworkReader implements Runnable
{
    private NetworkWorker client;

    private InputStream input;
    private DataInputStream reader;
    private CountingInputStream inputBuffer;
    private StringBuffer buffer;

    public NetworkReader(NetworkWorker owner)
    {
        client = owner;
        InputConnection connection = client.connection;
        try
        {
            input = connection.openInputStream();
            inputBuffer = new CountingInputStream(input);
            reader = new DataInputStream(inputBuffer);
        }
        catch (IOException ex)
        {

        }
        buffer = new StringBuffer();
    }

    public void start()
    {
        new Thread(this).start();
    }

    public void run()
    {
        Message incoming;
        int b;
        int len = 0;
        int stage = 0;
        // The loop also ends when the worker's running flag drops, which is checked only between
        // bytes.
        boolean canRun = true;

        while (canRun && client.running)
        {
            try
            {
                b = reader.read();
                if (b == -1) throw new Exception("Connection has been closed by the server.");
                // loop until we get ":"
                if (stage < 2 && b == (byte) ':')
                {
                    // Stage 0 skips bytes up to the first colon and stage 1 reads digits up to the
                    // second; in stage 2 a colon is kept as payload.
                    stage++;
                }
                else switch (stage)
                {
                    case 1:
                        // Digits accumulate in decimal: '1' then '2' give 12.
                        len = len * 10 + (b - '0');
                        break;

                    case 2:
                        // Each byte becomes one char, so len counts bytes.
                        buffer.append((char) b);
                        break;
                }

                // Also checked right after the second colon, so a length of 0 delivers an empty
                // frame at once.
                if (stage >= 2 && buffer.length() >= len)
                {
                    System.out.println("GOT: " + buffer.toString());
                    incoming = XmlCodec.parse(buffer.toString());
                    client.deliver(incoming);
                    try
                    {
                        buffer.setLength(0);
                    }
                    catch (Exception ex)
                    {
                        // consume an exception
                    }
                    stage = 0;
                    len = 0;
                    Thread.yield();
                }
            }
            catch (Exception ex)
            {
                System.out.println("We have an exception in NetworkInput !!!");
                System.out.println("Exception: " + ex.toString());
                // Only the first error is recorded; later ones do not overwrite it.
                if (MessengerController.getInstance().errorDetail.length() == 0)
                    MessengerController.getInstance().errorDetail = "At input: " + ex.toString();
                ex.printStackTrace();
                canRun = false;
                client.closeStreams();
                client.setRetrying(true);
                // canRun is already false, so this thread ends once the restart call returns.
                client.restart();
            }
        }
        System.out.println("Network input terminating.");
    }

    public void close()
    {
        if (input != null)
        {
            try
            {
                // Only the raw stream is closed; the counting and data streams read from it.
                input.close();
            }
            catch (IOException ex)
            {
            }
        }
        input = null;
    }
}
