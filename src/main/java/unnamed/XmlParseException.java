package unnamed;

public final class XmlParseException extends Exception
{
    public Throwable cause;

    public XmlParseException(String description, XmlParser parser,
        Throwable cause)
    {
        // Example: description "bad", position "3:7", no cause gives "bad (position:3:7) ".
        super((description == null ? "" : description + " ") + (parser == null ? "" : "(position:"
            + parser.getPosition() + ") ") + (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    public final void printStackTrace()
    {
        if (cause == null)
        {
            super.printStackTrace();
        }
        else
        {
            // Locks System.err so the header line and the nested trace are not interleaved with
            // other output.
            synchronized (java.lang.System.err)
            {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
        }
    }
}
