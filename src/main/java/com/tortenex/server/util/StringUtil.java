package com.tortenex.server.util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Utility methods that deal with Strings. */
public final class StringUtil
{
	/** No constructor allowed */
	private StringUtil()
    {
	}

	/**
	 * Encodes a string for html.
	 *
	 * @param str
	 *            the string
	 * @return the encoded string
	 */
	public static String encodeHTML(String str)
	{
		// A null input yields null rather than an empty string.
		if (str == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(str);
		encodeHTML(sb);
		return sb.toString();
	}

	/**
	 * Encodes strings for html.
	 *
	 * @param str
	 *            the strings to be encoded
	 * @return the encoded strings
	 */
	public static String[] encodeHTML(String[] str)
	{
		// The array must not be null. Null elements stay null, and the result has the same length.
		String[] encoded = new String[str.length];
		for (int i = 0; i < str.length; i++)
		{
			encoded[i] = encodeHTML(str[i]);
		}
		return encoded;
	}

    /**
     * Encodes in place and returns the same builder. For example, "a<b" becomes "a&lt;b".
     */
    public static StringBuilder encodeHTML(StringBuilder input) {
        int index = input.length();

        // walk backwards so replacements do not shift the unvisited characters
        for (int i = index - 1; i >= 0; i--) {
            char c = input.charAt(i);
            String r = encodeChar(c);
            if (r != null)
                input.replace(i, i + 1, r);
        }

        return input;
    }	

	/**
	 * Encodes html.
	 * 
	 * @param out
	 *            writer
	 * @param str
	 *            the html to be encoded
	 * @throws IOException if writing fails
	 */
	public static void encodeHTML(Writer out, String str) throws IOException
	{
	    // str must not be null. Characters that have no entity are written unchanged.
	    for (char c : str.toCharArray())
	    {
	    	String r = encodeChar(c);
	    	if (r != null) out.write(r);
	    	else out.write(c);
	    }
	}
	
    /**
     * Returns the entity for one of six characters, or null when the character stays as it is.
     * Keep this set in step with decodeChar so that encoding and then decoding gives back the
     * input.
     */
    static String encodeChar(char c)
    {       
        if (c == '&')
        {
            return "&amp;";
        }
        else if(c == '<')
        {
            return "&lt;";
        }
        else if(c == '>')
        {
            return "&gt;";
        }
        else if(c == '/')
		{
            return "&#x2F;";
        }
        else if(c == '"')
		{
            return "&quot;";
        }
        else if(c == '\'')
		{
            return "&#x27;";
        }
        return null;   	
    }
	
	/**
	 * Decodes, case-insensitively and in one pass, only the six entities decodeChar knows. So
	 * "&amp;lt;" becomes "&lt;", not "<". Unknown entities and a lone '&' are kept as they are.
	 */
	public static String decodeHTML(String str) 
	{
        if (str == null) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        int i = -1;
        while(++i < str.length())
        {
            char c = str.charAt(i);
            
            if (c == '&')
            {
                int begin = i;
                int end = str.indexOf(';', begin);
                
                // indexOf returns -1 when no ';' follows, so the '&' is then copied as a plain
                // character.
                if (end > 0)
                {
                	String before = str.substring(begin, end+1);                	
                	String after = decodeChar(before);
                	
                	if (after != null)
                	{
                		sb.append(after);
                		// Jump to the ';', and the loop's ++i moves past it. For "&lt;b", i goes
                		// from 0 to 3 and the next character read is 'b'.
                		i =  i + (end - begin);
                		continue;
                	}             		
                }
            }
            
            sb.append(c);
        }
        
        return sb.toString();
	}
	
	/**
	 * Same rules as the String[] encoder: the array must not be null, and null elements stay null.
	 */
	public static String[] decodeHTML(String[] str)
	{
	    String[] decoded = new String[str.length];
	    for (int i = 0; i < str.length; i++)
		{
	    	decoded[i] = decodeHTML(str[i]);
		}
	    return decoded;
	}

	/**
	 * Decodes in place and returns the same builder. After a replacement the loop resumes right
	 * after the single inserted character, so that character is not decoded again.
	 */
	public static StringBuilder decodeHTML(StringBuilder sb) 
	{          
        int i = -1;
        while(++i < sb.length())
        {
            char c = sb.charAt(i);
            
            if (c == '&')
            {
                int begin = i;
                int end = sb.indexOf(";", begin);
                
                if (end > 0)
                {
                	String before = sb.substring(begin, end+1);
                	String after = decodeChar(before);
                	
                	if (after != null)
                	{
                		sb.replace(begin, end+1, after);
                	}            		
                }
            }
        }
        
        return sb;
	}

	/**
	 * Streaming form of decodeHTML(String). str must not be null.
	 */
	public static void decodeHTML(Writer out, String str) throws IOException 
	{          
        int i = -1;
        while(++i < str.length())
        {
            char c = str.charAt(i);
            
            if (c == '&')
            {
                int begin = i;
                int end = str.indexOf(';', begin);
                
                if (end > 0)
                {
                	String before = str.substring(begin, end+1);
                	String after = decodeChar(before);
                	
                	if (after != null)
                	{
                		out.write(after);
                		i =  i + (end - begin);
                		continue;
                	}  
                }
            }
            
            out.write(c);
        }
	}
    static String decodeChar(String str)
    {       
    	if ("&amp;".equalsIgnoreCase(str)) 
        {
            return "&";
        }
        else if("&lt;".equalsIgnoreCase(str))
        {
            return "<";
        }
        else if("&gt;".equalsIgnoreCase(str))
        {
            return ">";
        }
        else if("&#x2F;".equalsIgnoreCase(str))
		{
            return "/";
        }
        else if("&quot;".equalsIgnoreCase(str))
		{
            return "\"";
        }
        else if ("&#x27;".equalsIgnoreCase(str))
		{
            return "'";
        }
        return null;
    }
	
	/**
	 * Checks if a string is empty after trim()-ing it.
	 * @param str the string
	 * @return {@code true} if the string is empty (length zero) or {@code null} 
	 */
	public static boolean isEmpty(String str)
	{
		// Whitespace-only strings count as empty, because trim removes all of that whitespace.
		return (str == null || str.trim().length() == 0);
	}

    public static String trim(String data)
    {
        return data != null ? data.trim() : null;
    }
	
    public static boolean trimmedEquals(String a, String b)
    {
        // Two nulls are equal, and null versus non-null is not equal. " a " equals "a".
        return ((a == null && b == null) || (a != null && trim(a).equals(trim(b))));
    }
	
	/** Performs a case-insensitive check of startswith. */
	public static boolean startsWithIgnoreCase(String str, String pre)
	{
		// Both arguments must be non-null. Lowercasing uses the default locale.
		return str.toLowerCase().startsWith(pre.toLowerCase());
	}
	
	/** Performs a case-insensitive check of endswith. */
	public static boolean endsWithIgnoreCase(String str, String post)
	{
		return str.toLowerCase().endsWith(post.toLowerCase());
	}
	
	/**
	 * Parse a string into elements on a list separated with given delimiters.
	 * Spaces around the elements are trimmed
	 * 
	 * @param list
	 *            the list to parse
	 * @param delimiters
	 *            the delimiters between elements
	 * @return a list of elements
	 */
	public static List<String> parseList(String list, String delimiters)
	{
		// Tokens that are blank after trimming are dropped. For example, "a, ,b" with "," gives
		// [a, b]. Consecutive delimiters never produce empty tokens.
		ArrayList<String> result = new ArrayList<String>();
		StringTokenizer stringTokenizer = new StringTokenizer(list, delimiters);
		while (stringTokenizer.hasMoreTokens())
		{
			String str = stringTokenizer.nextToken().trim();
			if (str.length() > 0)
			{
				result.add(str);
			}
		}
		return result;
	}
	
	/** Returns the hexadecimal string representation for the bytes in the array. */
	public static String toHexString(byte[] b)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++)
		{
			// Masking maps negative bytes to 0..255, so -1 becomes "ff". The padding keeps two
			// lowercase digits per byte, so 10 becomes "0a".
			int c = 0xff & b[i];
			if (c < 16) sb.append('0');
			sb.append(Integer.toHexString(c));
		}
		return sb.toString();
	}
    
    /**
     * Replaces all pieces of the replaceIn string that match the dollarReplace regular expression 
     * with the newValue string, taken literally (so $ signs in it are not treated as group references).
     * A {@code null} newValue removes the matches.
     * 
     * @param replaceIn - the string to perform replacement in
     * @param dollarReplace - the regular expression to be replaced i.e. "<sourceId_regExp>" 
     * @param newValue - the newValue to replace 
     * @return the new String
     */
    public static String replaceString(String replaceIn, String dollarReplace, String newValue) {
        // The pattern is compiled on every call. An invalid expression throws
        // PatternSyntaxException.
        Pattern p = Pattern.compile(dollarReplace);
        Matcher m = p.matcher(replaceIn);
        if (newValue != null)
            return m.replaceAll(Matcher.quoteReplacement(newValue));
        else
            return m.replaceAll("");
    }
}
