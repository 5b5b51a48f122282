package com.tortenex.ws.userdir;

import com.tortenex.logging.LogManager;
import com.tortenex.server.AbstractInitializable;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * The SearchResultCleaner acts more or less as a thread safe registry for which user directory searches have been executed.
 * The reason for this, is that the files being held by RandomAccessFiles and MappedByteBuffers, which means that the files
 * have to be removed differently. So we need something to keep track of this and delete the files when appropriate.
 * 
 */
public class SearchResultCleaner extends AbstractInitializable {
    /**
     * The thread sweeps once a minute. A result expires after 30 minutes without a read.
     */
    private static final long DEFAULT_SLEEP_TIME_MILLIS = 60L * 1000L; // 60 seconds
    private static final long DEFAULT_EXPIRATION_TIME_MILLIS = 30L * 60L * 1000L; // 30 minutes
    private static final String CLASS = SearchResultCleaner.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    private File m_tempDirectory;
    /**
     * Both sets are guarded by the monitor of m_activeSearchResults. The id set lets file names be
     * matched to live results without going through the result objects.
     */
    private final Set<SearchResult> m_activeSearchResults = new HashSet<SearchResult>();
    private final Set<Guid> m_activeSearchIds = new HashSet<Guid>();

    private SearchResultCleanerThread m_thread;

    /**
     * Adds a to a thread safe list of active searched.
     * @param searchResult
     */
    public void addSearchResult(SearchResult searchResult) {
        LogManager.entering(s_log,CLASS,"addSearchResult(SearchResult)");

        // Both sets are updated under one lock, so a sweep never sees a result in one set but not
        // the other.
        synchronized (m_activeSearchResults) {
            m_activeSearchResults.add(searchResult);
            m_activeSearchIds.add(searchResult.getId());
        }

        LogManager.exiting(s_log,CLASS,"addSearchResult(SearchResult)");
    }

    /**
     * Removes a search result from the thread safe list.
     * @param searchResult
     */
    public void removeSearchResult(final SearchResult searchResult) {
        LogManager.entering(s_log,CLASS,"removeSearchResult(SearchResult)");

        synchronized (m_activeSearchResults) {
            m_activeSearchResults.remove(searchResult);
            m_activeSearchIds.remove(searchResult.getId());
        }

        LogManager.exiting(s_log,CLASS,"removeSearchResult(SearchResult)");
    }

    File getTempDirectory() {
        return m_tempDirectory;
    }

    private final class SearchResultCleanerThread extends Thread {

        private static final int CLEANER_THREAD_PRIORITY = 3;

        private final String m_threadName;
        private final File m_tempFolder;
        private final long m_sleepTimeMillis;

        // filename filter used when looking for files to remove
        private final FilenameFilter filter = (dir, fileName) -> fileName.endsWith("-index.tmp") || fileName.endsWith("-data.tmp");

        public SearchResultCleanerThread(File tempFolder, long sleepTimeMillis) {
            m_tempFolder = tempFolder;
            m_sleepTimeMillis = sleepTimeMillis;

            // This is below Thread.NORM_PRIORITY (5), so sweeps yield to request threads.
            setPriority(CLEANER_THREAD_PRIORITY);

            m_threadName = getName() + ":SearchResultCleaner";
            setName(m_threadName);

            s_log.debug("Creating SearchResultCleanerThread thread '" + m_threadName + "' with sleep time " + m_sleepTimeMillis / 1000 + " seconds");

        }

        @Override
        public void run() {
            String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();

            try {
                LogManager.setThreadSpecificInfo("*" + SearchResultCleanerThread.class.getSimpleName() + "*");
                s_log.debug("SearchResultCleanerThread thread '" + m_threadName + "' started");

                // The thread sleeps before each sweep, so the first sweep runs one interval after
                // start. An interrupt during sleep ends the loop. An interrupt during a sweep is
                // caught by the loop condition.
                while (!isInterrupted()) {
                    try {
                        // sleep a while before going through the files
                        sleep(m_sleepTimeMillis);

                        expireSearchResults();

                        deleteFiles();
                    } catch (InterruptedException e) {
                        // If we get interrupted while we sleep do not sleep any more
                        s_log.debug("SearchResultCleanerThread thread '" + m_threadName + "' interrupted");
                        break;
                    }
                }
            } catch (RuntimeException e) {
                // something went very wrong
                s_log.error("Unexpected error, exiting thread", e);
            } finally {
                s_log.debug("SearchResultCleanerThread thread '" + m_threadName + "' exiting");
                LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
            }
        }

        private void expireSearchResults() {
            Set<SearchResult> activeSearchResults = null;

            synchronized (m_activeSearchResults) {
                // The loop works on a copy. expire() leads through valueUnbound to
                // removeSearchResult, which changes the live set.
                activeSearchResults = new HashSet<SearchResult>(m_activeSearchResults);
            }
            
            // List of searches which are old enough to be expired
            List<SearchResult> expirationList = new ArrayList<SearchResult>();
            
            long now = System.currentTimeMillis();
            
            // Find the searches that are old enough (30 minutes) to expire
            for (SearchResult searchResult : activeSearchResults) {
                // The timestamp is the creation time or the last getSearchResults call.
                if (now - searchResult.getTimestamp() > DEFAULT_EXPIRATION_TIME_MILLIS) {
                    expirationList.add(searchResult);
                }
            }
            
            // If there are candidates for expiration
            if (expirationList.size() > 0) {
                int itemsExpired = 0;
                
                now = System.currentTimeMillis();
                
                // Expire the candidates that are still old enough, as they may have been read since
                for (SearchResult searchResult : expirationList) {
                    if (now - searchResult.getTimestamp() > DEFAULT_EXPIRATION_TIME_MILLIS) {
                        searchResult.expire();
                        itemsExpired++;
                    }
                }

                if (itemsExpired > 0) {
                    if (s_log.isTraceEnabled()) {
                        s_log.trace("Expired " + itemsExpired + " user directory search results");
                    }
                }
            }
        }

        /**
         * Goes through the temporary folder of the application looking for files to be deleted.
         */
        private void deleteFiles() {
            LogManager.entering(s_log, CLASS, "deleteFiles()");

            // List of searches having files residing on disk
            HashSet<Guid> activeSearchResults = null;
            
            // Fetch the ids
            synchronized (m_activeSearchResults) {
                // A snapshot is taken so that deleting files does not hold the lock that request
                // threads need.
                activeSearchResults = new HashSet<Guid>(m_activeSearchIds);
            }

            // Get all the files in the folder
            File[] files = m_tempFolder.listFiles(filter);
            if (files != null) {
                for (File file : files) {
                    // If the search result has been removed from the session, the file corresponding to it needs to be deleted
                    if (!activeSearchResults.contains(new Guid(file.getName().substring(0,36)))) {
                        if (!file.delete()) {
                            s_log.debug("Unable to delete file " + file.getName());
                        }
                    }
                }
            }

            LogManager.exiting(s_log, CLASS, "deleteFiles()");
        }
    }

    /**
     * @see com.tortenex.server.AbstractInitializable#initImpl()
     */
    @Override
    protected void initImpl() throws ServerInitializationException {
        LogManager.entering(s_log, CLASS, "initImpl(ApplicationContext)");

        // Any SearchResults directory left from an earlier run is removed and recreated. If
        // removal fails, the existing directory is reused.
        File tempDir = FileUtils.getTempDir();
        if (!tempDir.isDirectory() || !tempDir.canWrite()) {
            throw new ServerInitializationException("Cannot write to temp directory: " + tempDir.getPath());
        }
        m_tempDirectory = new File(tempDir, "SearchResults");
        if (m_tempDirectory.exists()) {
            if (!FileUtils.deleteFile(m_tempDirectory)) {
                s_log.debug("Unable to remove the temporary directory for user directory search results");
            }
        }
        if (!m_tempDirectory.exists()) {
            if (!m_tempDirectory.mkdir()) {
                throw new ServerInitializationException("Unable to create a folder in the temp directory");
            }
        }

        m_thread = new SearchResultCleanerThread(m_tempDirectory, DEFAULT_SLEEP_TIME_MILLIS);
        m_thread.start();

        LogManager.exiting(s_log, CLASS, "initImpl(ApplicationContext)");
    }

    /**
     * @see com.tortenex.server.AbstractInitializable#destroyImpl()
     */
    @Override
    protected void destroyImpl() {
        LogManager.entering(s_log, CLASS, "destroyImpl()");

        // The thread is stopped and joined before the directory is deleted, so no sweep runs while
        // the directory is being removed.
        m_thread.interrupt();
        try {
            m_thread.join();
        } catch (InterruptedException e) {
            // ignore, this is a shutdown operation
            s_log.trace("Thread interrupted", e);
        }
        m_thread = null;

        if (!FileUtils.deleteFile(m_tempDirectory)) {
            s_log.debug("Unable to remove the temporary directory for user directory search results");
        }

        LogManager.exiting(s_log, CLASS, "destroyImpl()");
    }
}
