/*
 * Draws and drives the buddy list panel, showing the leading entries of the buddy list's sorted
 * vector, no more than the list's online count. It keeps a selected index and a scrolled top
 * index. Each key moves the selection, opens the menu, switches panel or opens a chat, and then
 * stores the selected buddy's ID. refresh uses that ID to find the same buddy again after the
 * vector was re-sorted. paint scrolls one row per pass until the selected row fits.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import selrilor.BuddyList;
import selrilor.MainCanvas;

/**
 * The main screen (panel 2): the sorted buddies of the buddy list, one row each, with the group
 * names between the groups when "Use Groups" is set. Keys 33 and 34 move the selection.
 */
final public class BuddyListScreen {
  public MainCanvas canvas;
  /** Set while the server connection is lost; the right soft key then connects again. */
  public boolean busy = false;

  /**
   * Index into sortedBuddies of the highlighted row; kept within 0 and count - 1 by the key
   * handler and refresh, and 0 when the list is empty.
   */
  private int selected = 0;
  /**
   * Index of the first row drawn; paint pulls it up to the selection at once and pushes it down
   * one row per pass.
   */
  private int top = 0;
  /**
   * The buddyId of the selection, or -1 when nothing is selected; refresh looks it up so the
   * highlight follows the buddy and not the row.
   */
  private int selectedId = -1;
  private boolean useGroups = true;
  private Buddy pendingBuddy = null;
  /**
   * Made on the first paint that has rows, cutting the chat blink image into 16 by 16 frames.
   */
  private Sprite blinkSprite;

  public BuddyListScreen(MainCanvas canvas) {
    this.canvas = canvas;
  }

  /**
   * Only the first online-count entries of the vector are shown, so the count is the smaller of
   * the two; for example 5 online with 3 entries gives 3.
   */
  private int getCount(Vector list) {
    int count = MainCanvas.current.buddyList.getOnlineCount();
    return count < list.size() ? count : list.size();
  }

  public final Buddy selectedBuddy() {
    Vector list = MainCanvas.current.buddyList.sortedBuddies;
    // Out of range covers the empty list, where getCount is 0 and any index fails, so callers get
    // null.
    if (selected < 0 || selected >= getCount(list)) {
      return null;
    }
    return (Buddy) list.elementAt(selected);
  }

  public final void setSortByName(boolean useGroups) {
    this.useGroups = useGroups;
    MainCanvas.flush = true;
  }

  public final void setPendingBuddy(Buddy buddy) {
    pendingBuddy = buddy;
  }

  /** Moves the selection to the buddy that sent the new message. */
  public final void notifyNewMessage() {
    if (pendingBuddy != null) {
      selectedId = pendingBuddy.buddyId;
      pendingBuddy = null;
      refresh();
    }
  }

  /** Keeps the selection on the same buddy after the list was sorted again. */
  public final void refresh() {
    Vector list = MainCanvas.current.buddyList.sortedBuddies;
    int count = getCount(list);
    for (int i = 0; i < count; i++) {
      if (((Buddy) list.elementAt(i)).buddyId == selectedId) {
        selected = i;
      }
    }
    if (selected >= count) {
      selected = count - 1;
    }
    if (selected < 0) {
      selected = 0;
    }
    MainCanvas.flush = true;
  }

  public final void updateCommands() {
    canvas.commandMenu.setLabels(Localizer.localize("Menu"), Localizer.localize(busy ? "Connect" : "Chat"),
        MessengerController.getInstance().loggedIn ? 1 : 2);
  }

  /**
   * Key 33 moves up and 34 moves down within the shown rows, 36 opens panel 8 and 38 opens the
   * command menu. 37 and 43 connect while busy, and otherwise open the chat with the selected
   * buddy.
   */
  public final void handleKey(int key, boolean repeated) {
    Vector list = MainCanvas.current.buddyList.sortedBuddies;
    switch (key) {
      case 33:
        if (selected > 0) {
          selected--;
        }
        break;

      case 34:
        if (selected < getCount(list) - 1) {
          selected++;
        }
        break;

      case 36:
        canvas.switchToPanel(8, 1);
        break;

      case 38:
        updateCommands();
        canvas.commandMenu.open();
        break;

      case 37:
      case 43:
        if (busy) {
          MessengerController.getInstance().connect();
          break;
        }
        Buddy buddy = selectedBuddy();
        if (buddy != null) {
          // The panel is switched before the controller and the chat thread are told which buddy
          // is active.
          canvas.switchToPanel(5, 1);
          MessengerController.getInstance().setActiveChat(buddy.buddyId);
          canvas.threadFrm.openChat(buddy.buddyId, buddy.groupId, buddy.screenName);
        }
        break;
    }
    // Runs after every key, so selectedId always names the buddy now highlighted and a later
    // refresh keeps it.
    Buddy selection = selectedBuddy();
    selectedId = selection == null ? -1 : selection.buddyId;
    MainCanvas.flush = true;
  }

  public final void paint(Graphics g, int offsetX) {
    BuddyList buddyList = MainCanvas.current.buddyList;
    Vector list = buddyList.sortedBuddies;
    int count = getCount(list);
    if (canvas.screenState == 2) {
      updateCommands();
    }
    // Two text lines plus 4 pixels, never under 36. A lineHeight of 14 gives 32 and so 36, and 18
    // gives 40.
    int rowHeight = 2 * canvas.lineHeight + 4;
    if (rowHeight < 36) {
      rowHeight = 36;
    }
    // Rows stop above a band of lineHeight + 8 pixels at the foot of the screen.
    int bottom = canvas.height - canvas.lineHeight - 8;
    canvas.setFontColor(g, 0);
    if (count == 0) {
      String text = Localizer.localize(busy ? "Not connected." : "No buddies online.");
      g.drawString(text, offsetX + canvas.width / 2, canvas.height / 2, Graphics.HCENTER | Graphics.TOP);
      return;
    }
    if (selected < top) {
      top = selected;
    }
    if (blinkSprite == null) {
      blinkSprite = new Sprite(canvas.getChatBlinkImage(), 16, 16);
    }
    int y = 24;
    String group = null;
    boolean selectedShown = false;
    for (int i = top; i < count && y < bottom; i++) {
      Buddy buddy = (Buddy) list.elementAt(i);
      // group starts null on each paint, so the first drawn row with a group gets its header even
      // when the list is scrolled.
      if (useGroups && buddy.group != null && !buddy.group.equals(group)) {
        group = buddy.group;
        canvas.useBoldFont(g, canvas.borderColor);
        g.drawString(group, offsetX + 4, y, Graphics.LEFT | Graphics.TOP);
        y += canvas.lineHeight + 2;
      }
      if (i == selected) {
        // True only when the whole row ends above bottom; a row that is cut off counts as not
        // shown.
        selectedShown = y + rowHeight <= bottom;
        g.setColor(canvas.borderColor);
        g.fillRoundRect(offsetX + 2, y, canvas.width - 4, rowHeight, 8, 8);
        g.setColor(canvas.fillColor);
        g.fillRoundRect(offsetX + 3, y + 1, canvas.width - 6, rowHeight - 2, 8, 8);
      }
      canvas.drawBuddy(g, buddy, offsetX + canvas.width - 4, y + 2);
      int textX = offsetX + 6;
      if (buddy.hasUnread) {
        // unread lines from this buddy
        blinkSprite.setPosition(textX, y + 2);
        blinkSprite.paint(g);
        textX += 18;
      }
      // Keeps 44 pixels on the right for the buddy drawn at the right edge. With width 176 and
      // offsetX 0 the text gets 170 - 44 = 126 pixels, or 108 when the blink sprite moves textX to
      // 24.
      int textWidth = canvas.width - 44 - textX + offsetX;
      canvas.useBoldFont(g, i == selected ? 0xffffff : 0);
      g.drawString(MainCanvas.fitString(buddy.screenName, g.getFont(), textWidth), textX, y + 2, Graphics.LEFT | Graphics.TOP);
      // A non-empty mood is shown under the name; otherwise the buddy's status text is shown.
      String note = buddy.mood != null && buddy.mood.length() > 0 ? buddy.mood : buddy.getStatusText();
      canvas.setFontColor(g, i == selected ? 0xffffff : 0x666666);
      g.drawString(MainCanvas.fitString(note, g.getFont(), textWidth), textX, y + 2 + canvas.lineHeight, Graphics.LEFT | Graphics.TOP);
      y += rowHeight;
    }
    // scroll down until the selected row is wholly drawn
    if (!selectedShown && selected > top) {
      // Only one row per paint, with flush set again so the next pass can go on scrolling.
      top++;
      MainCanvas.flush = true;
    }
    if (buddyList.hasUnreadBuddy()) {
      // The frame steps only on the pass drawn at offset 0, while flush is set whenever any buddy
      // has unread lines.
      if (offsetX == 0) {
        blinkSprite.nextFrame();
      }
      MainCanvas.flush = true;
    }
  }
}
