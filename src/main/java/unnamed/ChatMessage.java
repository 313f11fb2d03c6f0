package unnamed;

import java.util.Date;
import java.util.Vector;

/**
 *
 * @description
 * Chat Information Wrapper Class
 *
 */
public final class ChatMessage
{
    public int id;
    public String title;
    public Vector segments;
    public int height = -1;

    private Date createdAt = new Date();

    /**
     * preview is not stored, and segments is not set here, so it starts null.
     */
    public ChatMessage(int id,
                       String title,
                       String preview)
    {
        // set defaults
        createdAt.getTime();
        createdAt = null;
        this.title = title;
        this.id = id;
    }
}
