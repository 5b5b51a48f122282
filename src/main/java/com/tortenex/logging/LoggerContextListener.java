/*
 * On servlet context shutdown, logs a shutdown notice tagged "*Shutdown*" as thread-specific info,
 * restores the thread's previous info, and then destroys the LogManager; startup does nothing.
 */
package com.tortenex.logging;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.Logger;

/**
 * Listen for servlet context changes and perform some 
 * housekeeping for logging subsystem.
 * 
 */
public class LoggerContextListener implements ServletContextListener {

    private static final Logger s_log = LogManager.getLogger(LoggerContextListener.class.getName());
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    
    public void contextDestroyed(ServletContextEvent sce) {

    	String oldThreadSpecificInfo = null;
    	try {
    		if (s_log != null) {
    			oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
    			LogManager.setThreadSpecificInfo("*Shutdown*");
    		}

    		if (s_log != null) {
    			s_log.info("Shutting down the LogManager"
    					+ LINE_SEPARATOR + LINE_SEPARATOR + LINE_SEPARATOR+LINE_SEPARATOR+LINE_SEPARATOR);
    		}
    	} finally {
    		// The finally restores the earlier info even if logging throws, so the thread is not
    		// left tagged "*Shutdown*".
    		if (s_log != null) {
    			LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
    		}
    	}
    	
    	LogManager.getLogManager();
    	// Destruction comes after the notice so the notice is written while logging still works.
    	LogManager.destroy();
    }


    public void contextInitialized(ServletContextEvent sce) {
    	// Do nothing
    }
}
