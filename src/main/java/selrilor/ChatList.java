/*
 * Keeps one MessageLog per buddy ID in a vector and turns message text into display segments.
 * addMessage looks up the buddy through MainCanvas.current.buddyList, finds or creates that
 * buddy's log, parses the text with parseMessage, pushes the message, then marks the buddy unread
 * and sets MainCanvas.flush. parseMessage splits text on space, newline and tab; addSegments then
 * removes smileys from both ends of each word and classifies what is left as a plain word or a
 * link. addSystemMessage writes only to chats that already exist.
 */
package selrilor;

import java.util.Vector;

import unnamed.Buddy;
import unnamed.ChatMessage;
import unnamed.ChatSegment;
import unnamed.Localizer;
import unnamed.MessageLog;

/**
 * Holds the open chats and parses their messages.
 *
 */
public class ChatList {

    /**
     * Because addChat skips duplicates, this holds at most one log per buddy ID.
     */
    private Vector chats = new Vector(5);

    private MainCanvas canvas = null;

    public ChatList( MainCanvas canvas ) {
        super();
        this.canvas = canvas;
    }

    /**
     * Adds the specified chat to the chat list.
     */
    public final void addChat( MessageLog newChat ) {
        // A log whose buddy ID is already present is ignored, so the first log added for an ID is
        // the one kept.
        int position = this.indexOfChat( newChat.buddyId );
        if ( position == -1 )
            this.chats.addElement( newChat );
    }

    public final int findOrCreateChat( int buddyId, int groupId ) {
        int position = this.indexOfChat( buddyId );
        if ( position == -1 ) {
            // The index is searched again after adding; since addChat appends, it is the last
            // position.
            addChat(new MessageLog(buddyId, 30, groupId));
            position = this.indexOfChat( buddyId );
        }
        return position;
    }

    /**
     * Adds a message to the chat and updates the layout.
     */
    public final void addMessage( int buddyId, ChatMessage newMessage ) {
        // The buddy is read for its group ID, so it must be in the buddy list.
        Buddy newBuddy = MainCanvas.current.buddyList.findBuddy( buddyId );
        System.out.println( "Adding message for chat ID " + buddyId );
        int position = this.findOrCreateChat( buddyId, newBuddy.groupId );
        MessageLog chat = (MessageLog)this.chats.elementAt( position );
        // Segments are set before the push, so the stored message is already parsed.
        newMessage.segments = parseMessage( newMessage.text, newMessage );
        chat.push( newMessage );
        // Receiving a message marks the sender as unread, which may resort the buddy list.
        MainCanvas.current.buddyList.setUnread( buddyId, true );
        MainCanvas.flush = true;
    }

    public final void addSystemMessage( int buddyId, String message, String mood ) {
        Buddy buddy = MainCanvas.current.buddyList.findBuddy( buddyId );
        // Unlike addMessage, this creates no chat and sets no unread mark; with no open chat the
        // message is dropped.
        int position = this.indexOfChat( buddyId );
        if ( position == -1 )
            return;

        // For example, message "away" and mood "busy" give the localized "Buddy is" followed by "
        // away (busy)"; a null or empty mood adds no parentheses.
        String msg = Localizer.localize( "Buddy is" ) + " " + message;
        if ( ( mood != null ) && ( mood.length() > 0 ) )
            msg += " (" + mood + ")";

        ChatMessage newMessage = new ChatMessage( -1, msg, buddy.screenName );
        newMessage.segments = this.parseMessage( msg, newMessage );
        MessageLog chat = (MessageLog)this.chats.elementAt( position );
        chat.push( newMessage );

	MainCanvas.flush = true;
    }

    public final int indexOfChat( int buddyId ) {
        for (int i = 0; i < chats.size(); i++) {
            MessageLog chat = (MessageLog)chats.elementAt(i);
            if ( chat.buddyId == buddyId )
            {
                System.out.println( "Found chat at " + i );
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds a chat with the specified buddy ID.
     */
    public final MessageLog getChat( int buddyId ) {
        for ( int i = 0; i < chats.size(); i++ ) {
            MessageLog chat = (MessageLog)chats.elementAt( i );
            if ( chat.buddyId == buddyId )
                return chat;
        }
        return null;
    }

    public final ChatMessage getMessage( int buddyId, int messageId )
    {
        return (getChat( buddyId )).get(messageId);
    }

    /**
     * Maps each text in the smileys array to one of eight indices, 0 to 7, as listed beside that
     * array; any other text gives -1.
     */
    private static int smileyIndex( String text ) {
        if ( text.equals( ":)" ) || text.equals( ":-)" ) ) return 0;
        if ( text.equals( ":(" ) || text.equals( ":-(" ) ) return 1;
        if ( text.equals( ":D" ) || text.equals( ":-D" ) || 
                text.equals( ":d" ) || text.equals( ":))" ) ) return 2;
        if ( text.equals( ":'(" ) || text.equals( ":((" ) ) return 3;
        if ( text.equals( ":^)" ) || text.equals( "*-)" ) ||
                text.equals( ":-\\" ) || text.equals( ":-/" ) ) return 4;
        if ( text.equals( ":-P" ) || text.equals( ":p" ) || 
                text.equals( ":P" ) ) return 5;
        if ( text.equals( ";-)" ) || text.equals( ";)" ) ) return 6;
        if ( text.equals( ":-O" ) || text.equals( "::o" ) ) return 7;
        return -1;
    }

    /*
     Element types:
     * 0 -> word
     * 1 -> smiley
     * 2 -> link
     */
    private String smileys[] = { ":))", ":)", ":-)", ":((", ":(", ":-(", ":D", ":-D",":d",
                ":'(", ":^)", "*-)", ":-\\", ":-/", ":-P", ":p", ":P",
                ";-)", ";)", ":-O", "::o" };
    //0=:), 1=:(, 2=:d, 3=crying, 4=ponderous, 5=tongue, 6=wink, 7=:-O
    private void addSegments( String word, Vector elements, ChatMessage message )
    {
        // Smileys taken from the end of the word stay after it, at the end of elements.
        int tail = 0;
        //Handle smileys
        for ( int ss=0; ss<smileys.length; ss++ ) {
            // The array lists ":))" before ":)" and ":((" before ":(", so the longer form is
            // matched first. Each pattern is tried once at the start and once at the end, so
            // "a:):)" loses only one trailing ":)" and "a:)" is kept as a word.
            if ( word.startsWith(smileys[ss]) ) {
                ChatSegment word2 = new ChatSegment();
                word2.type = 1;
                word2.text = word.substring( 0, smileys[ss].length() );
                word2.smileyIndex = smileyIndex( word2.text );
                word2.message = message;
                // Leading smileys are inserted ahead of any trailing ones, so they keep their
                // order before the word.
                elements.insertElementAt( word2, elements.size() - tail );

                word = word.substring( smileys[ss].length(), word.length() );
            }
            if ( word.endsWith(smileys[ss]) ) {
                ChatSegment word2 = new ChatSegment();
                word2.type = 1;
                word2.text = word.substring( word.length()-smileys[ss].length(), word.length() );
                word2.smileyIndex = smileyIndex( word2.text );
                word2.message = message;
                // A trailing smiley goes at the end, and tail grows so that later inserts land
                // before it. For example, "hi:)" gives the smiley ":)" first, then "hi" is placed
                // before it.
                elements.insertElementAt( word2, elements.size() - tail++ );

                word = word.substring( 0, word.length()-smileys[ss].length() );
            }
        }

        //Are we left with anything?
        if ( word.length() == 0 )
            return;

        //Link check
        boolean isLink = false;
        if ( word.startsWith( "http://" ) )
            isLink = true;
        if ( word.startsWith( "www." ) )
            isLink = true;
        ChatSegment word2 = new ChatSegment();
        word2.type = (isLink) ? 2 : 0;
        word2.text = word;
        word2.message = message;
        elements.insertElementAt( word2, elements.size() - tail );
    }

    /**
     * Message parser
     */
    public final Vector parseMessage( String message, ChatMessage line )
    {
        String word = "";
        Vector elements = new Vector();
        int mlen = message.length();
        for ( int a=0; a<mlen; a++ ) {
            char ch = message.charAt( a );

            //Whitespace separates words.
            if ( ( ch == ' ' ) || ( ch == '\n' ) || ( ch == '\t' ) ) {
                // Runs of whitespace produce empty words, which are skipped, so "hi  :)" yields
                // just "hi" and the smiley ":)".
                if ( word.length() > 0 )
                    addSegments( word, elements, line );
                word = "";
                continue;
            }

            word += ch;
        }

        //Anything left to add to the end?
        if ( word.length() > 0 )
            addSegments( word, elements, line );

        return elements;
    }

}
