package unnamed;

/**
 *
 * @description
 * Simple List Item Class for Conversation List
 *
 */
public final class ChatSegment
{
    /**
     * These fields are set directly by the code that builds the list; nothing here checks them.
     */
    public int type;
    public String text;
    public int smileyIndex = 0;
    /**
     * -1 while the segment is not measured yet. message starts null.
     */
    public int line = -1;
    public ChatMessage message = null;
}
