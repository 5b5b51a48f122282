package com.tortenex.ws.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.apache.logging.log4j.Logger;

/**
 * Used to keep track of a search result on the session.
 * 
 */
@XmlType(name="SearchResult",namespace="http://tortenex.tibco.com/ws/2008/10/userdir.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchResult implements HttpSessionBindingListener, Serializable {

    private static final long serialVersionUID = -7277334593471095651L;

    /**
     * The session attribute key is this prefix followed by the id. expire() removes the attribute
     * by that key, so the object must be bound under exactly that name.
     */
    static final String ATTRIBUTE_PREFIX = "SEARCH_RESULTS:";

    private static final String CLASS = SearchResult.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    /**
     * The first CACHE_SIZE references stay in memory. When a search has more results than this,
     * all of them are also written to disk, including the cached ones.
     */
    private static final int CACHE_SIZE = 200;

    private static SearchResultCleaner s_cleaner;

    /**
     * used to uniquely identify the search result
     */
    @XmlElement(name="id", required=true)
    private Guid m_id;

    /**
     * the number of results in the search
     */
    @XmlElement(name="size", required=true)
    private int m_size;

    /**
     * the search results stored in memory
     */
    private transient List<TortenexPrincipalRef> m_principals;

    /**
     * If the number of members exceeds the CACHE_SIZE, the members are paged out to disk,
     * this field holds the name of the index file
     */
    private transient String m_indexFileName;

    /**
     * If the number of members exceeds the CACHE_SIZE, the members are paged out to disk,
     * this field holds the name of the data file
     */
    private transient String m_dataFileName;

    /**
     * If the number of members exceeds the CACHE_SIZE, the members are paged out to disk on this file,
     * this holds the data aspect of it
     */
    private transient RandomAccessFile m_dataRandomAccessFile;

    /**
     * If the number of members exceeds the CACHE_SIZE, the members are paged out to disk on this file,
     * this holds the index aspect of it
     */
    private transient RandomAccessFile m_indexRandomAccessFile;

    /**
     * the buffer where the index file is stored
     */
    private transient MappedByteBuffer m_indexBuffer;

    /**
     * the buffer where the data file is stored
     */
    private transient MappedByteBuffer m_dataBuffer;

    private transient HttpSession m_session = null;

    @XmlTransient
    private long m_timestamp;

    public SearchResult() { }

    /**
     * The cleaner must be set and initialized first. The constructor registers with it and uses
     * its temp directory, and a null cleaner fails here.
     */
    SearchResult(List<? extends TortenexPrincipalImpl> principals) throws UserDirectoryWebServiceException {
        // create a new unique id
        m_id = new Guid();
        m_size = principals.size();
        updateTimestamp();

        // For example, 350 principals give 200 cached references and 350 records on disk. For 50
        // principals, 50 are cached and no files are created.
        int numberToCache = Math.min(CACHE_SIZE,principals.size());

        //cache the references
        m_principals = new ArrayList<TortenexPrincipalRef>(numberToCache);
        for (int i = 0; i < numberToCache; i++) {
            m_principals.add(ReferenceUtil.toReference(principals.get(i)));
        }

        // Registering happens before the files are written. Until the id is registered, the
        // cleaner thread would treat the new files as orphans and could delete them.
        getSearchResultCleaner().addSearchResult(this);

        // if the number of members exceeds the CACHE_SIZE, the members are paged out to disk
        if (principals.size() > CACHE_SIZE) {
            try {
                // The file names must start with the 36-character guid string and end with these
                // suffixes. The cleaner filters on the suffixes and parses the first 36 characters
                // back into a Guid.
                m_indexFileName = m_id.toString() + "-index.tmp";
                m_dataFileName = m_id.toString() + "-data.tmp";

                pageOut(principals);
            } catch (IOException ex) {
                valueUnbound(null);
                s_log.warn("An error occured while paging out search results.",ex);
                throw new UserDirectoryWebServiceException(UserDirectoryWebServiceException.Keys.INTERNAL_ERROR,"An error occured while paging out search results.");
            } catch (RuntimeException ex) {
                valueUnbound(null);
                throw ex;
            }
        }
        else {
            m_indexFileName = null;
            m_dataFileName = null;
        }
    }

    /**
     * Returns the ID of this search result.
     * @return id
     */
    Guid getId() {
        return m_id;
    }

    /**
     * Returns the number of results in the search.
     * @return the number of results
     */
    int getSize() {
        return m_size;
    }

    /**
     * Removes this result from the session.
     */
    synchronized void expire() {
        // Removing the attribute makes the container call valueUnbound, which closes the files and
        // deregisters this result. If the result was never bound, nothing happens.
        if (m_session != null) {
            m_session.removeAttribute(ATTRIBUTE_PREFIX + m_id);
        }
    }

    /**
     * Returns the current timestamp for this object. The timestamp is not meant to be displayed,
     * but is rather used to compare objects to see wich object is older.
     *
     * @return a timestamp used to compare this object to other SearchResults.
     */
    synchronized long getTimestamp() {
        // Synchronized because the cleaner thread reads the timestamp while request threads update
        // it.
        return m_timestamp;
    }

    /**
     * @see javax.servlet.http.HttpSessionBindingListener#valueBound(javax.servlet.http.HttpSessionBindingEvent)
     */
    public synchronized void valueBound(HttpSessionBindingEvent event) {
        LogManager.entering(s_log,CLASS,"valueBound(HttpSessionBindingEvent)");
        m_session = event.getSession();
        LogManager.exiting(s_log,CLASS,"valueBound(HttpSessionBindingEvent)");
    }

    /**
     * @see javax.servlet.http.HttpSessionBindingListener#valueUnbound(javax.servlet.http.HttpSessionBindingEvent)
     */
    public synchronized void valueUnbound(HttpSessionBindingEvent event) {
        // After this call the object holds no data and must not be queried again. Deregistering
        // lets the cleaner's next sweep delete the two files.
        LogManager.entering(s_log,CLASS,"valueUnbound(HttpSessionBindingEvent)");
        m_session = null;
        m_principals = null;
        m_indexBuffer = null;
        m_dataBuffer = null;

        // Attempt to close the search temp files
        if (m_indexRandomAccessFile != null) {
            try {
                m_indexRandomAccessFile.close();
                m_indexRandomAccessFile = null;
            } 
            catch (IOException e) {
                s_log.warn("Unable to close temporary search result file.", e);
            }
        }

        if (m_dataRandomAccessFile != null) {
            try {
                m_dataRandomAccessFile.close();
                m_dataRandomAccessFile = null;
            } catch (IOException e) {
                s_log.warn("Unable to close temporary search result file.", e);
            }
        }

        getSearchResultCleaner().removeSearchResult(this);

        LogManager.exiting(s_log,CLASS,"valueUnbound(HttpSessionBindingEvent)");
    }

    /**
     * Returns a list of the results in this search based on the page number and page size given.
     *
     * @param pageNumber
     *            the page of the result starting at 1.
     * @param pageSize
     *            the size of each page
     * @return a part of the results.
     * @throws UserDirectoryWebServiceException
     */
    synchronized List<TortenexPrincipalRef> getSearchResults(int pageNumber, int pageSize) throws UserDirectoryWebServiceException {
        // Each read counts as an access and pushes back expiry by the cleaner.
        updateTimestamp();

        List<TortenexPrincipalRef> page = new ArrayList<TortenexPrincipalRef>();

        // pageNumber is 1-based. For example, page 3 of size 100 with 350 results covers indexes
        // 200 to 300, and page 4 covers 300 to 350.
        int fromIndex = (pageNumber - 1) * pageSize;
        int toIndex   = Math.min(m_size, fromIndex + pageSize);

        if (fromIndex >= m_size) {
            s_log.debug("Attempting to fetch the results starting at index: " + fromIndex + " but the total number of results is only: " + m_size);
            throw new UserDirectoryWebServiceException(UserDirectoryWebServiceException.Keys.INTERNAL_ERROR, "Not enough search results available.");
        }

        // if the page is available in cache, use it
        if (toIndex <= m_principals.size()) {
            for (int i = fromIndex; i < toIndex; i++) {
                page.add(m_principals.get(i));
            }
            return page;
        }

        try {
            //Get the actual offset of the pagenumber in the data block
            int indexFilePosition = fromIndex * 4;
            if (indexFilePosition + 4 > m_indexRandomAccessFile.length()) {
                throw new IllegalArgumentException("Invalid index file position: " + indexFilePosition);
            }

            m_indexBuffer.position(indexFilePosition);
            
            // This is the actual position in the data file.
            int dataFilePosition = m_indexBuffer.getInt();
            // Records are stored back to back. Only the first record's offset is looked up, and
            // the loop reads the rest in sequence.
            m_dataBuffer.position(dataFilePosition);

            for (int i = fromIndex; i < toIndex; i++) {
                // getChar reads two bytes, matching the putChar used when writing.
                boolean userPrincipal = m_dataBuffer.getChar() == '1';

                // The guid is written without a length prefix, so it is always read as exactly 36
                // bytes.
                byte[] b = new byte[36];
                m_dataBuffer.get(b);
                String guid = new String(b,"utf8");

                // Each remaining field has a 4-byte length prefix. The read order must match the
                // write order in pageOut exactly.
                b = new byte[m_dataBuffer.getInt()];
                m_dataBuffer.get(b);
                String name = new String(b,"utf8");

                b = new byte[m_dataBuffer.getInt()];
                m_dataBuffer.get(b);
                String domainName = new String(b,"utf8");

                b = new byte[m_dataBuffer.getInt()];
                m_dataBuffer.get(b);
                String displayName = new String(b,"utf8");

                // Create a principal reference from the stored guid, name, domain name and display name and add it to the list of search results
                if (userPrincipal) {
                    page.add(new UserPrincipalRef(new Guid(guid), name, domainName, displayName));
                }
                else {
                    page.add(new GroupPrincipalRef(new Guid(guid), name, domainName, displayName));
                }
            }

        } catch (IOException ex) {
            throw new UserDirectoryWebServiceException(UserDirectoryWebServiceException.Keys.INTERNAL_ERROR ,"An error occured while retrieving paged out search results.", ex);
        }

        return page;
    }

    private static synchronized SearchResultCleaner getSearchResultCleaner() {
        return s_cleaner;
    }

    static synchronized void setSearchResultCleaner(SearchResultCleaner searchResultCleaner) {
        s_cleaner = searchResultCleaner;
    }

    private synchronized void updateTimestamp() {
        m_timestamp = System.currentTimeMillis();
    }
    
    /**
     * Writes one index entry and one record per principal. A record is a two-byte type flag ('1'
     * for a user), then the guid bytes, then name, domain name and display name, each with its
     * length.
     */
    private synchronized void pageOut(List<? extends TortenexPrincipalImpl> principals) throws IOException {
        
        File tempFolder = getSearchResultCleaner().getTempDirectory();
        File indexFile = new File(tempFolder, m_indexFileName);
        File dataFile = new File(tempFolder, m_dataFileName);
        // The fields hold the writable files until they are reopened, so valueUnbound can close
        // them if writing does not complete.
        RandomAccessFile index = m_indexRandomAccessFile = new RandomAccessFile(indexFile,"rw");
        RandomAccessFile data = m_dataRandomAccessFile = new RandomAccessFile(dataFile,"rw");
        FileChannel indexChannel = index.getChannel();
        FileChannel dataChannel = data.getChannel();

        // Mapping read-write beyond the end of the file enlarges the file to the mapped size.
        MappedByteBuffer indexBuffer = indexChannel.map(FileChannel.MapMode.READ_WRITE, 0, principals.size() * 4L);
        // The data file is sized to the exact total length of all records.
        long dataSize = 0;
        for (TortenexPrincipalImpl principal : principals) {
            dataSize += 2 + principal.getGuid().toString().getBytes("utf8").length
                    + 4 + principal.getName().getBytes("utf8").length
                    + 4 + principal.getDomainName().getBytes("utf8").length
                    + 4 + principal.getDisplayName().getBytes("utf8").length;
        }
        MappedByteBuffer dataBuffer = dataChannel.map(FileChannel.MapMode.READ_WRITE, 0, dataSize);

        for (TortenexPrincipalImpl principal : principals) {
            // Write the index to the start position of the principal in the data file
            indexBuffer.putInt(dataBuffer.position());

            // Write data

            // write the type of principal
            dataBuffer.putChar(principal instanceof UserPrincipalImpl ? '1' : '0');

            // Write guid, name, domain name and display name.
            dataBuffer.put(principal.getGuid().toString().getBytes("utf8"));
            byte[] b = principal.getName().getBytes("utf8");
            dataBuffer.putInt(b.length);
            dataBuffer.put(b);

            b = principal.getDomainName().getBytes("utf8");
            dataBuffer.putInt(b.length);
            dataBuffer.put(b);

            b = principal.getDisplayName().getBytes("utf8");
            dataBuffer.putInt(b.length);
            dataBuffer.put(b);
        }

        // The writes went through the mapped buffers. The files are then reopened read-only for
        // paging.
        index.close();
        data.close();

        m_indexRandomAccessFile = new RandomAccessFile(indexFile, "r");
        m_dataRandomAccessFile = new RandomAccessFile(dataFile, "r");
        FileChannel indexFileChannel = m_indexRandomAccessFile.getChannel();
        FileChannel dataFileChannel = m_dataRandomAccessFile.getChannel();

        // The mapping covers the whole file.
        m_indexBuffer = indexFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, indexFileChannel.size());
        m_dataBuffer = dataFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, dataFileChannel.size());
    }
    
    /**
     * Only the file names and the cached references are serialized, not the file contents.
     * readObject reopens the files from the cleaner's temp directory, so the write order here must
     * match readObject.
     */
    private void writeObject(ObjectOutputStream s) throws IOException {
        
        s.defaultWriteObject();
        s.writeObject(m_indexFileName);
        s.writeObject(m_dataFileName);
        
        s.writeInt(m_principals.size());
        
        for (TortenexPrincipalRef principal : m_principals) {
            // readObject accepts only "user" or "group". Every cached reference must therefore
            // return one of those type names.
            s.writeObject(principal.getTypeName());
            s.writeObject(principal.getGuid());
            s.writeObject(principal.getName());
            s.writeObject(principal.getDomainName());
            s.writeObject(principal.getDisplayName());
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        
        // If the cleaner has already deleted the files, deserialization fails with
        // FileNotFoundException.
        s.defaultReadObject();
        
        m_indexFileName = (String)s.readObject();
        m_dataFileName = (String)s.readObject();
        
        // Both names are null when the result fit in the cache, and then no files are opened.
        if (m_indexFileName != null && m_dataFileName != null) {
            getSearchResultCleaner().addSearchResult(this);
            File tempFolder = getSearchResultCleaner().getTempDirectory();
            File indexFile = new File(tempFolder, m_indexFileName);
            File dataFile = new File(tempFolder, m_dataFileName);
            
            if (!indexFile.exists()) {
                throw new FileNotFoundException(m_indexFileName);
            }
            
            if (!dataFile.exists()) {
                throw new FileNotFoundException(m_dataFileName);
            }
            
            m_indexRandomAccessFile = new RandomAccessFile(indexFile, "r");
            m_dataRandomAccessFile = new RandomAccessFile(dataFile, "r");
            FileChannel indexFileChannel = m_indexRandomAccessFile.getChannel();
            FileChannel dataFileChannel = m_dataRandomAccessFile.getChannel();
    
            m_indexBuffer = indexFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, indexFileChannel.size());
            m_dataBuffer = dataFileChannel.map(FileChannel.MapMode.READ_ONLY, 0, dataFileChannel.size());
        }
        
        int numberOfPrincipals = s.readInt();
        
        m_principals = new ArrayList<TortenexPrincipalRef>(numberOfPrincipals);
        
        for (int i = 0; i < numberOfPrincipals; i++) {
            String type = (String)s.readObject();
            
            if ("user".equals(type)) {
                m_principals.add(new UserPrincipalRef(new Guid((String)s.readObject()), (String)s.readObject(), (String)s.readObject(), (String)s.readObject()));
            }
            else if ("group".equals(type)) {
                m_principals.add(new GroupPrincipalRef(new Guid((String)s.readObject()), (String)s.readObject(), (String)s.readObject(), (String)s.readObject()));
            }
            else {
                throw new IOException("Unknown principal type: " + type);
            }
        }
    }
}
