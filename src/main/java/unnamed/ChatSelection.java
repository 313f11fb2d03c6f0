/*
 * setBuddy keeps the buddy and copies its screen name into text, while setText drops the buddy and
 * resets offset; both clear pendingText.
 */
package unnamed;

/**
 * Holds either a selected buddy or a free text.
 */
final public class ChatSelection {
  public Buddy buddy;
  public boolean isText = false;
  public String text = "";
  public String pendingText = null;
  public int offset = 0;

  public final void setBuddy(Buddy buddy) {
    this.buddy = buddy;
    isText = false;
    text = buddy.screenName;
    pendingText = null;
  }

  public final void setText(String text) {
    buddy = null;
    isText = true;
    offset = 0;
    this.text = text;
    pendingText = null;
  }
}
