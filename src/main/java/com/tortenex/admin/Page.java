package com.tortenex.admin;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.IOException;

/**
 * A logical page of a {@link PagedFile}, read line by line.
 *
 */
public class Page {

    private final BufferedReader reader;

    /**
     * Creates the page reader.
     * 
     * @param buffer the page buffer.
     * @throws IOException
     */
    Page(char[] buffer) throws IOException {
        // The whole page is held in memory; nothing is read from the file after construction.
        reader = new BufferedReader(new CharArrayReader(buffer));
    }

    /**
     * Reads the next line of text.
     * 
     * @return The next line.
     * @throws IOException
     */
    public String readLine() throws IOException {
        // Returns null once the page is used up; line ends follow BufferedReader's rules.
        return reader.readLine();
    }

}
