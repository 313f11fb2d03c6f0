package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final public class TextWrapper {
  private static TextWrapper instance = null;
  private Graphics graphics = null;
  private int width = 0;
  private int height = 0;

  private TextWrapper() {
  }

  public static TextWrapper getInstance() {
    // Created lazily on first use.
    if (TextWrapper.instance == null) {
      TextWrapper.instance = new TextWrapper();
    }
    return TextWrapper.instance;
  }

  public final void setClipArea(Graphics g, int width, int height) {
    this.graphics = g;
    this.width = width;
    this.height = height;
    if (this.graphics != null) {
      // Clips all later drawing to the given area.
      this.graphics.setClip(0, 0, this.width, this.height);
    }
  }

  public final int wrapText(String text, int width, Vector lines) {
    return wrapTextWithOffsets(text, width, lines, null, null);
  }

  /**
   * Wrap the given text into lines of the given width.
   *
   * @param text   the string to wrap
   * @param width  the maximum line width in pixels
   * @param lines  if not <code>null</code>, will be filled with
   *               <code>String</code> objects that make up the
   *               wrapped version of the text
   * @param cuts   if not <code>null</code>, will be filled with
   *               <code>Integer</code> objects that indicate at what
   *               offset inside the source text the particular strings
   *               used in <code>lines</code> start.
   * @param font   if not <code>null</code>, will be used instead of
   *               the font currently assigned to the underlying graphics context
   * @return       number of lines
   */
  private int wrapTextWithOffsets(String text, int width, Vector lines, Vector cuts, Font font) {
    // Returns the line count; empty text gives 0 lines.
    int charmax = text.length();
    int linecount = 0;
    char ch;
    char ch2;
    int linew;
    int linech;
    int segstart;
    int boundary = -1;
    int i = 0;
    Font f =
      font == null
        ? this.graphics.getFont()
        : font;
    int linestart = 0;
    while (i < charmax) {
      linew = 0;
      linech = 0;
      // Takes characters until the pixel width is reached or a line break is met; the break is
      // consumed here.
      while (linew < width
          && i < charmax
          && ((ch = text.charAt(i++)) != '\n')
          && ch != '\r'
        ) {
        linew += f.charWidth(ch);
        linech++;
      }
      ch2 = '\0';
      segstart = linech;
      if (i < charmax) {
        // back up and look for a word boundary within the line
        do {
          i--;
          ch2 = text.charAt(i);
        } while (--linech > 0
            && ch2 != ' '
            && ch2 != '\n'
            && ch2 != '\r'
            && i > 0);
        // No space was found in the line, so it is cut mid-word.
        if (linech == 0) {
          i = boundary = linestart + segstart;
        } else {
          boundary = i;
          if ((ch2 != '\n') && (ch2 != '\r')) {
            // A space stays at the end of the current line; a line break is skipped below.
            i++; // keep the space on the current line
          }
        }
      }
      if (i > 0) {
        if (lines != null) {
          // Newlines inside a line are shown as spaces.
          lines.addElement(text.substring(linestart, i).replace('\n', ' '));
        }
        if (cuts != null) {
          cuts.addElement(new Integer(linestart));
        }
      }
      linestart = i;
      if ((ch2 == '\n') || (ch2 == '\r')) {
        linestart = ++i; // skip the line separator
      }
      linecount++;
    }
    return linecount;
  }
}
