package com.tortenex.logging;

import com.tortenex.server.config.NodeManagerPropertySource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.plugins.util.PluginManager;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.util.Supplier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.ClassUtils;
import org.springframework.util.SystemPropertyUtils;

/**
 * LogManager is a wrapper around the log4j logging implementation that is
 * used internally.<br>
 * <br>
 * It encapsulates the log4j configuration and extends it with support for
 * logging level templates and thread specific logging information.
 */
public class LogManager {

    private static final String TC_DEFAULT_KEY = "thread.info";
    /**
     * The %X{thread.info} key matches TC_DEFAULT_KEY, so the value set by
     * setThreadSpecificInfo(String) appears in each line.
     */
    private static final String LOGGING_PATTERN = "%p %d{yyyy-MM-dd'T'HH:mm:ss,SSSZ} [%X{thread.info}] %c{3}: %m%n";
    private static final String LOG_FILE_ROLLOVERS = "39";
    private static final String LOG_FILE_SIZE = "10000KB";
    private static final String ROOT_NAME = "root";
    private static final String DEFAULT_LOGGER = "default";
    private static final String CUSTOM_LOGGER = "custom";
    private static final String ACTIVE_CONFIG_STRING = "ActiveConfig";
    /**
     * This file holds the current levels and ActiveConfig. It is excluded from the template list.
     */
    private static final String LOGGING_CURRENT = "logging-levels.properties";

    // Logger names that are always accepted as valid identifiers
    private static final String[] SPECIAL_LOGGERS = { "org.quartz", "jdbc.sqltiming.dass",
            "com.tortenex.ws.library.ACCESS",
            "com.tortenex.ws.library.IMPORT", "com.tortenex.ws.im.ACCESS",
            "com.tortenex.ws.im.datasource.SQL", "com.tortenex.ws.soap.SOAP",
            "com.tortenex.ws.logging.AbstractLoggingInterceptor.SOAP",
            "com.tortenex.server.security.ACCESS",
            "com.tortenex.server.security.USAGE",
            "com.tortenex.server.STARTUP",
            "com.tortenex.server.actionlog.logfile.ACTIONLOG",
            "com.tortenex.server.monitoring.PERFORMANCE" };
    
    private static LogManager s_instance = null;

    /**
     * Checks whether the {@code LogManager} singleton has been created.
     */
    public static synchronized boolean isInitialized() {
        return s_instance != null;
    }

    /**
     * Constructs a {@code LogManager}.
     */
    private LogManager() {

    }

    /**
     * Returns the {@code LogManager} singleton.
     * 
     * @return a singleton instance of the {@code LogManager}
     */
    public synchronized static LogManager getLogManager() {
        if (s_instance == null) {
            s_instance = new LogManager();
        }
        return s_instance;
    }

    /**
     * Initializes the logging configuration.
     */
    public static void configure() {
        final File logDir = LogConfigurationUtil.getLogDir();
        // Set before the log4j configuration is loaded below, so the property is already visible
        // when the configuration file is read.
        System.setProperty("log.dir", logDir.toString());
        getLogger(LogManager.class).info("Writing log files to directory {}", logDir);

        final File logTemplateDir = LogConfigurationUtil.getLogTemplateDir();
        // Once this property is set, getTemplatesDirectory takes the template directory from
        // LogConfigurationUtil instead of NodeManagerPropertySource.
        System.setProperty("log4j.templates.dir", logTemplateDir.toString());

        // register the plugins of the monitoring package
        PluginManager.addPackage("com.tortenex.server.monitoring");

        File logConfig = LogConfigurationUtil.getLogConfig();
        // Reconfigure from the log configuration file
        final LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        loggerContext.setConfigLocation(logConfig.toURI());
        org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
        Configurator.initialize(configuration);

        setLoggingProperties();

    }

    /**
     * Sets the logging properties using the logging levels at startup.
     */
    public static void setLoggingProperties() {
        // Single property file holding the present loggers and log levels
        final Path location = Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT);
        // When no levels file exists, one is written that holds only ActiveConfig=default.
        // Otherwise the saved levels are applied and checked against ActiveConfig.
        if (!Files.exists(location)) {
            loadDefaultTemplate();
        } else {
            loadExistingCustomLogger();
        }
    }

    /**
     * Loads the default template when there is no custom template set.
     */
    private static boolean loadDefaultTemplate() {
        final Properties prop = new Properties();
        // Overwrites any existing levels file. Returns false if the file cannot be written.
        try (OutputStream output = new FileOutputStream(Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT).toString())) {
            // set the property
            prop.setProperty(ACTIVE_CONFIG_STRING, DEFAULT_LOGGER);

            getLogger(LogManager.class).debug("The current loggers from the default template are {}", prop.toString());

            // save properties to the logging properties file
            prop.store(output, null);

        } catch (final Exception ex) {
            getLogger(LogManager.class).warn("Error while writing to the current logging propeties file ", ex);
            return false;
        }
        return true;
    }

    /**
     * Loads the logger from the existing custom logger.
     */
    private static void loadExistingCustomLogger() {
        // keys() is overridden to enumerate property names in sorted order. Iterating entrySet(),
        // as done below, is not affected.
        Properties prop = new Properties() {

            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<>(super.keySet()));
            }

        };

        // to check if the property file contains the ActiveConfig property
        boolean isActiveConfigPresent = false;

        Map<String, String> loggerWithLevels = new HashMap<>();

        try (InputStream input = new FileInputStream(Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT).toString())) {
            // load a properties file
            prop.load(input);

            // Entries are visited in hash order, so the root level and the other logger levels are
            // applied in no fixed order.
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                String loggerName = String.valueOf(entry.getKey());
                String loggerLevel = String.valueOf(entry.getValue());
                if (!loggerName.equalsIgnoreCase(ACTIVE_CONFIG_STRING)) {
                    if (ROOT_NAME.equalsIgnoreCase(loggerName)) {
                        // set root level
                        Configurator.setRootLevel(Level.toLevel(loggerLevel));
                    } else {
                        // set other levels
                        loggerWithLevels.put(loggerName, loggerLevel);
                        // Entries whose names are not valid identifiers are still kept in
                        // loggerWithLevels for the template comparison below, but no level is set
                        // for them.
                        if (isValidIdentifier(loggerName)) {
                            setLoggerLevel(loggerName, Level.toLevel(loggerLevel));
                        }
                    }
                } else {
                    isActiveConfigPresent = true;
                }
            }
        } catch (final IOException ioException) {
            getLogger(LogManager.class).warn("Error while reading the current logging properties file", ioException);
        }

        // If reading failed above, prop may be empty or partly loaded, and setTemplateAsCustom
        // rewrites the file from whatever it holds plus ActiveConfig=custom.
        if (isActiveConfigPresent) {
            boolean isDefaultOrCustom = DEFAULT_LOGGER.equalsIgnoreCase(prop.get(ACTIVE_CONFIG_STRING).toString())
                    || CUSTOM_LOGGER.equalsIgnoreCase(prop.get(ACTIVE_CONFIG_STRING).toString());

            String activeConfig = prop.get(ACTIVE_CONFIG_STRING).toString();

            boolean isAmoungAvailableTemplates = getAvailableTemplates().stream().anyMatch(x -> x.equalsIgnoreCase(activeConfig));

            // Only non-root, non-ActiveConfig entries are in loggerWithLevels, so a file marked
            // default that lists just a root level stays default, while any other logger entry
            // turns it into custom. A value other than default or custom must name an existing
            // template whose entries match exactly, otherwise the file is rewritten as custom.
            if (DEFAULT_LOGGER.equalsIgnoreCase(prop.get(ACTIVE_CONFIG_STRING).toString()) && loggerWithLevels.size() > 0) {
                // if default is specified but logging levels do not match
                getLogger(LogManager.class).warn("The default logging levels set in logging.properties does not match "
                        + "the template '{}' specified as ActiveConfig", activeConfig);
                setTemplateAsCustom(prop);
            } else if (!isDefaultOrCustom && !isAmoungAvailableTemplates) {
                // if the ActiveConfig value is not among the available list
                getLogger(LogManager.class).warn("The ActiveConfig '{}' is not among the available templates", activeConfig);
                setTemplateAsCustom(prop);
            } else if (!isDefaultOrCustom && isAmoungAvailableTemplates
                    && (!checkIfLoggersMatch(activeConfig, loggerWithLevels))) {
                // check if the loggers match for the specified Template
                getLogger(LogManager.class).warn("The logging levels set in logging.properties does not match "
                        + "the template '{}' specified as ActiveConfig", activeConfig);
                setTemplateAsCustom(prop);
            } else {
                // by this stage, the ActiveConfig is amoung the list of available templates or is set as default
                getLogger(LogManager.class).debug("The current configured loggers are {}", prop.toString());
            }

        } else {
            // load the current logging and set ActiveConfig as custom
            setTemplateAsCustom(prop);
        }
    }

    /**
     * Sets the template as custom template.
     */
    private static void setTemplateAsCustom(Properties prop) {
        getLogger(LogManager.class).warn("Setting the ActiveConfig as custom");
        // The whole file is rewritten from prop: every loaded entry plus ActiveConfig=custom.
        try (OutputStream output = new FileOutputStream(Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT).toString())) {

            // set custom as active config
            prop.setProperty(ACTIVE_CONFIG_STRING, CUSTOM_LOGGER);

            getLogger(LogManager.class).debug("The current loggers are {}", prop.toString());

            // save properties to logging-levels properties file
            prop.store(output, null);

        } catch (final Exception ex) {
            getLogger(LogManager.class).warn("Error while writing to the current logging propeties file ", ex);
        }
    }

    /**
     * Checks if the loggers match for the selected template.
     */
    private static boolean checkIfLoggersMatch(String logTemplateName, Map<String, String> loggerWithLevels) {
        final Path templatePath = Paths.get(getTemplatesDirectory().getPath(), logTemplateName);
        Properties templateProp = new Properties();
        Map<String, String> templateLoggers = new HashMap<>();
        try (InputStream templateInput = new FileInputStream(templatePath.toString())) {
            templateProp.load(templateInput);
            for (Map.Entry<Object, Object> entry : templateProp.entrySet()) {
                if (!ROOT_NAME.equalsIgnoreCase(String.valueOf(entry.getKey()))) {
                    templateLoggers.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                }
            }
        } catch (final Exception ex) {
            getLogger(LogManager.class).warn("Error while reading the logging template {}", logTemplateName, ex);
        }
        // Exact, case-sensitive comparison of names and level strings. loggerWithLevels never
        // holds root or ActiveConfig, and the template's root entry is skipped as well, so a match
        // requires identical non-root loggers with identical values. If the
        // template cannot be read, the map stays empty and matches only an empty loggerWithLevels.
        return templateLoggers.equals(loggerWithLevels);
    }

    /**
     * Loads the logger from the selected template.
     * 
     * @throws Exception if the template file cannot be parsed
     */
    public static boolean loadLoggerFromTemplate(String logTemplateName) throws Exception {
        // if default is selected, then reset to the default logging levels
        if (DEFAULT_LOGGER.equalsIgnoreCase(logTemplateName)) {
            // The name default is matched case-insensitively and never looked up as a file.
            return resetLoggers();
        }

        // check if the logTemplateName is among the available template list
        if (!getAvailableTemplates().stream().anyMatch(s -> s.equalsIgnoreCase(logTemplateName))) {
            getLogger(LogManager.class).warn("Invalid template name {}", logTemplateName);
            return false;
        }

        // load template
        final Path loggerPath = Paths.get(getTemplatesDirectory().getPath(), logTemplateName);
        return setLoggersFromTemplate(loggerPath);
    }

    /**
     * Sets the loggers at runtime from the selected template.
     */
    private static boolean setLoggersFromTemplate(Path loggerPath) throws Exception {
        final Properties prop = new Properties();
        getLogger(LogManager.class).info("Located the template at {}", loggerPath);

        try (InputStream input = new FileInputStream(loggerPath.toString())) {
            // The levels go back to the startup configuration before the template is applied, so
            // loggers the template does not mention lose earlier runtime changes. The template
            // being read cannot be the file that resetLogging clears, since getAvailableTemplates
            // never lists that file.
            resetLogging();

            // load a properties file
            prop.load(input);
            Map<String, String> loggerWithLevels = new HashMap<>();
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                loggerWithLevels.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
            // ActiveConfig is recorded as the template's file name, which is the form
            // getAvailableTemplates and checkIfLoggersMatch use at the next startup.
            setLoggers(loggerWithLevels, String.valueOf(loggerPath.getFileName()));
        } catch (final Exception ex) {
            getLogger(LogManager.class).warn("Error parsing the file {} ", loggerPath, ex);
            // Any failure, including one from resetLogging or setLoggers, surfaces as a plain
            // Exception that carries only the path.
            throw new Exception("Error parsing the file " + loggerPath);
        }
        return true;
    }

    /**
     * Shuts down the logging context.
     */
    public static void destroy() {
        final LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        Configurator.shutdown(loggerContext);
    }

    /**
     * Returns a Logger with the given {@code clazz}'s name.
     * 
     * @param clazz
     *            the class for which to get the corresponding logger
     * 
     * @return a {@code Logger} with the {@code clazz}'s name part of the
     *         loggers hierarchy.
     */
    public static Logger getLogger(Class clazz) {
        // Every logger request goes through getLogManager, so the first call creates the
        // singleton.
        return getLogManager().getLoggerInternal(clazz.getName());
    }

    /**
     * Returns a Logger with the name specified. Using a custom logger name
     * makes the {@code Logger} objects generic and reusable across classes
     * within the server.
     * 
     * @param name
     *            the name of the logger
     * 
     * @return a {@code Logger} with the specified name part of the loggers
     *         hierarchy.
     */
    public static Logger getLogger(String name) {
        return getLogManager().getLoggerInternal(name);
    }

    private Logger getLoggerInternal(String name) {
        return org.apache.logging.log4j.LogManager.getLogger(name);
    }

    /**
     * Returns the log4j root {@code Logger}.
     * 
     * @return the root logger
     */
    public static Logger getRootLogger() {
        return org.apache.logging.log4j.LogManager.getRootLogger();
    }

    public static Collection<LoggerConfig> getAllLoggers() {
        LoggerContext loggerContext = LoggerContext.getContext(false);
        org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
        return configuration.getLoggers().values();
    }

    /**
     * Sets the level of the root logger to the one corresponding to the
     * specified logging {@code priority}.
     * 
     * @param priority
     *            the priority to be activated
     */
    public static void enable(int priority) {
        // Only the root level changes. Configured loggers with their own levels keep them.
        Configurator.setRootLevel(getLog4JLevel(priority));
    }

    public static void enableAll() {
        org.apache.logging.log4j.core.config.Configuration configuration = getLoggingConfiguration();
        configuration.getLoggers().entrySet().stream().forEach(e -> e.getValue().setLevel(Level.ALL));
        LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        loggerContext.updateLoggers();
    }

    /**
     * Disables the specified logging {@code priority} for all configured
     * loggers by setting their level to the next higher priority. A priority
     * of 60 disables all of the loggers.
     * 
     * @param priority
     *            the priority to be disabled
     */
    public static void disable(int priority) {
        // 60 is handled separately because 60 + 10 = 70 would map to OFF by another route.
        if (priority == Priority.FATAL) {
            disableAll();
            return;
        }

        org.apache.logging.log4j.core.config.Configuration configuration = getLoggingConfiguration();
        // Every configured logger is raised one step above the given priority. For example 30
        // becomes 40, so INFO is disabled and WARN and above remain.
        configuration.getLoggers().entrySet().stream().forEach(e -> e.getValue().setLevel(getLog4JLevel(priority + 10)));
        LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        loggerContext.updateLoggers();
    }

    public static void disableAll() {
        org.apache.logging.log4j.core.config.Configuration configuration = getLoggingConfiguration();
        configuration.getLoggers().entrySet().stream().forEach(e -> e.getValue().setLevel(Level.OFF));

        LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        loggerContext.updateLoggers();
    }

    /**
     * Tests if the {@code priority} is disabled for the root logger.
     * 
     * @param priority
     * @return true if the {@code priority} is disabled for the root logger,
     *         otherwise false
     */
    public static boolean isDisabled(int priority) {
        // Only the root logger is consulted, so loggers with their own levels may differ from the
        // result.
        return !org.apache.logging.log4j.LogManager.getRootLogger().isEnabled(getLog4JLevel(priority));
    }

    /**
     * Gets thread specific information for the specified {@code key}.
     * 
     * @param key
     *            the key to look for
     * 
     * @return a string representing the thread contents for the specified
     *         {@code key}.
     */
    public static String getThreadSpecificInfo(String key) {
        return ThreadContext.get(key);
    }

    /**
     * Gets thread specific information for the default key.
     * 
     * @return a string representing the threads information
     * @see #setThreadSpecificInfo(String)
     */
    public static String getThreadSpecificInfo() {
        return getThreadSpecificInfo(TC_DEFAULT_KEY);
    }

    /**
     * Add the {@code info} string to the {@code key} of the logging context
     * for the calling thread (TC).
     * 
     * @param key
     *            the key to store {@code info} under
     * @param info
     *            the thread specific information to store
     */
    public static void setThreadSpecificInfo(String key, String info) {
        // A null key is ignored. A null info removes the key, so the value no longer appears in
        // log lines.
        if (key == null) {
            return;
        }
        if (info != null) {
            ThreadContext.put(key, info);
        } else {
            if (ThreadContext.get(key) != null) {
                ThreadContext.remove(key);
            }
        }
    }

    /**
     * Sets {@code info} in default key of the logging context.
     *
     * @param info
     *            the thread specific information to store
     */
    public static void setThreadSpecificInfo(String info) {
        setThreadSpecificInfo(TC_DEFAULT_KEY, info);
    }

    /**
     * Writes the 'Entering method' trace to a log if the LogLevel is set to
     * trace.
     * 
     * @param logger
     *            the logger to use for writing the logs
     * @param sourceClass
     *            the name of the entering class
     * @param sourceMethod
     *            the name of the entering method
     */
    public static void entering(Logger logger, String sourceClass, String sourceMethod) {
        if (logger.isTraceEnabled())
            logger.trace("Entering method " + sourceClass + "." + sourceMethod);
    }

    /**
     * Writes the 'Entering method' trace to a log if the LogLevel is set to
     * trace. Supports an arbitrary number of parameters to be logged.
     * 
     * @param logger
     *            the logger to use for writing the logs
     * @param sourceClass
     *            the name of the entering class
     * @param sourceMethod
     *            the name of the entering method
     * @param params
     *            an arbitrary number of parameters to log
     */
    public static void entering(Logger logger, String sourceClass, String sourceMethod, Object... params) {
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Entering method ");
            sb.append(sourceClass).append(".").append(sourceMethod);
            sb.append(" with parameters (");
            // Parameters are joined with ", ". For example params 1 and "x" give "Entering method
            // A.b with parameters (1, x)".
            for (int i = 0; i < params.length; ++i) {
                sb.append(params[i]);
                if (i < (params.length - 1)) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            logger.trace(sb.toString());
        }
    }

    /**
     * Writes the 'Exiting method' trace to a log if the LoggLevel is set to
     * trace.
     * 
     * @param logger
     *            the logger to use for writing thr logs
     * @param sourceClass
     *            the name of the entering class
     * @param sourceMethod
     *            the name of the entering method
     */
    public static void exiting(Logger logger, String sourceClass, String sourceMethod) {
        if (logger.isTraceEnabled())
            logger.trace("Exiting method " + sourceClass + "." + sourceMethod);
    }

    /**
     * Writes the 'Exiting method' trace to a log if the LoggLevel is set to
     * trace.
     * 
     * @param logger
     *            the logger to use for writing thr logs
     * @param sourceClass
     *            the name of the entering class
     * @param sourceMethod
     *            the name of the entering method
     * @param result
     *            the return value as a string, can be objects. The value you
     *            pass in will be using the toString() method
     */
    public static void exiting(Logger logger, String sourceClass, String sourceMethod, Object result) {
        if (logger.isTraceEnabled()) {
            StringBuilder sb = new StringBuilder();
            sb.append("Exiting method ");
            sb.append(sourceClass).append(".").append(sourceMethod);
            sb.append(" with return value '").append(result).append("'");
            logger.trace(sb.toString());
        }
    }

    /**
     * Creates a rolling file appender and a logger identified by the
     * {@code identifier} that writes its log messages to it.
     * 
     * @param identifier
     *            Name of the Logger whose log messages will be written to this
     *            Appender
     * @param logLevel
     *            Level for which this Logger should be enabled
     * @param fileName
     *            File name Appender will use as the output file
     * @param filePattern
     *            File pattern used to specify where the old log fines are
     *            archived
     * @return the created appender
     */
    public static Appender createAppender(String identifier, Level logLevel, String fileName, String filePattern) {
        final LoggerContext ctx = (LoggerContext)org.apache.logging.log4j.LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        final PatternLayout layout = PatternLayout.newBuilder().withPattern(LOGGING_PATTERN).build();
        // Rolls over at 10000KB and keeps at most 39 archived files, with the archive index
        // starting at 1.
        final TriggeringPolicy policy = SizeBasedTriggeringPolicy.createPolicy(LOG_FILE_SIZE);
        final RolloverStrategy strategy = DefaultRolloverStrategy.createStrategy(LOG_FILE_ROLLOVERS, "1", null, null, null, false, config);
        // The appender is named after the identifier, which is the name the AppenderRef below refers to.
        final Appender appender = RollingFileAppender.createAppender(fileName, filePattern, "true", identifier, "false", "0", "true", policy, strategy, layout, null, "false", "false", null, config);
        appender.start();
        config.addAppender(appender);
        AppenderRef ref = AppenderRef.createAppenderRef(identifier, null, null);
        AppenderRef[] refs = { ref };
        // Additivity is false, so events of this logger are written only to the new appender and
        // not to the parent loggers' appenders.
        LoggerConfig loggerConfig = LoggerConfig.createLogger(false, logLevel, identifier,
                "true", refs, null, config, null);
        loggerConfig.addAppender(appender, null, null);
        config.addLogger(identifier, loggerConfig);
        ctx.updateLoggers();
        return appender;
    }

    /**
     * Adds the appender to all configured loggers and the root logger.
     * 
     * @param appender
     *            the appender to add to all loggers
     * 
     */
    public static void addAppender(Appender appender) {
        org.apache.logging.log4j.core.config.Configuration configuration = getLoggingConfiguration();
        // The appender is started before being attached, then added to every configured logger and
        // to the root logger.
        appender.start();
        configuration.addAppender(appender);
        configuration.getLoggers().values().stream().forEach(l -> l.addAppender(appender, null, null));
        configuration.getRootLogger().addAppender(appender, null, null);
    }

    /**
     * Removes the the previously added appender from all loggers.
     * 
     * @param appender
     *            the appender to be removed
     * 
     */
    public static void removeAppender(Appender appender) {
        // A null appender is ignored. Removal from each logger is by appender name.
        if (appender != null) {
            org.apache.logging.log4j.core.config.Configuration configuration = getLoggingConfiguration();
            configuration.getLoggers().values().stream().forEach(l -> {
                appender.stop();
                l.removeAppender(appender.getName());
            });
            configuration.getRootLogger().removeAppender(appender.getName());
        }
    }

    /**
     * Removes the the previously added logger from the loggers configuration.
     * 
     * @param logger
     *            the logger to be removed
     * 
     */
    public static void removeLogger(String logger) {
        if (logger != null) {
            LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
            org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
            configuration.removeLogger(logger);
            loggerContext.updateLoggers();
        }
    }

    /**
     * Sets the logging priority for a specified {@code logger}.
     * 
     * @param clazz
     *            the class name within which the priority will be set
     * @param log4JPriority
     *            the priority to be used for logging all messages
     */
    public static void setLoggerLevel(Class clazz, Level log4JPriority) {
        // Uses the binary name, the same name getLogger(Class) gives the logger.
        Configurator.setLevel(clazz.getName(), log4JPriority);
    }

    public static void setLoggerLevel(String classOrPackage, Level log4JPriority) {
        Configurator.setLevel(classOrPackage, log4JPriority);
    }

    /**
     * Gets the logging configuration of loggers
     * 
     * @return Configuration
     */
    public static org.apache.logging.log4j.core.config.Configuration getLoggingConfiguration() {
        final LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        final org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
        return configuration;
    }

    private static Level getLog4JLevel(int priority) {
        Level lvl = null;
        // Maps multiples of 10 from 10 to 60 to TRACE through FATAL. Below 10 gives ALL and above
        // 60 gives OFF. Values strictly between 10 and 60 that are not multiples of ten fall
        // through with lvl still null.
        switch (priority) {
            case Priority.TRACE:
                lvl = Level.TRACE;
                break;
            case Priority.DEBUG:
                lvl = Level.DEBUG;
                break;
            case Priority.INFO:
                lvl = Level.INFO;
                break;
            case Priority.WARN:
                lvl = Level.WARN;
                break;
            case Priority.ERROR:
                lvl = Level.ERROR;
                break;
            case Priority.FATAL:
                lvl = Level.FATAL;
                break;
            default:
                if (priority < Priority.TRACE) {
                    lvl = Level.ALL;
                } else if (priority > Priority.FATAL) {
                    lvl = Level.OFF;
                }
                break;
        }
        return lvl;

    }

    /**
     * Runs the {@code supplier} with the thread specific information set to
     * {@code threadName} and restores the previous value afterwards.
     *
     * @param threadName
     *            thread name
     * @param supplier
     *            the function to execute with the thread specific information set
     */
    public static void wrapping(String threadName, Supplier<?> supplier) {
        // A null previous value is restored by removing the key. The supplier's result is
        // discarded, and the value is restored even when the supplier throws.
        final String threadSpecificInfo = getThreadSpecificInfo();
        setThreadSpecificInfo(threadName);
        try {
            supplier.get();
        } finally {
            setThreadSpecificInfo(threadSpecificInfo);
        }
    }

    /**
     * Gets the loggers currently set.
     * 
     * @return Map the logger and their corresponding levels
     */
    public static Map<String, String> getLoggers() {
        Map<String, String> loggerInfo = new HashMap<>();
        getAllLoggers().forEach(logger -> {
            if (!logger.getName().isEmpty()) {
                // The root LoggerConfig has an empty name and is reported under "root", the same
                // key the levels file uses.
                loggerInfo.put(logger.getName(), logger.getLevel().toString());
            } else {
                // root logger
                loggerInfo.put(ROOT_NAME, logger.getLevel().toString());
            }
        });
        return loggerInfo;
    }

    /**
     * Sets the selected loggers at run time.
     */
    public static Set<String> setLoggers(Map<String, String> loggerWithLevels, String templateName) {
        Set<String> loggers = new HashSet<>();

        final Properties prop = new Properties() {

            private static final long serialVersionUID = 1L;

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<Object>(super.keySet()));
            }

        };
        // Opening the stream truncates the current levels file before any level is applied.
        try (OutputStream output = new FileOutputStream(Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT).toString());) {

            // set logger level at runtime
            loggerWithLevels.entrySet().stream().forEach(logger -> {
                // An ActiveConfig entry in the input is ignored, because the value written is
                // decided from templateName below.
                if (!ACTIVE_CONFIG_STRING.equalsIgnoreCase(logger.getKey())) {
                    if (ROOT_NAME.equalsIgnoreCase(logger.getKey())) {
                        Configurator.setRootLevel(Level.toLevel(logger.getValue()));
                        prop.setProperty(logger.getKey(), logger.getValue());
                    } else {
                        prop.setProperty(logger.getKey(), logger.getValue());
                        if (isValidIdentifier(logger.getKey())) {
                            setLoggerLevel(logger.getKey(), Level.toLevel(logger.getValue()));
                        } else {
                            // Names that are not valid identifiers are still written to the file
                            // but get no level. They are returned so the caller can report them.
                            loggers.add(logger.getKey());
                        }
                    }
                }
            });

            // set active config
            if ((templateName.isEmpty()) || ("null".equalsIgnoreCase(templateName))) {
                prop.setProperty(ACTIVE_CONFIG_STRING, CUSTOM_LOGGER);
            } else {
                prop.setProperty(ACTIVE_CONFIG_STRING, templateName);
            }
            getLogger(LogManager.class).debug("The currently set loggers are {}", prop.toString());

            // save properties to the logging properties file
            prop.store(output, null);
        } catch (final Exception ex) {
            getLogger(LogManager.class).warn("Error while writing to the current logging propeties file ", ex);
        }
        return loggers;
    }

    /**
     * Clears the custom file and sets the logging levels at startup.
     */
    public static boolean resetLoggers() {
        resetLogging();
        // Returns false only if the default levels file could not be written.
        return loadDefaultTemplate();
    }

    /**
     * Sets the selected loggers at startup.
     */
    public static Set<String> setLoggerFromFile(Map<String, String> loggerWithLevels) {
        resetLogging();
        // An empty template name makes the saved levels custom.
        return setLoggers(loggerWithLevels, "");
    }

    private static void resetLogging() {
        // to clear the contents of the custom logger file
        final Path loggingFilePath = Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT);
        if ((Files.exists(loggingFilePath))) {
            try {
                // Delete then create leaves an empty file rather than no file. At the next startup
                // setLoggingProperties therefore finds a file without ActiveConfig and marks it
                // custom. When no file exists, none is created here.
                Files.delete(loggingFilePath);
                Files.createFile(loggingFilePath);
            } catch (final Exception ex) {
                getLogger(LogManager.class).warn("Error clearing the custom logging file ", ex);
            }
        }
        resetLoggingLevel();
    }
    
    public static void resetLoggingLevel() {
        // setting loggers to initial levels at startup
        final LoggerContext loggerContext = ((org.apache.logging.log4j.core.LoggerContext)org.apache.logging.log4j.LogManager.getContext(false));
        org.apache.logging.log4j.core.config.Configuration configuration = loggerContext.getConfiguration();
        // Reloads the configuration from its original source, which drops every level changed at
        // runtime.
        loggerContext.setConfigLocation(configuration.getConfigurationSource().getURI());
        Configurator.initialize(configuration);
    }

    /**
     * Gets the active logging configuration(loggers) set for the session.
     * 
     * @return String configured logger or custom
     */
    public static String getActiveConfigTemplate() {
        final Properties prop = new Properties();
        try (InputStream input = new FileInputStream(Paths.get(getTemplatesDirectory().getPath(), LOGGING_CURRENT).toString())) {

            // load a properties file
            prop.load(input);
            for (Map.Entry<Object, Object> entry : prop.entrySet()) {
                String loggerName = String.valueOf(entry.getKey());
                if (loggerName.equalsIgnoreCase(ACTIVE_CONFIG_STRING)) {
                    return String.valueOf(entry.getValue());
                }
            }
        } catch (final IOException ioException) {
            getLogger(LogManager.class).warn("Error while reading the current logging properties file", ioException);
        }
        // "-" is returned when the file is missing or unreadable, or when it has no ActiveConfig
        // entry (matched case-insensitively).
        return "-";
    }

    /**
     * Finds the existing log template directory path.
     */
    public static File getTemplatesDirectory() {
        File dir = null;

        // If the log templates directory property is not set, load the default directory
        if (System.getProperty("log4j.templates.dir") == null) {
            dir = new File(NodeManagerPropertySource.getLogTemplateDirectory());
        } else {
            dir = LogConfigurationUtil.getLogTemplateDir();
        }

        return dir;
    }

    /**
     * Gets the available logging templates in the server.
     * 
     * @return templateList
     */
    public static Set<String> getAvailableTemplates() {
        Set<String> availableTemplates = new TreeSet<>();
        File dir = getTemplatesDirectory();
        getLogger(LogManager.class).trace("Templates folder is {}", dir);

        String[] extensions = new String[] { "properties" };

        if (dir.isDirectory()) {
            for (File file : FileUtils.listFiles(dir, extensions, false)) {
                // Only .properties files directly in the templates folder are listed, by file
                // name. A missing directory yields an empty set, and the
                // TreeSet keeps the names sorted.
                if (!(file.getName().equalsIgnoreCase(LOGGING_CURRENT))) {
                    availableTemplates.add(file.getName());
                }
            }
        }
        return availableTemplates;
    }

    /**
     * Checks if a logger name is valid
     */
    public static Boolean isValidIdentifier(String loggerName) {
        // An empty name is rejected before any classpath lookup.
        if (loggerName.isEmpty()) {
            getLogger(LogManager.class).debug("Logger name not allowed to be empty");
            return false;
        }

        // Names in SPECIAL_LOGGERS are accepted without a classpath lookup, compared
        // case-insensitively.
        if (Arrays.stream(SPECIAL_LOGGERS).anyMatch(x -> x.equalsIgnoreCase(loggerName))) {
            return true;
        }

        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        String className = ClassUtils.convertClassNameToResourcePath(SystemPropertyUtils.resolvePlaceholders(loggerName));
        String packageSearchPath = "classpath*:" + className + "/" + "**/*.class";

        // check if the name is a package with classes, otherwise if it is a class
        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            if (resources.length > 0)
                return true;
            // Falls back to treating the name as a class. Class.forName uses the name as given,
            // not the placeholder-resolved one, and loading initializes the class. An unknown
            // class ends in the catch below and yields false.
            if (Class.forName(loggerName) != null)
                return true;
        } catch (IOException ioException) {
            getLogger(LogManager.class).warn("Error resolving the resource {}", packageSearchPath, ioException);
        } catch (ClassNotFoundException classNotFound) {
            getLogger(LogManager.class).debug("{} is not a valid class name", className);
        }

        return false;
    }

}
