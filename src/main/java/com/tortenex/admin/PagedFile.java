package com.tortenex.admin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A paged file. To traverse it from first to last:
 * <pre>
 * PagedFile pf = new PagedFile(someFile);
 * for (int page = 0, maxPage = pf.getPageCount(); page < maxPage; page++) {
 *   Page pg = pf.getPage(page);
 *   for (String line; (line = pg.readLine()) != null;) {
 *     ...
 *   }
 * }
 * </pre>
 * or the other way:
 * <pre>
 * PagedFile pf = new PagedFile(someFile);
 * for (int page = pf.getPageCount() - 1; page >= 0; page--) {
 *   Page pg = pf.getPage(page);
 *   for (String line; (line = pg.readLine()) != null;) {
 *     ...
 *   }
 * }
 * </pre>
 * If a line is larger than the page size, it will be included in its entirety
 * with the preceding page using the <code>pageCount()</code> and
 * <code>getPage()</code> methods.
 * 
 */
public final class PagedFile {

    /**
     * The default page size, 512k.
     */
    public static final int DEFAULT_PAGE_SIZE = 512 * 1024;

    // Buffer size in UTF-8 characters for read operations.
    private static final int DEFAULT_BUFFER_SIZE = 64 * 1024;

    private File file;
    /**
     * Counted in decoded chars, not bytes. getPageCount and getPage both walk the file with this
     * same size.
     */
    private int pageSize;

    /**
     * Creates the paged file using the specified file and the default page size.
     * 
     * @param file The file to divide into pages.
     * @throws IOException
     */
    public PagedFile(File file) throws IOException {
        this(file, DEFAULT_PAGE_SIZE);
    }

    /**
     * Creates the paged file using the specified file and page size. The page
     * size is specified as the number of UTF-8 characters of the file content
     * for each page, excluding lines, if any, spanning pages.
     * 
     * @param file The file to divide into pages.
     * @param pageSize The page size in number of UTF-8 characters.
     * @throws IOException
     */
    public PagedFile(File file, int pageSize) throws IOException {
        // Directories and paths that do not exist are rejected here. The file itself is opened
        // later, once per call.
        if (!file.isFile()) {
            throw new IOException("File must be a normal file");
        }
        this.file = file;
        this.pageSize = pageSize;
    }

    /**
     * The number of logical pages in this paged file.
     * 
     * @return The number of pages.
     * @throws IOException
     */
    public int getPageCount() throws IOException {
        // Each call reopens and rescans the whole file, so the count reflects the file as it is at
        // that moment.
        BufferedReader br = null;
        try {
            br = getBufferedReader();
            int pageCount = 0;
            int charactersLookedAhead = 0;
            for (;;) {
                // Characters already consumed past the previous boundary are deducted here. This
                // keeps page starts at multiples of pageSize, as getPage computes them.
                long charactersRead = br.skip(pageSize - 1 - charactersLookedAhead);
                pageCount++;
                // BufferedReader.skip stops short only at end of input, so this is the last page.
                if (charactersRead < (pageSize - 1 - charactersLookedAhead)) {
                    break;
                }
                charactersLookedAhead = 0;
                // The boundary character decides what the current page absorbs: either a run of
                // newlines, or the rest of a line cut by the boundary plus its newlines. getPage
                // applies the same rule.
                int nextChar = br.read();
                if (nextChar >= 0) {
                    if (isNewLine(nextChar)) {
                        while (nextChar >= 0 && isNewLine(nextChar)) {
                            nextChar = br.read();
                            charactersLookedAhead++;
                        }
                    } else {
                        nextChar = br.read();
                        charactersLookedAhead = 1;
                        if (isNewLine(nextChar)) {
                            while (nextChar >= 0 && isNewLine(nextChar)) {
                                nextChar = br.read();
                                charactersLookedAhead++;
                            }
                        } else {
                            while (nextChar >= 0 && !isNewLine(nextChar)) {
                                nextChar = br.read();
                                charactersLookedAhead++;
                            }
                            while (nextChar >= 0 && isNewLine(nextChar)) {
                                nextChar = br.read();
                                charactersLookedAhead++;
                            }
                        }
                    }
                    if (nextChar < 0) {
                        charactersLookedAhead--;
                    }
                }
                // A long line consumed here may cover whole page starts, and each such start still
                // counts as a page. E.g. pageSize 10 with 25 chars looked ahead adds two pages and
                // leaves 5.
                while (charactersLookedAhead >= pageSize) {
                    pageCount++;
                    charactersLookedAhead -= pageSize;
                }
                if (nextChar < 0) {
                    break;
                }
            }
            return pageCount;
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Gets a logical page from this paged file.
     * 
     * @param index The logical page number, or the page index.
     * @return The logical page.
     * @throws IOException
     */
    public Page getPage(int index) throws IOException {
        BufferedReader br = null;
        try {
            br = getBufferedReader();
            boolean startWithNewLine = false;
            if (index > 0) {
                // The long cast keeps large indexes from overflowing: 5000 * 524288 is beyond
                // Integer.MAX_VALUE.
                long skip = (long)index * pageSize;
                // A UTF-8 file of n bytes decodes to at most n chars, so a start at or past n lies
                // beyond the end.
                if (skip >= getFileSize()) {
                    return null;
                }
                // Stops one char short so the last char of the previous page can be inspected.
                if (br.skip(skip - 1) != (skip - 1)) {
                    return null;
                }
                int pageEndChar = br.read();
                if (pageEndChar < 0) {
                    return null;
                }
                // If the previous page ended inside a line, that line was appended to the previous
                // page, so this page must skip what is left of it.
                startWithNewLine = !isNewLine(pageEndChar);
            }

            // On the first page, or after a page that ended on a newline, a leading newline run is
            // skipped. The mark only needs to survive one read.
            if (!startWithNewLine) {
                br.mark(16);
                int firstChar = br.read();
                startWithNewLine = isNewLine(firstChar);
                br.reset();
            }

            char[] pageBuffer = new char[pageSize];
            int charactersRead = br.read(pageBuffer, 0, pageSize);
            // An empty file yields an empty page
            if (charactersRead < 0) {
                charactersRead = 0;
            }
            int offset = 0;
            // Skips the rest of the carried-over line, then the newline run after it.
            if (startWithNewLine) {
                while (offset < charactersRead && !isNewLine(pageBuffer[offset])) {
                    offset++;
                }
                while (offset < charactersRead && isNewLine(pageBuffer[offset])) {
                    offset++;
                }
            }
            int length = charactersRead - offset;
            char[] endBuffer = null;
            // Only a full buffer can end inside a line. The rest of that line and its following
            // newlines are read into endBuffer, so no line is split across pages.
            if (charactersRead == pageSize && length > 0) {
                // A page ending on a newline still takes the rest of the newline run, e.g. a
                // "\r\n" pair cut between \r and \n.
                if (isNewLine(pageBuffer[pageBuffer.length - 1])) {
                    StringBuilder sb = new StringBuilder();
                    br.mark(16);
                    int nextChar;
                    while ((nextChar = br.read()) >= 0 && isNewLine(nextChar)) {
                        sb.append((char)nextChar);
                    }
                    endBuffer = sb.toString().toCharArray();
                } else {
                    br.mark(16);
                    int nextChar = br.read();
                    br.reset();
                    if (nextChar >= 0) {
                        if (isNewLine(nextChar)) {
                            StringBuilder sb = new StringBuilder();
                            br.mark(16);
                            while ((nextChar = br.read()) >= 0 && isNewLine(nextChar)) {
                                sb.append((char)nextChar);
                            }
                            endBuffer = sb.toString().toCharArray();
                        } else {
                            // Reads to the end of the line, then its first newline char, then any
                            // further newlines. This matches what the next index skips at its
                            // start.
                            StringBuilder sb = new StringBuilder();
                            while ((nextChar = br.read()) >= 0 && !isNewLine(nextChar)) {
                                sb.append((char)nextChar);
                            }
                            if (nextChar >= 0) {
                                sb.append((char)nextChar);
                            }
                            while ((nextChar = br.read()) >= 0 && isNewLine(nextChar)) {
                                sb.append((char)nextChar);
                            }
                            endBuffer = sb.toString().toCharArray();
                        }
                    }
                }
            }
            // The result holds length plus endBuffer chars, e.g. offset 3 with 100 chars read and
            // 7 appended gives 97 + 7 = 104.
            pageBuffer = getPageBuffer(pageBuffer, offset, length, endBuffer);
            return new Page(pageBuffer);
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // Tells if the specified character indicates a new line or not.
    private boolean isNewLine(int ch) {
        return ch < 0 ? false : isNewLine((char)ch);
    }

    // Tells if the specified character indicates a new line or not.
    private boolean isNewLine(char c) {
        return c == '\n' || c == '\r';
    }

    // Gets a new buffered reader on the specified file.
    private BufferedReader getBufferedReader() throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // Always decoded as UTF-8, whatever the platform default charset is.
        InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
        BufferedReader br = new BufferedReader(isr, DEFAULT_BUFFER_SIZE);
        return br;
    }

    // Gets the size of the file in bytes.
    private long getFileSize() {
        // A byte count, used only as an upper bound for the char count.
        return file.length();
    }

    // Get the complete page buffer using the specified partial buffers.
    private char[] getPageBuffer(char[] pageBuffer, int offset, int length, char[] endBuffer) {
        // The read buffer is returned as-is only when nothing was trimmed, cut short or appended.
        // Otherwise a fresh array is built.
        if (offset == 0 && pageBuffer.length == length && endBuffer == null) {
            return pageBuffer;
        }
        int newLength = (endBuffer != null) ? (length + endBuffer.length) : length;
        char[] newBuffer = new char[newLength];
        System.arraycopy(pageBuffer, offset, newBuffer, 0, length);
        if (endBuffer != null) {
            System.arraycopy(endBuffer, 0, newBuffer, length, endBuffer.length);
        }
        return newBuffer;
    }
}
