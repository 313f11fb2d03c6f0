package unnamed;

/**
 *
 * @description
 * Simple List Item Class for Conversation List
 *
 */
public final class ListItem
{
    public int position;
    public String label;
    public int index = 0;
    /**
     * -1 while no item is selected. conversation starts null.
     */
    public int selectedIndex = -1;
    public ChatMessage conversation = null;
}
