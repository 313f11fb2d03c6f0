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
    public String text;
    public Vector segments;
    public int height = -1;

    private Date createdAt = new Date();

    /**
     * preview is not stored, and segments is not set here, so it starts null.
     */
    public ChatMessage(int id,
                       String text,
                       String preview)
    {
        // set defaults
        createdAt.getTime();
        createdAt = null;
        this.text = text;
        this.id = id;
    }
}
