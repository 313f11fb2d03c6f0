/*
 * Draws one chat screen and handles its keys. openChat picks the chat. paint caches each message's
 * wrapped line count, draws the lines inside the window set by scrollOffset and visibleLines from
 * the bottom up, adds a scrollbar when lines fall outside it, and draws the title bar. Key codes
 * 33 and 34 move a link highlight and scroll when the next link is off screen, and key 43 passes
 * the highlighted link to the controller as a URL.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import selrilor.ChatList;
import selrilor.Forms;
import selrilor.MainCanvas;

final public class ChatView {
  public MainCanvas canvas;
  private int chatId = 0;
  private String title = "";
  public Image typingIcon;
  /**
   * Indexed by the shifted service code from paint, so its size limits that index to 0–6.
   */
  public Image [] statusIcons = new Image [7];

  // these variables control list scrolling. scrollOffset is the number of lines
  // scrolled up from the bottom of the chat. visibleLines cannot actually be
  // computed until paint() is invoked.
  private int scrollOffset = 0;
  private int visibleLines;
  private int totalLines;
  private boolean needsScrollbar = false;

  // typing indicator state
  private Sprite typingSprite;
  private boolean typing = false;
  private int typingTicks = 0;

  /**
   * Highlighted link segment, or null; drawGroup shows it as white text on a blue box.
   */
  private ChatSegment selected = null;
  private Image [] emoticonIcons = new Image [8];

  public ChatView(MainCanvas canvas) {
    this.totalLines = 0;
    this.visibleLines = 0;
    this.canvas = canvas;
  }

  /**
   * Codes 35, 38, 41 and 42 switch to panel 2, 36 resets the status bar, and 37 and 39 refresh the
   * active buddy and open the send-message box; other codes do nothing.
   */
  public final void handleKey(int keyCode, boolean longPress) {
    switch (keyCode) {
      case 33:
        selectPrevious(longPress);
        break;

      case 34:
        selectNext(longPress);
        break;

      case 35:
      case 38:
      case 41:
      case 42:
        canvas.switchToPanel(2, -1);
        break;

      case 36:
        canvas.statusBar.reset();
        break;

      case 37:
      case 39:
        MessengerController.getInstance().refreshActiveBuddy();
        Forms forms = MainCanvas.current.forms;
        forms.setScreen(forms.getSendMessageBox(true));
        break;

      case 43:
        if (selected != null && isVisible(getPosition(selected))) {
          String url = selected.text;
          if (!url.startsWith("http://")) {
            url = "http://" + url;
          }
          MessengerController.getInstance().setPendingUrl(url);
        }
        break;

      default:
        break;
    }
  }

  private int getEntryCount() {
    ChatList chatList = MainCanvas.current.chatList;
    MessageLog chat = chatList.getChat(chatId);
    return chat.size();
  }

  /**
  * Initialize stuff and remember the specified chat ID.
  **/
  public final void openChat(int id, int groupId, String title) {
    this.chatId = id;
    this.title = title;
    this.scrollOffset = 0;
    // The chat is found or created before findPrevious reads its entries.
    MainCanvas.current.chatList.findOrCreateChat(id, groupId);
    // findPrevious(null) starts at message 0, which is drawn lowest, and scans it from its last
    // segment, so the lowest link on screen is chosen.
    this.selected = findPrevious(null); // preselect the first link found, if any
  }

  /** Shows the newest line again, after a new line or another active chat. */
  public final void refresh() {
    // MainCanvas.flush is raised here, as in every selection, scroll and typing change below.
    scrollOffset = 0;
    MainCanvas.flush = true;
  }

  private Image getIcon(int code) {
    // Codes outside 0–7 give null, which drawGroup skips; code 3 loads canvas icon 99 once and
    // reuses it.
    if (code < 0 || code > 7) {
      return null;
    }
    if (emoticonIcons[code] == null) {
      emoticonIcons[code] = canvas.getIcon(96 + code);
    }
    return emoticonIcons[code];
  }

  public final void updateCommands() {
    canvas.commandMenu.setLabels(Localizer.localize("Back"),
                                 Localizer.localize("Write"), 0);
  }

  /**
   * The thumb is 30 px tall and travels height - 30 px: at topLine 0 it sits at the bottom, at the
   * largest scroll at the top. For height 130, 20 lines and 5 visible, topLine 6 gives 100 -
   * 6*100/15 = 60. A zero scroll range skips the division and leaves the thumb at the bottom.
   */
  private void drawScrollbar(Graphics g, int width, int topOffset, int height,
      int topLine, int bottomLine, int allLines) {
    int visibleLines = bottomLine - topLine + 1;
    int offset = allLines - visibleLines;
    int position = height - 30;
    int positionOffset;
    if (offset == 0) {
      positionOffset = position;
    } else {
      positionOffset = position - topLine * position / offset;
    }
    int left = canvas.width - width - 2;
    int top = topOffset;
    g.setColor(canvas.colourBackground);
    g.fillRect(left, top, width, height);
    g.setColor(canvas.borderColor);
    g.drawRect(left, top, width, height);
    g.setColor(canvas.borderColor);
    g.fillRect(left, top + positionOffset, width, 30);
    g.setColor(canvas.fillColor);
    g.drawRect(left, top + positionOffset, width, 30);
  }

  private int measureGroup(Graphics g, ChatMessage group, int wrapWidth) {
    int x = 10;
    int line = 1;
    int pos;
    int width;
    canvas.setFontColor(g, 0);
    int spaceWidth = g.getFont().stringWidth(" ");
    Enumeration e = group.segments.elements();
    while (e.hasMoreElements()) {
      ChatSegment segment = (ChatSegment) e.nextElement();
      width = 0;
      switch (segment.type) {
        case 0: // text
        case 2: // link
          width = g.getFont().stringWidth(segment.text);
          break;

        case 1: // image
          width = 16;
          break;
      }
      pos = x + (x == 10 ? width : width + spaceWidth);
      if (x > 10 && pos > wrapWidth) {
        x = 10 + width;
        line++;
      } else {
        x += (x == 10 ? width : width + spaceWidth);
      }
      segment.line = (line - 1);
    }
    return line;
  }

  /** Draw the given lines of a group and return its top Y coordinate. */
  private int drawGroup(Graphics g, ChatMessage group, int wrapWidth, int backgroundWidth,
      int offsetX, int offsetY, int startingLine, int endingLine) {
    // Places endingLine's top at offsetY and each earlier line one fontHeight higher, stopping
    // once a wrap passes endingLine. The returned Y lies one line above the topmost drawn line,
    // where paint puts the next message's last line.
    Image i;
    int x = 10;
    int line = 0;
    // Line pitch is lineHeight + 4 but never under 16, the width given to emoticons; paint uses
    // the same value.
    int fontHeight = canvas.lineHeight + 4;
    if (fontHeight < 16) {
      fontHeight = 16;
    }
    int width;
    int spaceWidth = g.getFont().stringWidth(" ");
    int pos;
    int height = fontHeight * (endingLine - startingLine + 1);
    int uid = group.id;
    // Own messages use colour 0 and id -1 is grey. Any other sender gets a background box as tall
    // as the drawn lines, raised one pixel.
    if (uid == MainCanvas.current.myBuddyId) {
      canvas.setFontColor(g, 0);
    } else if (uid == -1) {
      canvas.setFontColor(g, 0x999999);
    } else {
      g.setColor(canvas.colourBackground);
      g.fillRect(offsetX + 4, offsetY + fontHeight - height - 1, backgroundWidth, height);
      canvas.setFontColor(g, 0);
    }
    Enumeration e = group.segments.elements();
    while (e.hasMoreElements()) {
      ChatSegment segment = (ChatSegment) e.nextElement();
      width = 0;
      switch (segment.type) {
        case 0: // text
        case 2: // link
          width = g.getFont().stringWidth(segment.text);
          break;

        case 1: // image
          width = 16;
          break;
      }
      pos = x == 10 ? width : width + spaceWidth;
      if (x > 10 && x + pos > wrapWidth) {
        x = 10;
        line++;
        if (line > endingLine) {
          break;
        }
      } else {
        x += pos - width; // leading space, if any
      }
      if (line >= startingLine) {
        int realy = offsetY - fontHeight * (endingLine - line);
        switch (segment.type) {
          case 0:
            g.drawString(segment.text, offsetX + x, realy, Graphics.TOP | Graphics.LEFT);
            break;

          case 1:
            i = getIcon(segment.smileyIndex);
            if (i != null) g.drawImage(i, offsetX + x, realy, Graphics.TOP | Graphics.LEFT);
            break;

          case 2:
            canvas.setFontColor(g, 0xff);
            // After a link the colour returns to 0 for the following segments.
            if (segment == selected) {
              g.setColor(0xff);
              g.fillRect(offsetX + x, realy, width, fontHeight);
              g.setColor(0);
              canvas.setFontColor(g, 0xffffff);
            }
            g.drawString(segment.text, offsetX + x, realy, Graphics.TOP | Graphics.LEFT);
            canvas.setFontColor(g, 0);
            break;
        }
      }
      x += width;
    }
    return offsetY - height;
  }

  /**
   * Gives the segment's line counted 1-based from the chat's bottom. Message 0 is lowest, so
   * earlier heights are summed and the segment adds height - line: the top line of a 3-line
   * message above 4 lines gives 4 + 3 = 7. null or line -1 give -1, and a message not found gives
   * the total.
   */
  private int getPosition(ChatSegment seg) {
    if (seg == null) {
      return -1;
    }
    ChatList chatList = MainCanvas.current.chatList;
    int entries = getEntryCount();
    if (seg.line == -1) {
      return -1;
    }
    int pos = 0;
    for (int i = 0; i < entries; ++i) {
      ChatMessage g = chatList.getMessage(chatId, i);
      if (seg.message == g) {
        return pos + (g.height - seg.line);
      } else {
        pos += g.height;
      }
    }
    return pos;
  }

  /**
   * True for scrollOffset+1 through scrollOffset+visibleLines; offset 2 with 11 lines means 3 to
   * 13.
   */
  private boolean isVisible(int pos) {
    if (pos <= scrollOffset) {
      return false;
    }
    if (pos > scrollOffset + visibleLines) {
      return false;
    }
    return true;
  }

  /**
   * Moves downward on screen: later links in the same message first, then lower-index messages,
   * each scanned from its first segment. null starts from the top message. Gives null when from's
   * message is absent or no link lies below.
   */
  private ChatSegment findNext(ChatSegment from) {
    int i;
    ChatSegment other;
    ChatList chatList = MainCanvas.current.chatList;
    int entries = getEntryCount();
    int factor = -1;
    if (from != null) {
      Vector segments = from.message.segments;
      for (i = segments.indexOf(from) + 1; i < segments.size(); i++) {
        other = (ChatSegment) segments.elementAt(i);
        if (other.type == 2) {
          return other;
        }
      }
      for (i = 0; i < entries; ++i) {
        ChatMessage tmp = chatList.getMessage(chatId, i);
        if (tmp == from.message) {
          factor = i;
          break;
        }
      }
      if (factor == -1) {
        return null;
      }
    } else {
      factor = entries;
    }
    i = factor;
    while (i > 0) {
      i--;
      ChatMessage tmp = chatList.getMessage(chatId, i);
      Vector segments = tmp.segments;
      for (int j = 0; j < segments.size(); ++j) {
        other = (ChatSegment) segments.elementAt(j);
        if (other.type == 2) {
          return other;
        }
      }
    }
    return null;
  }

  /**
   * Mirror of findNext going upward: earlier links in the message, then higher-index messages
   * scanned from their last segment.
   */
  private ChatSegment findPrevious(ChatSegment from) {
    int i;
    ChatSegment other;
    ChatList chatList = MainCanvas.current.chatList;
    int entries = getEntryCount();
    int factor = -1;
    if (from != null) {
      Vector segments = from.message.segments;
      for (i = segments.indexOf(from) - 1; i >= 0; --i) {
        other = (ChatSegment) segments.elementAt(i);
        if (other.type == 2) {
          return other;
        }
      }
      for (i = 0; i < entries; ++i) {
        ChatMessage tmp = chatList.getMessage(chatId, i);
        if (tmp == from.message) {
          factor = i;
          break;
        }
      }
      if (factor == -1) {
        return null;
      }
    } else {
      factor = -1;
    }
    i = factor;
    while (i < entries - 1) {
      i++;
      ChatMessage tmp = chatList.getMessage(chatId, i);
      Vector segments = tmp.segments;
      for (int j = segments.size() - 1; j >= 0; --j) {
        other = (ChatSegment) segments.elementAt(j);
        if (other.type == 2) {
          return other;
        }
      }
    }
    return null;
  }

  /**
   * When progressive, the loop runs until findNext returns null, so candidate ends null and only
   * the jump to offset 0 acts. Otherwise a candidate on the selected link's line is taken at once;
   * if not, a scrolled view moves down one line and the candidate is taken only if it is now
   * visible by the last paint's visibleLines.
   */
  private void selectNext(boolean progressive) {
    ChatSegment tmpSelected = selected;
    ChatSegment candidate;
    do {
      candidate = findNext(tmpSelected);
      if (progressive && candidate != null) {
        tmpSelected = candidate;
      } else {
        break;
      }
    } while (true);
    int pos = getPosition(candidate);
    if (candidate != null && pos == getPosition(selected)) {
      selected = candidate;
      MainCanvas.flush = true;
      return;
    }
    if (scrollOffset > 0) {
      if (progressive) {
        scrollOffset = 0;
      } else {
        scrollOffset--;
      }
      MainCanvas.flush = true;
    }
    if (candidate != null && isVisible(pos)) {
      selected = candidate;
      MainCanvas.flush = true;
    }
  }

  /**
   * Same steps upward, but scrolling is allowed only while the last paint needed a scrollbar and
   * the offset is below totalLines - visibleLines; a long press jumps to that top offset.
   */
  private void selectPrevious(boolean progressive) {
    ChatSegment tmpSelected = selected;
    ChatSegment candidate;
    do {
      candidate = findPrevious(tmpSelected);
      if (progressive && candidate != null) {
        tmpSelected = candidate;
      } else {
        break;
      }
    } while (true);
    int pos = getPosition(candidate);
    if (candidate != null && pos == getPosition(selected)) {
      selected = candidate;
      MainCanvas.flush = true;
      return;
    }
    ChatList chatList = MainCanvas.current.chatList;
    MessageLog chat = chatList.getChat(chatId);
    int entries = chat.size();
    if (needsScrollbar && scrollOffset < totalLines - visibleLines) {
      if (progressive) {
        scrollOffset = totalLines - visibleLines;
      } else {
        scrollOffset++;
      }
      MainCanvas.flush = true;
    }
    if (candidate != null && isVisible(pos)) {
      selected = candidate;
      MainCanvas.flush = true;
    }
  }

  /** Compute and cache the line count of all groups. */
  private void measureGroups(Graphics g, int width) {
    // msg.height of -1 means not yet measured, so only such messages are wrapped, while totalLines
    // is rebuilt from every height on each call.
    ChatList chatList = MainCanvas.current.chatList;
    MessageLog chat = chatList.getChat(chatId);
    int entries = chat.size();
    int i;
    totalLines = 0;
    if (entries > 0) {
      i = 0;
      while (i < entries) {
        ChatMessage msg = chatList.getMessage(chatId, i);
        if (msg.height == -1) {
          msg.height = measureGroup(g, msg, width);
        }
        totalLines += msg.height;
        i++;
      }
    }
  }

  /** Paint the chat. */
  public final void paint(Graphics g, int offsetX) {
    // visibleLines and needsScrollbar are recomputed here, and the key handlers use the values
    // from the last call.
    ChatList chatList = MainCanvas.current.chatList;
    MessageLog chat = chatList.getChat(chatId);
    int entries = chat.size();
    int i;
    needsScrollbar = false;
    int padding = g.getFont().getHeight() / 2;
    int titleHeight = 8 + 2 * canvas.lineHeight;
    if (titleHeight < 36) {
      titleHeight = 36;
    }
    int fontHeight = canvas.lineHeight + 4;
    if (fontHeight < 16) {
      fontHeight = 16;
    }
    // Lines fit between the first line's top at height - 3*lineHeight and the title bottom plus
    // 24. Height 320 with lineHeight 16 gives fontHeight 20, titleHeight 40 and (320 - 48 + 20 -
    // 24 - 40) / 20 = 11.
    visibleLines = (canvas.height
      - 3 * canvas.lineHeight
      + fontHeight - 24
      - titleHeight) / fontHeight;
    measureGroups(g, canvas.width - 2 * 7 - padding);
    if (scrollOffset > 0) {
      needsScrollbar = true;
    }
    if (scrollOffset + visibleLines < totalLines) {
      needsScrollbar = true;
    }
    if (entries > 0) {
      int offsetY = canvas.height - 3 * canvas.lineHeight;
      // Painting a chat that has entries clears its buddy's unread mark.
      MainCanvas.current.buddyList.setUnread(chat.buddyId, false);
      canvas.setFontColor(g, 0);
      int line = 0;
      for (i = 0; i < entries; ++i) {
        ChatMessage msg = chatList.getMessage(chatId, i);
        if (line + msg.height <= scrollOffset) {
          line += msg.height;
          continue;
        } else if (line >= scrollOffset + visibleLines) {
          break;
        }
        // startingLine goes from 0 to endingLine (both inclusive)
        int startingLine = 0;
        int endingLine = msg.height - 1;
        if (line < scrollOffset) {
          endingLine -= (scrollOffset - line);
        }
        if (line + msg.height > scrollOffset + visibleLines) {
          startingLine += line + msg.height - scrollOffset - visibleLines;
        }
        offsetY = drawGroup(g, msg,
          canvas.width - 2 * 7 - padding,
          canvas.width - (needsScrollbar ? 2 * 4 + padding : 2 * 4),
          offsetX, offsetY,
          startingLine, endingLine);
        line += msg.height;
        if (offsetY < titleHeight + 24) {
          break;
        }
      }
      if (needsScrollbar) {
        drawScrollbar(g, padding,
          21, canvas.height - 20 - (canvas.lineHeight + 4) - 3,
          scrollOffset, scrollOffset + visibleLines - 1, totalLines);
      }
    }
    // Draw toolbar
    g.setColor(canvas.borderColor);
    g.fillRoundRect(offsetX + 4, 24, canvas.width - 8, titleHeight, 8, 8);
    g.setColor(canvas.fillColor);
    g.fillRoundRect(offsetX + 6, 26, canvas.width - 12, titleHeight - 4, 8, 8);
    // Draw buddy icon
    int x = canvas.width - 10;
    if (typing) {
      if (typingIcon == null) {
        typingIcon = canvas.getIcon(7);
      }
      g.drawImage(typingIcon, x + offsetX, 26, Graphics.TOP | Graphics.RIGHT);
    } else {
      canvas.drawBuddyAt(g, chatId, x + offsetX, 26);
    }
    MessengerController ctrl = MessengerController.getInstance();
    // With the shift, code 1 loads icon 10, and the seven statusIcons slots fit codes 0 to 5.
    int t = ctrl.getServiceTypeCode(chat.groupId, true);
    if (t > 0) {
      t++; // icon index 1 is skipped
    }
    if (statusIcons[t] == null) {
      statusIcons[t] = canvas.getIcon(8 + t);
    }
    g.drawImage(statusIcons[t], offsetX + 8, 26, Graphics.TOP | Graphics.LEFT);
    /* Determine whether the title is one or two lines high. */
    canvas.useBoldFont(g, 0xffffff);
    // Title room is the width minus 52 px and the service icon; a longer title is wrapped and only
    // its first two lines are drawn.
    x = canvas.width - 20 - 32 - statusIcons[t].getWidth();
    if (g.getFont().stringWidth(title) <= x) { // one line
      g.drawString(title, offsetX + canvas.width / 2, 28, Graphics.HCENTER | Graphics.TOP);
    } else {
      Vector lines = new Vector(2);
      int count = MainCanvas.wrapText(title, x, lines, null, g.getFont());
      g.drawString((String) lines.elementAt(0), offsetX + canvas.width / 2, 28, Graphics.HCENTER | Graphics.TOP);
      if (count > 1) {
        g.drawString((String) lines.elementAt(1), offsetX + canvas.width / 2, 28 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
      }
    }
    // Draw typing animation
    if (typingSprite == null) {
      typingSprite = new Sprite(canvas.getChatBlinkImage(), 16, 16);
    }
    // While any buddy has unread lines, the 16 px sprite is drawn at the bottom centre. It changes
    // frame only when offsetX is 0, and flush is raised on each such paint.
    if (MainCanvas.current.buddyList.hasUnreadBuddy()) {
      x = canvas.width / 2 - 8;
      typingSprite.setRefPixelPosition(offsetX + x, canvas.height - 16);
      typingSprite.paint(g);
      if (offsetX == 0) {
        typingSprite.nextFrame();
      }
      MainCanvas.flush = true;
    }
  }

  /**
   * Each call while typing counts one tick; the 15th ends the indicator, and startTyping restarts
   * the count.
   */
  public final void tick() {
    if (!typing) {
      return;
    }
    typingTicks++;
    if (typingTicks == 15) {
      stopTyping();
    }
  }

  public final void startTyping() {
    typingTicks = 0;
    typing = true;
    MainCanvas.flush = true;
  }

  public final void stopTyping() {
    // Returns early when not typing, so flush stays untouched.
    if (!typing) {
      return;
    }
    typingTicks = 0;
    typing = false;
    MainCanvas.flush = true;
  }
}
