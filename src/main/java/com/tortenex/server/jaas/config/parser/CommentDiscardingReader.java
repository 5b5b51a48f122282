/*
 * Strips Java-style comments from a character stream before callers see the text. read() decides
 * what comes out, and the bulk read and skip methods both go through it one character at a time.
 * Two flags carry state between calls: one marks being inside a block comment, the other being
 * inside a double-quoted string, where slashes pass unchanged. Line breaks that end a line comment
 * or fall inside a block comment are still returned, so line structure survives.
 */
package com.tortenex.server.jaas.config.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class CommentDiscardingReader extends Reader
{
    /**
     * Always buffered, because the look-ahead after '/' and '*' relies on mark and reset.
     */
    private BufferedReader m_reader;
    private boolean m_commentMode = false;
    private boolean m_quoteMode = false;

    /**
     *
     * @param   reader  'null' not allowed.
     */
    public CommentDiscardingReader(Reader reader)
    {
        if (reader == null)
        {
            throw new IllegalArgumentException("Reader is null");
        }
        if (reader instanceof BufferedReader)
        {
            m_reader = (BufferedReader) reader;
        }
        else
        {
            m_reader = new BufferedReader(reader);
        }
    }

    public int read() throws IOException
    {
        synchronized (this.lock)
        {
            if (m_commentMode)
            {
                return readComment();
            }

            int c = m_reader.read();
            if (c == '"')
            {
                m_quoteMode = !m_quoteMode; // enter or exit quote mode
                return c;
            }

            if (!m_quoteMode && c == '/')
            {
                // Mark before peeking, so a lone slash can be undone and the peeked character read
                // again by the next call.
                m_reader.mark(2);
                c = m_reader.read();
                if (c == '/')
                {
                    boolean cont = true;
                    while (cont)
                    {
                        c = m_reader.read();
                        cont = (c != '\n' && c != '\r' && c  >= 0);
                    }
                    // Returns the line break that ended the comment, or -1 at end of input, so '//
                    // x' followed by a newline and 'A' reads as the newline, then 'A'.
                    return c;
                }
                else if (c == '*')
                {
                    m_commentMode = true;
                    return readComment();
                }
                else
                {
                    m_reader.reset();
                    return '/';
                }
            }
            return c;
        }
    }

    private int readComment() throws IOException
    {
        int c = 0;
        boolean cont = true;
        while (cont)
        {
            c = m_reader.read();
            // Stops on a line break so it can go to the caller, or on '*' as a possible end of the
            // comment.
            cont = (c != '\n' && c != '\r' && c  >= 0 && c != '*');
        }
        if (c == '*')
        {
            m_reader.mark(2);
            c = m_reader.read();
            if (c == '/')
            {
                m_commentMode = false;
                return read();
            }
            else
            {
                m_reader.reset();
                return readComment();
            }
        }
        // Line break or -1. Comment mode stays set, so the next read() keeps skipping.
        return c;
    }

    public int read(char[] cbuf, int off, int len) throws IOException
    {
        if (off < 0 || len < 0 || off+len < 0 || off > cbuf.length || off+len > cbuf.length)
        {
            throw new IndexOutOfBoundsException();
        }
        synchronized (this.lock)
        {
            if (len == 0)
            {
                return 0;
            }
            // Fills only cbuf[off] and returns 1, or -1 at end of input, so callers must loop to
            // get more.
            int c = read();
            if (c <= 0)
            {
                return c;
            }
            cbuf[off] = (char) c;
            return 1;
        }
    }

    public long skip(long n) throws IOException
    {
        synchronized (this.lock)
        {
            long i = 0L;
            // Counts characters as read() yields them, so comment text is not counted; stops early
            // at end of input.
            while (i < n && read() >= 0)
            {
                ++i;
            }
            return i;
        }
    }

    public void close() throws IOException
    {
        synchronized (this.lock)
        {
            m_reader.close();
        }
    }
}
