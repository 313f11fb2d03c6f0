/*
 * Writes a Message as a req element with one at child per attribute, and parses the same shape
 * back, with XmlElements walking a shared kXML pull parser. For example, type login, id 7, service
 * 0 and attribute user=a&b give <req type="login" id="7" service="0"><at
 * n="user">a&amp;b</at></req>.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Converts messages to and from their XML request form.
 */
public final class XmlCodec
{
    private static KXmlParser parser = new KXmlParser();

    /**
     * Escapes '<', '>' and '&' in element text.
     */
    private static String escapeXml(String text)
    {
        String result = "";
        int length = text.length();
        char[] characters = text.toCharArray();
        for (int i = 0; i < length; i++)
        {
            // Quotes are kept as they are; only the three markup characters are replaced.
            result = characters[i] == '<' ? (result + ("&lt;")) : characters[i] == '>'
                ? (result + ("&gt;")) : characters[i] == '&' ? (result + ("&amp;"))
                    : (result + (characters[i]));
        }
        return result;
    }

    public static String toXml(Message request)
    {
        // Type, id and attribute names are written unescaped, and a null type or id becomes the
        // text null.
        String result = "<req type=\"" + request.type + "\" id=\"" + request.id + "\" service=\"";
        result += Integer.toString(request.service) + "\">";

        // Attributes are written in the Hashtable's enumeration order.
        for (Enumeration e = request.keys(); e.hasMoreElements();)
        {
            String key = (String) e.nextElement();
            String value = request.get(key);
            result += ("<at n=\"" + key + "\">");
            result += (escapeXml(value));
            result += ("</at>");
        }
        result += ("</req>");

        return result;
    }

    /**
     * Parses a request; malformed input yields whatever was read up to that point. All calls share
     * the one static parser, so a call from another thread waits until the running one is done.
     */
    public static synchronized Message parse(String xml)
    {
        Message result = new Message();
        // getBytes and InputStreamReader both use the platform default encoding.
        ByteArrayInputStream input = new ByteArrayInputStream(xml.getBytes());
        try
        {
            parser.setInput(new InputStreamReader(input));

            boolean flag = XmlElements.peekElement(parser, "req");
            if (!flag)
                return result;

            result.type = XmlElements.readAttribute(parser, "type");
            result.id = XmlElements.readAttribute(parser, "id");
            try
            {
                // A missing service attribute gives null, which parseInt also rejects, so it ends
                // as -1 too.
                result.service = Integer.parseInt(XmlElements.readAttribute(parser, "service"));

            }
            catch (NumberFormatException nfex)
            {
                result.service = -1;
            }

            // Moves one event past the req start tag so the search below sees its children.
            flag &= XmlElements.enterElement(parser, "req");
            if (!flag)
                return result;

            // The loop stops at the first event that is neither text nor an at start tag, such as
            // </req>; readText leaves the parser just past each </at>.
            while (XmlElements.findElement(parser, "at"))
            {
                XmlElements.peekElement(parser, "at");
                // findElement has already stopped on the at start tag, so its n attribute is read
                // before the text.
                String name = XmlElements.readAttribute(parser, "n");
                String value = XmlElements.readText(parser, "at");
                result.put(name, value);
            }
        }
        catch (XmlPullParserException ex)
        {
        }
        catch (IOException ex)
        {
        }

        return result;
    }
}
