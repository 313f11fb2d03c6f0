/*
 * Holds one contact's profile and presence. Status codes 0–4 map to labels, and getStatusIcon
 * falls back to the offline icon unless isOnline holds, where the unread flag outweighs status 4.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import selrilor.MainCanvas;

final public class Buddy {
  public int buddyId;
  public int groupId;
  public int status = 4; // offline
  public Image avatar = null;
  public String group, screenName, name;
  public String awayMessage = "";
  public String mood = "";
  public boolean blocked = false;
  public String email, phone, address, homepage, birthday, gender, location;
  public int unreadCount = 0;
  public int state = 0;
  public boolean hasUnread = false;

  public Buddy(int id) {
    this.buddyId = id;
  }

  /**
   * Codes outside 0–4 read as "Unknown".
   */
  public final String getStatusText() {
    switch (status) {
      case 0:
        return "Available";
      case 1:
        return "Away";
      case 2:
        return "Invisible";
      case 3:
        return "Busy";
      case 4:
        return "Offline";
    }
    return "Unknown";
  }

  public final boolean isOnline() {
    // Unread lines override the status, so even status 4 counts as online.
    if (hasUnread) {
      return true;
    }
    if (status == 4) {
      return false;
    }
    return true;
  }

  public final Image getStatusIcon(MainCanvas canvas) {
    if (!isOnline()) {
      return canvas.getIcon(1); // offline
    }
    // An online buddy shows its avatar, or icon 2 when no avatar is set.
    if (avatar == null) {
      return canvas.getIcon(2);
    }
    return avatar;
  }
}
