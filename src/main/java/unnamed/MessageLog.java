package unnamed;

import java.util.Vector;

/**
 * The lines of one chat. Index 0 is the newest line; the oldest lines are dropped once more than
 * the given count are held.
 */
final public class MessageLog {
  /** The buddy ID of the chat. */
  public int buddyId;
  /** The group (service) ID of the buddy. */
  public int groupId;
  private int limit;
  private Vector lines = new Vector(10);

  public MessageLog(int buddyId, int limit, int groupId) {
    this.buddyId = buddyId;
    this.limit = limit;
    this.groupId = groupId;
  }

  public final synchronized int size() {
    return lines.size();
  }

  /**
   * The newest line goes in at 0 and the oldest is cut from the end. For example, with limit 3 a
   * fourth push drops the oldest. A limit of 0 or less leaves the log empty.
   */
  public final synchronized void push(ChatMessage line) {
    lines.insertElementAt(line, 0);
    while (lines.size() > limit) {
      lines.removeElementAt(lines.size() - 1);
    }
  }

  /**
   * An index out of range throws from Vector.elementAt.
   */
  public final synchronized ChatMessage get(int i) {
    return (ChatMessage) lines.elementAt(i);
  }
}
