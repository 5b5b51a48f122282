/*
 * Writes the data access worker thread pool settings into the writable configuration. Each of the
 * six optional Integer arguments is handled the same way: if it was given, its value is echoed to
 * standard output and stored under its own dataaccess.worker-threadpool key; if it is null, it is
 * skipped and that key is left as it was. The keys are written in a fixed order: min, max,
 * keep-alive, max-running, cleaning, done-idle. The first ConfigurationException stops run and is
 * rethrown as a CommandException, so keys set before the failure stay set on configProps. The
 * returned flag tells the caller whether anything changed.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

/**
 * Tool to configure the thread pool behavior
 */

@Command(
        name = "dataaccess-threadpool",
        group = "dataaccess",
        properties = {"m_configFile", "m_bootstrapConfigFile",
                "m_minThreads", "m_maxThreads", "m_keepAliveTime", "m_maxRunningTime",
                "m_cleaningIntervall", "m_doneIdleTime"}, hidden =  true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DataAccessThreadPoolConfigCommand")
public class DataAccessThreadPoolConfigCommand extends AbstractConfiguratorCommand {
    // Declared as Integer rather than int so that null can mean "option not given". run relies on
    // that null to skip the key. The same applies to the other five option fields below.
    @CommandArgument(labels = {"-m", "--min-threads"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.min-threads", autoDocument = false)
    private Integer m_minThreads;

    @CommandArgument(labels = {"-M", "--max-threads"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.max-threads", autoDocument = false)
    private Integer m_maxThreads;

    @CommandArgument(labels = {"-a", "--keep-alive-time"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.keep-alive-time", autoDocument = false)
    private Integer m_keepAliveTime;

    @CommandArgument(labels = {"-r", "--max-running-time"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.max-running-time", autoDocument = false)
    private Integer m_maxRunningTime;

    @CommandArgument(labels = {"-C", "--cleaning-intervall"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.cleaning-intervall", autoDocument = false)
    private Integer m_cleaningIntervall;

    @CommandArgument(labels = {"-d", "--done-idle-time"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.done-idle-time", autoDocument = false)
    private Integer m_doneIdleTime;

    // Leaves every option null, so a run on an instance that was never filled in writes nothing
    // and returns false.
    public DataAccessThreadPoolConfigCommand() {
    }

    /**
     * Set up a command instance.
     *
     * @param minThreads minimum number of threads for the data thread pool
     * @param maxThreads maxiumum number of threads for the data thread pool
     * @param keepAliveTime time in seconds the thread pool will keep a thread alive when it has
     *     nothing to do
     * @param maxRunningTime the maximum time allowed for a thread to run
     * @param cleaningIntervall the interval at which the thread pool cleans up worker threads
     * @param doneIdleTime the time a worker thread may be done before it gets cleaned up
     */
    public DataAccessThreadPoolConfigCommand(int minThreads, int maxThreads, int keepAliveTime, 
            int maxRunningTime, int cleaningIntervall, int doneIdleTime) {
        // The int parameters are boxed, so none of the six fields can be null afterwards. A
        // command built this way therefore writes all six keys, including any zero values.
        m_minThreads = minThreads;
        m_maxThreads = maxThreads;
        m_keepAliveTime = keepAliveTime;
        m_maxRunningTime = maxRunningTime;
        m_cleaningIntervall = cleaningIntervall;
        m_doneIdleTime = doneIdleTime;
    }

    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
        // Stays false when all six options are null. In that case the caller is told that no
        // configuration change was made.
        boolean updated = false;

        // Check and set min-threads
        if (m_minThreads != null) {
            // The value is printed before the write is attempted, so the console shows what was
            // being set even when setProperty then fails.
            System.out.println("--min-threads = " + m_minThreads);
            try {
                // The boxed Integer is passed as is. Any range or type checking is left to
                // setProperty, whose ConfigurationException is caught just below.
                configProps.setProperty("dataaccess.worker-threadpool.min-threads", m_minThreads);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the minimum number of threads: " + e.getMessage(), e);
            }
        }

        // Check and set max-threads
        if (m_maxThreads != null) {
            System.out.println("--max-threads = " + m_maxThreads);
            try {
                configProps.setProperty("dataaccess.worker-threadpool.max-threads", m_maxThreads);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the maximum number of threads: " + e.getMessage(), e);
            }
        }

        // Check and set keep-alive-time
        if (m_keepAliveTime != null) {
            // This key and the three below it carry an -s suffix, and their echo adds "s". For
            // example, a keep-alive of 60 prints "--keep-alive-time = 60s" and stores 60 under
            // keep-alive-time-s.
            System.out.println("--keep-alive-time = " + m_keepAliveTime + "s");
            try {
                configProps.setProperty("dataaccess.worker-threadpool.keep-alive-time-s",
                        m_keepAliveTime);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the keep alive time for worker threads: "
                                + e.getMessage(),
                        e);
            }
        }

        // Check and set max-running-time
        if (m_maxRunningTime != null) {
            System.out.println("--max-running-time = " + m_maxRunningTime + "s");
            try {
                configProps.setProperty("dataaccess.worker-threadpool.max-running-time-s",
                        m_maxRunningTime);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the max running time for worker threads: "
                                + e.getMessage(),
                        e);
            }
        }

        // Check and set cleaning-intervall
        if (m_cleaningIntervall != null) {
            System.out.println("--cleaning-intervall = " + m_cleaningIntervall + "s");
            try {
                configProps.setProperty("dataaccess.worker-threadpool.cleaning-intervall-s",
                        m_cleaningIntervall);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the cleaning intervall for worker threads: "
                                + e.getMessage(),
                        e);
            }
        }

        // Check and set done-idle-time
        if (m_doneIdleTime != null) {
            System.out.println("--done-idle-time = " + m_doneIdleTime + "s");
            try {
                configProps.setProperty("dataaccess.worker-threadpool.done-idle-time-s",
                        m_doneIdleTime);
                updated = true;
            } catch (ConfigurationException e) {
                throw new CommandException(
                        "Error configuring the time a worker thread is alowed to be done before it gets cleand: "
                                + e.getMessage(),
                        e);
            }
        }
        // True as soon as at least one key was written. A false result means no option was
        // supplied.
        return updated;
    }
}
