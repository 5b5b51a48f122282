package com.tortenex.server.diagnostics;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.util.Robustness;

import java.io.InputStream;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * Entry point for initializing and invoking diagnostics.
 * 
 *  If the DiagnosticsManager, for some reason, fails to initialize only logging takes place.
 */
public class DiagnosticsManager implements ApplicationListener<ContextRefreshedEvent> {
    private static final String CLASS = DiagnosticsManager.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    private static final String CONFIG_FILE_NAME = "/WEB-INF/diagnostics-config.xml";

    private Map<String, DiagnosticsCategory> m_categories;
    private Iterable<DiagnosticsMeasure> m_measures;
    
    /**
     * Set to true only after a successful parse, and only read or written while holding this
     * object's lock.
     */
    private boolean m_isInitialized;
    
    /**
     * Called by the Spring framework when the application context has been refreshed
     * @param event the refresh event
     */
    @Override
    public synchronized void onApplicationEvent(ContextRefreshedEvent event) {
        // A context can be refreshed more than once. After a successful setup this check skips
        // further runs; after a failed setup the flag stays false, so the next refresh tries
        // again.
        if (! m_isInitialized) {
            internalInit();
        }
    }
    
    private void internalInit() {
        s_log.debug("Initializing DiagnosticsManager");
        
        ApplicationContext context = ApplicationContext.getCurrent();
        InputStream is = context.getResourceAsStream(CONFIG_FILE_NAME);
        if (is == null) {
            s_log.error("Could not read configuration file " + CONFIG_FILE_NAME + ". Diagnostics will be disabled.");
            return;
        }
        
        try {
            ConfigurationParser parser = new ConfigurationParser(is);
            m_categories = parser.getCategories();
            m_measures = parser.getMeasures();
        } catch (DiagnosticsException e) {
            s_log.error("Unable to parse the diagnostics configuration. Diagnostics will be disabled.", e);
            return;
        } finally {
            StreamUtil.close(is);
        }

        // Set before the thread starts, so executeStartupMeasures finds the manager initialized.
        m_isInitialized = true;

        s_log.debug("...done initializing DiagnosticsManager");
        s_log.debug("Running the startup diagnostics (in a separate thread)");
        
        //execute diagnostics asynchronously  to not block the initialization
        Thread th = new Thread(new StartupDiagnosticsRunnable(), "DiagnosticsManager.StartupDiagnosticsRunnable");
        // The new thread runs synchronized methods, so it waits until this event handler returns
        // and releases the lock.
        th.start();
    }

    /**
     * Collects the diagnostics in a category. Thread safe.
     * @param categoryName name of the category to include in the result
     * @return DiagnosticsReport contains category and its sub categories.
     */
    public synchronized DiagnosticsReport collect(String categoryName) {
        // The argument is checked before initialization, so a null or empty name fails the same
        // way whether or not setup succeeded.
        Robustness.validateArgumentNotNullOrEmptyString("categoryName", categoryName);
        if (!isInitialized()) {
            throw new DiagnosticsException("Server Diagnostics was not initialized during server startup." +
                    "Consult the Server Diagnostics Log file for additional information.");
        }
        // Keys are the category names from the configuration, plus the root name "All".
        DiagnosticsCategory category = m_categories.get(categoryName);
        if (category == null) {
            throw new IllegalArgumentException("No category with the given name was found.");
        }
        return new DiagnosticsReport(category);
    }
    
    /**
     * Executes measures that are executable at startup.
     * 
     * Runtime exceptions are caught and only logged
     */
    private synchronized void executeStartupMeasures() {
        if (!isInitialized()) {
            s_log.warn("The Diagnostics Manager has not been initialized. No diagnostics will be run.");
            return;
        }
        // Measures run while holding the manager's lock, so collect blocks until all startup
        // measures have finished.
        for (DiagnosticsMeasure measure : m_measures) {
            try {
                if (measure.isExecutableAtStartup()) {
                    measure.collect();
                }
            } catch (RuntimeException e) {
                s_log.warn("Error executing startup measure", e);
            }
        }
    }

    private synchronized boolean isInitialized() {
        return m_isInitialized;
    }

    /**
     * Runnable for executing startup diagnostics
     */
    private class StartupDiagnosticsRunnable implements Runnable {

        StartupDiagnosticsRunnable() {
        }

        @Override
        public void run() {
            // The previous thread label is restored in finally, so it comes back even if a measure
            // throws.
            final String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
            try {
                LogManager.setThreadSpecificInfo("*Diagnostics*");
                s_log.debug("Running diagnostics at startup");
                executeStartupMeasures();
                s_log.debug("Done running diagnostics");
            } finally {
                LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
            }
        }
        
    }

}
