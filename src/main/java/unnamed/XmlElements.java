package unnamed;

import java.io.UTFDataFormatException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helpers that move the parser over elements.
 */
public final class XmlElements
{
    /**
     * Looks for a start tag with the given name, skipping only text and the document start.
     */
    public static boolean findElement(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        while (et != XmlPullParser.END_DOCUMENT)
        {
            // The document start is skipped along with text, so neither it nor leading whitespace
            // stops the search.
            if (et == XmlPullParser.START_TAG && name.equals(p.getName()))
                return true;
            else if (et == XmlPullParser.TEXT || et == XmlPullParser.START_DOCUMENT)
                et = p.next();
            else
                return false;
        }
        return false;
    }

    /**
     * Advances to the start tag with the given name; unless told to stay,
     * moves one event past it.
     */
    private static boolean seekElement(XmlPullParser p, String name, boolean stay)
        throws XmlPullParserException, java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        // Unlike findElement, this skips any event, including end tags of other elements.
        while (et != XmlPullParser.END_DOCUMENT)
        {
            if (et == XmlPullParser.START_TAG && name.equals(p.getName()))
            {
                if (!stay)
                    p.next();
                return true;
            }
            else
                et = p.next();
        }
        return false;
    }

    public static boolean enterElement(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        return seekElement(p, name, false);
    }

    public static boolean peekElement(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        return seekElement(p, name, true);
    }

    /**
     * Advances past the end tag with the given name.
     */
    private static boolean skipElementEnd(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        while (et != XmlPullParser.END_DOCUMENT)
        {
            if (et == XmlPullParser.END_TAG && name.equals(p.getName()))
            {
                p.next();
                return true;
            }
            else
                et = p.next();
        }
        return false;
    }

    /**
     * Reads the text of the named element; errors leave an empty result.
     */
    public static String readText(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        if (p == null || name == null)
            return null;

        String result = "";
        try
        {
            // Stays on the start tag so the next event is its first content.
            seekElement(p, name, true);

            // Only a single text event is taken; an empty element yields "" and its end tag is
            // then skipped.
            if (p.next() == XmlPullParser.TEXT)
                result = p.getText();

            skipElementEnd(p, name);
        }
        catch (Exception ex)
        {
            if (ex instanceof UTFDataFormatException)
            {
                System.out.println("tag: " + p.getName());
                System.out.println("exc: " + ex.toString());
            }
        }
        return result;
    }

    public static String readAttribute(XmlPullParser p, String name) throws XmlPullParserException,
        java.io.IOException
    {
        if (p == null || name == null)
            return null;

        return p.getAttributeValue(null, name);
    }
}
