/*
 * Static helpers that turn the current ApplicationContext into logging locations: the WEB-INF
 * directory, the log configuration file, the template and log directories named by the
 * "log4j.templates.dir" and "log.dir" init parameters, and a display label for a log file name.
 * Each lookup goes through ApplicationContext.getCurrent() on every call. Only getLogConfig checks
 * that a current context exists and returns null otherwise. The directory lookups return null when
 * their parameter is unset, when the resolved path is null, or when resolution fails with an
 * IOException, which is logged first.
 */
package com.tortenex.logging;

import com.tortenex.server.ApplicationContext;

import java.io.File;
import java.io.IOException;

/**
 * Helper class for configuration of log4j loggers
 * 
 */
public final class LogConfigurationUtil {
	
	private LogConfigurationUtil() {
	    //Utility class constructor
	}

    /**
     * Gets the log config directory
     * 
     * @return The config directory
     */
    public static File getLogConfigDir() {
        // The path is built by plain string concatenation, so an application path of "/opt/app"
        // gives "/opt/app/WEB-INF".
        String logConfigDirPath = ApplicationContext.getCurrent().getApplicationPath() + "/WEB-INF";
        return new File(logConfigDirPath);
    }

    /**
     * Gets log config file
     * 
     * @return log4j.xml location
     */
    public static File getLogConfig() {
        ApplicationContext applicationContext = ApplicationContext.getCurrent();
        if (applicationContext != null) {
            // The parameter value is appended to the application path with no separator, so it
            // must carry its own leading slash, as in "/opt/app" + "/WEB-INF/log4j.xml".
            String logConfiguration = applicationContext.getInitParameter("log4jConfiguration");
            String logConfig = ApplicationContext.getCurrent().getApplicationPath() + logConfiguration;
            return new File(logConfig);
        }
        return null;
    }

    /**
     * Gets log template directory
     * 
     * @return The template directory
     */
    public static File getLogTemplateDir() {
        String logTemplateDirContextParam = ApplicationContext.getCurrent().getInitParameter("log4j.templates.dir");

        if (logTemplateDirContextParam != null) {
            try {
                // A null from getRealDirPath is passed on as a null result, so callers cannot tell
                // an unresolvable path from an unset parameter.
                String logDirPath = ApplicationContext.getCurrent().getRealDirPath(logTemplateDirContextParam);
                if (logDirPath == null) {
                    return null;
                }

                return new File(logDirPath);
            } catch (IOException e) {
                String message = "Cannot convert log template directory path " + logTemplateDirContextParam + " to canonical form";
                ApplicationContext.getCurrent().log(message, e);
                return null;
            }

        }
        return null;
    }

    /**
     * Gets log directory
     * 
     * @return The log directory
     */
    public static File getLogDir() {
        String logDirContextParameter = ApplicationContext.getCurrent().getInitParameter("log.dir");
        if (logDirContextParameter != null) {
            try {
                // Same resolution and null rules as for the template directory.
                String logDirPath = ApplicationContext.getCurrent().getRealDirPath(logDirContextParameter);
                if (logDirPath == null) {
                    return null;
                }
                return new File(logDirPath);
            } catch (IOException e) {
                String message = "Cannot convert log directory path " + logDirContextParameter + " to canonical form";
                ApplicationContext.getCurrent().log(message, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Gets log name
     * 
     * @param filename file name containing .log
     * @return log description if the file pattern matches and <code>null</code>
     *         otherwise
     */
    public static String getLogName(String filename) {
        // The name must contain ".log"; otherwise indexOf yields -1 and substring throws. Only the
        // text before the first ".log" is matched, so "server.log.1" gives "Server".
        int i = filename.indexOf(".log");
        String fn = filename.substring(0, i);

        String logName = null;
        if ("server".equals(fn)) {
            logName = "Server";
        } else if ("library".equals(fn)) {
            logName = "Library";
        } else if ("impex".equals(fn)) {
            logName = "Library Import/Export";
        } else if ("isusage".equals(fn)) {
            logName = "Information Services Usage";
        } else if ("access".equals(fn)) {
            logName = "Server Access";
        } else if ("usage".equals(fn)) {
            logName = "Server Usage";
        } else if ("soap".equals(fn)) {
            logName = "SOAP";
        } else if ("server-diagnostics".equals(fn)) {
            logName = "Server Diagnostics";
        } else if ("sql".equals(fn)) {
            logName = "SQL";
        } else if ("startup".equals(fn)) {
            logName = "Startup";
        } else if ("nm".equals(fn)) {
            logName = "Node Manager";
        }

        // Any base name not listed above, such as "custom", yields null.
        return logName;
    }
}
