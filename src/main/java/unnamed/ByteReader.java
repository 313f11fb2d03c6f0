package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the network input one byte at a time.
 */
final public class ByteReader {
  private InputStream source = null;

  public ByteReader(InputStream source) {
    this.source = source;
  }

  /** Returns the next byte, or -1 at the end of the stream. */
  public final int read() throws IOException {
    return source.read();
  }
}
