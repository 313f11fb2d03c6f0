package unnamed;

import java.io.UTFDataFormatException;

/**
 * Helpers that move the parser over elements.
 * Event types used here: 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public final class XmlElements
{
    /**
     * Looks for a start tag with the given name, skipping only events 4 and 0.
     */
    public static boolean findElement(XmlParser p, String name) throws XmlParseException,
        java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        while (et != 1)
        {
            // Event 0 is skipped along with text, so leading whitespace and the document start do
            // not stop the search.
            if (et == 2 && name.equals(p.getName()))
                return true;
            else if (et == 4 || et == 0)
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
    private static boolean seekElement(XmlParser p, String name, boolean stay)
        throws XmlParseException, java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        // Unlike findElement, this skips any event, including end tags of other elements.
        while (et != 1)
        {
            if (et == 2 && name.equals(p.getName()))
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

    public static boolean enterElement(XmlParser p, String name) throws XmlParseException,
        java.io.IOException
    {
        return seekElement(p, name, false);
    }

    public static boolean peekElement(XmlParser p, String name) throws XmlParseException,
        java.io.IOException
    {
        return seekElement(p, name, true);
    }

    /**
     * Advances past the end tag with the given name.
     */
    private static boolean skipElementEnd(XmlParser p, String name) throws XmlParseException,
        java.io.IOException
    {
        if (p == null || name == null)
            return false;

        int et = p.getEventType();

        while (et != 1)
        {
            if (et == 3 && name.equals(p.getName()))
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
    public static String readText(XmlParser p, String name) throws XmlParseException,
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
            if (p.next() == 4)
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

    public static String readAttribute(XmlParser p, String name) throws XmlParseException,
        java.io.IOException
    {
        if (p == null || name == null)
            return null;

        return p.getAttributeValue(null, name);
    }
}
