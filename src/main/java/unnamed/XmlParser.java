package unnamed;

import java.io.IOException;
import java.io.Reader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser used by XmlCodec and XmlElements; kXML does the parsing.
 * Event types: 0 start of document, 1 end of document, 2 start tag, 3 end tag, 4 text.
 */
public final class XmlParser
{
    private KXmlParser parser = new KXmlParser();

    public void setInput(Reader reader) throws XmlParseException
    {
        try
        {
            parser.setInput(reader);
        }
        catch (XmlPullParserException ex)
        {
            throw new XmlParseException(null, this, ex);
        }
    }

    public int getEventType() throws XmlParseException
    {
        try
        {
            return parser.getEventType();
        }
        catch (XmlPullParserException ex)
        {
            throw new XmlParseException(null, this, ex);
        }
    }

    public int next() throws XmlParseException, IOException
    {
        try
        {
            return parser.next();
        }
        catch (XmlPullParserException ex)
        {
            throw new XmlParseException(null, this, ex);
        }
    }

    public String getName()
    {
        return parser.getName();
    }

    public String getText()
    {
        return parser.getText();
    }

    public String getAttributeValue(String namespace, String name)
    {
        return parser.getAttributeValue(namespace, name);
    }

    /** Line and column of the current event, for example "3:7". */
    public String getPosition()
    {
        return parser.getLineNumber() + ":" + parser.getColumnNumber();
    }
}
