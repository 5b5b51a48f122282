package com.tortenex.ws;

/**
 * Utility methods for MIME content-type values.
 */
public final class MIMEUtil
{
    private MIMEUtil()
    {
    }

    /**
     * Gets the media type part from the content-type header.
     * <P>
     * The media type also optionally includes a charset parameter. The charset is extracted separately.
     *
     * @param contentType the content-type string. Must not be {@code null} or empty (you should use
     * the default value for the protocol instead).
     *
     * @return the media type only, for example {@code text/xml}.
     */
    public static String getMediaTypeFromContentType(final String contentType)
    {
        // Only the part before the first ';' is returned, untrimmed: "text/xml ; x" gives
        // "text/xml ".
        final int index = contentType.indexOf(';');
        if (index < 0)
        {
            return contentType;
        }

        return contentType.substring(0, index);
    }

    /**
     * Gets the charset part from the content-type header.
     * <P>
     * The charset is extracted if the first parameter after the semicolon is a charset parameter,
     * in accordance to this behavior (with a default of {@code UTF-8}):
     * <PRE>
     * "text/html; charset=ISO-8859-4" -&gt; "ISO-8859-4"
     * "text/html  ; charset=ISO-8859-4" -&gt; "ISO-8859-4"
     * "text/xml;charset=UTF-8" -&gt; "UTF-8"
     * "text/xml  ; charset=UTF-8" -&gt; "UTF-8"
     * "text/xml;charset=""" -&gt; ""
     * "text/xml;charset="UTF-8"" -&gt; "UTF-8"
     * "text/xml  ; charset="UTF-8"" -&gt; "UTF-8"
     * "text/xml" -&gt; "UTF-8"
     * "text/xml;" -&gt; "UTF-8"
     * "text/xml  ; foo=bar" -&gt; "UTF-8"
     * "text/xml  ; other" -&gt; "UTF-8"
     * "text/xml  ;           charset=ISO-8859-4" -&gt; "ISO-8859-4"
     * "text/xml  ; charset  ;   foo=bar" -&gt; "UTF-8"
     * </PRE>
     *
     * @param contentType the content-type string. Must not be {@code null} or empty (you should use
     * the default value for the protocol instead).
     * @param defaultCharset the default charset (for example {@code UTF-8} that will be returned
     * if no charset parameter is found.
     *
     * @return the charset only, for example {@code UTF-8}, or the charset default provided.
     */
    public static String getCharsetFromContentType(final String contentType, final String defaultCharset)
    {
        final int index = contentType.indexOf(';');
        if (index < 0)
        {
            return defaultCharset;
        }

        // Only the first parameter is examined. For "text/xml; charset=UTF-8", index is 8 and the
        // trimmed rest is "charset=UTF-8".
        final String charsetParam = contentType.substring(index + 1).trim();
        // The test is case-sensitive and expects no space around '='. "charset = x" or "Charset=x"
        // fall back to the default.
        if (charsetParam.startsWith("charset="))
        {
            // 8 is the length of "charset=", so "charset=UTF-8" yields "UTF-8".
            String charset = charsetParam.substring(8);
            final int end = charset.indexOf(';');
            if (end >= 0)
            {
                charset = charset.substring(0, end).trim();
            }
            if (charset.startsWith("\""))
            {
                // Drops the first and last characters: "\"UTF-8\"" becomes "UTF-8", and "\"\""
                // becomes "".
                charset = charset.substring(1, charset.length() - 1);
            }
            return charset;
        }

        return defaultCharset;
    }
}
