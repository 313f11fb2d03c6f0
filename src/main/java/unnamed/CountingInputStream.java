package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an input stream, counts each byte delivered and, while reportBytes is set, adds each byte
 * to the controller's received total.
 */
final public class CountingInputStream extends InputStream {
  private long bytesRead = 0;
  private InputStream source = null;
  public boolean reportBytes = true;

  public CountingInputStream(InputStream source) {
    this.source = source;
  }

  @Override
  public final int read() throws IOException {
    int result = source.read();
    if (result == -1) return result;
    bytesRead++;
    // Reports each byte read, so the controller total grows in step with bytesRead.
    if (reportBytes) { MessengerController.getInstance().addBytesReceived(1); }
    return result;
  }

  @Override
  public final int available() throws IOException {
    return source.available();
  }

  @Override
  public final void close() throws IOException {
    source.close();
  }

  @Override
  public final void mark(int readlimit) {
    source.mark(readlimit);
  }

  @Override
  public final boolean markSupported() {
    return source.markSupported();
  }

  @Override
  public final int read(byte[] b) throws IOException {
    // Reads at most one byte per call whatever the buffer size, so callers must loop until -1.
    int i = source.read();
    if (i != -1) {
      b[0] = (byte) i;
      bytesRead++;
      if (reportBytes) { MessengerController.getInstance().addBytesReceived(1); }
      return 1;
    }
    return -1;
  }

  @Override
  public final int read(byte[] b, int off, int len) throws IOException {
    // Fills only b[off] and returns 1, or 0 when len is 0; callers must loop to fill a buffer.
    if (len == 0) return 0;
    int i = source.read();
    if (i != -1) {
      b[off] = (byte) i;
      bytesRead++;
      if (reportBytes) { MessengerController.getInstance().addBytesReceived(1); }
      return 1;
    }
    return -1;
  }

  /** Reset stream back to the last mark */
  @Override
  public final void reset() throws IOException {
    source.reset();
  }

  @Override
  public final long skip(long n) throws IOException {
    // Skipped bytes are neither counted nor reported.
    return source.skip(n);
  }  
}
