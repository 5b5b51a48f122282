/*
 * Keeps the user directory in step with each configured LDAP directory. The constructor asks the
 * provider for its context factories and sorts each configuration onto one of three paths. Entries
 * of '@restart' or '@reboot' run once, on a new thread, when this server is the Primus. Cron
 * expressions feed a cron PrimusScheduler, and configurations with an empty schedule list feed a
 * fixed-delay PrimusScheduler. Every path ends in the static synchronize method, which loads the
 * LDAP directory and writes it through the database provider, and destroy stops whichever
 * schedulers were created.
 */
package com.tortenex.server.userdir.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapContextFactory;
import com.tortenex.server.userdir.DatabaseProvider;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.CronSchedule;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.PrimusScheduler;
import com.tortenex.server.util.Schedule;
import com.tortenex.server.util.TimerIterator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * LDAP synchronizer.
 */
public final class LdapSynchronizer {
    /**
     * Fixed delay used when the provider reports a negative sleep time, which means no delay was
     * configured.
     */
    public static final int DEFAULT_SLEEP_TIME_MINUTES = 60;
    
    private static final Logger s_log = LogManager.getLogger(LdapSynchronizer.class.getName());
    
    private final LdapProvider m_ldapProvider;
    private final DatabaseProvider m_databaseProvider;
    private final ILifecycleManager m_lifecycleManager;
    /**
     * Stays null when no configuration yields a valid cron entry, which is why destroy checks it
     * before stopping.
     */
    private PrimusScheduler m_cronScheduler;
    /**
     * Stays null when every configuration has a non-empty schedule list.
     */
    private PrimusScheduler m_fixedDelayScheduler;
    
    
    public LdapSynchronizer(LdapProvider ldapProvider, DatabaseProvider databaseProvider,
            ILifecycleManager lifecycleManager) {
        m_ldapProvider = ldapProvider;
        m_databaseProvider = databaseProvider;
        m_lifecycleManager = lifecycleManager;
        
        // Build a cron scheduler, if one or more LDAP configurations are configured to use a cron
        // expression to schedule LDAP synchronization.
        List<Pair<Runnable, Schedule>> schedules = getSynchronizationSchedulesAndCallbacks(ldapProvider);
        
        // Synchronize all LDAP configurations that are configured to synchronize at the restart of
        // the Primus.
        HashSet<SynchronizerCallback> synchronizeAtRestart = new HashSet<SynchronizerCallback>();
        
        // An explicit iterator lets restart entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Pair<Runnable, Schedule>> iterator = schedules.iterator();
        while (iterator.hasNext()) {
            Pair<Runnable, Schedule> pair = iterator.next();
            
            Schedule schedule = pair.getSecond();
            // The cast below holds because every Runnable in this list is a SynchronizerCallback.
            // A configuration listing both '@restart' and '@reboot' adds the same callback object
            // twice, and the HashSet keeps it once, so that configuration synchronizes only once
            // at restart.
            if (schedule instanceof RestartSchedule) {
                // Collect the schedule into a set of callbacks to be synchronized only at restart and
                // remove it from the list of schedules.
                synchronizeAtRestart.add((SynchronizerCallback) pair.getFirst());
                // After the loop the list holds only cron entries, so the PrimusScheduler never
                // receives a RestartSchedule, whose iterators are null.
                iterator.remove();
            }
        }
        
        // If every entry was a restart entry, or no configuration has a schedule list, the list is
        // empty and no cron scheduler is created.
        if (!CollectionUtil.isEmpty(schedules)) {
            s_log.debug("Creating the cron scheduler");
            m_cronScheduler = new PrimusScheduler(lifecycleManager, schedules);
        }
        
        // Build a scheduler that runs the callbacks for all LDAP configurations with a
        // fixed delay (or use the default delay). The scheduler shall only run on the Primus.
        List<Runnable> callbacks = getCallbacksForFixedDelaySynchronization(ldapProvider);
        if (!CollectionUtil.isEmpty(callbacks)) {
            // Example: a sleep time of -1 becomes 60 minutes, while zero and positive values pass
            // through unchanged.
            int sleepTimeMinutes = ldapProvider.getSleepTime();
            if (sleepTimeMinutes < 0) {
                sleepTimeMinutes = DEFAULT_SLEEP_TIME_MINUTES;
            }
            
            s_log.debug("Creating the the fixed delay scheduler");
            m_fixedDelayScheduler = new PrimusScheduler(lifecycleManager, sleepTimeMinutes,
                    callbacks);
        }
        
        // Synchronize all LDAP configurations that are configured to synchronize at the restart
        // of the Primus in a new thread, to avoid preventing the bootstrapping of the Primus.
        if (!CollectionUtil.isEmpty(synchronizeAtRestart) && lifecycleManager.isPrimusServer()) {
            // Restart entries are dropped on servers that are not the Primus. The work runs on its
            // own thread so that the constructor returns without waiting for LDAP or the database.
            s_log.debug("Synchronizing all LDAP configurations with the '@restart' schedule");
            
            Runnable restartRunnable = () -> {
                String tsi = LogManager.getThreadSpecificInfo();
                LogManager.setThreadSpecificInfo("*LdapSynchronizer.RestartRunnable*");
                try {
                    // Configurations run one after another. synchronize logs and swallows its own
                    // DirectoryException and RuntimeException, so a failing configuration does not
                    // stop the rest.
                    for (SynchronizerCallback restartCallback : synchronizeAtRestart) {
                        LdapContextFactory contextFactory = restartCallback.getLdapContextFactory();
                        LdapConfig ldapConfig = contextFactory.getLdapConfig();
                        s_log.info("Scheduling immediate synchronization for LDAP configuration " +
                                ldapConfig.getId());
                        synchronize(m_ldapProvider, m_databaseProvider, m_lifecycleManager, contextFactory);
                    }
                    
                    s_log.info("...done synchronizing the User Directory with external LDAP directories at restart");
                } finally {
                    // Restores the thread's previous log label even when synchronize throws an
                    // Error.
                    LogManager.setThreadSpecificInfo(tsi);
                }
            };
            Thread thread = new Thread(restartRunnable,
                    "LdapSynchronizer.RestartRunnable");
            thread.start();
        }
    }
    
    
    /**
     * Destroy the LDAP synchronizer.
     * <p>
     * This method will be called when the LDAP synchronizer has been removed from service.
     */
    public void destroy() {
        // Each scheduler is stopped in its own try block, so a RuntimeException from the first
        // does not skip the second.
        if (m_cronScheduler != null) {
            try {
                m_cronScheduler.stop();
            } catch (RuntimeException e) {
                // Ignore this exception
                s_log.debug("Error stopping the PrimusScheduler");
            }
        }
        
        if (m_fixedDelayScheduler != null) {
            try {
                m_fixedDelayScheduler.stop();
            } catch (RuntimeException e) {
                // Ignore this exception
                s_log.debug("Error stopping the PrimusScheduler");
            }
        }
    }
    
    
    /**
     * Builds one (callback, schedule) pair per usable entry in each configuration's schedule list.
     * The restart and cron pairs of one configuration share the same callback object, and the
     * constructor relies on this when it collects restart callbacks into a set.
     */
    private List<Pair<Runnable, Schedule>> getSynchronizationSchedulesAndCallbacks(
            LdapProvider ldapProvider) {
        List<Pair<Runnable, Schedule>> schedules = new ArrayList<Pair<Runnable, Schedule>>();
        
        List<LdapContextFactory> contextFactories = ldapProvider.getContextFactories();
        for (LdapContextFactory contextFactory : contextFactories) {
            Runnable callback = new SynchronizerCallback(contextFactory);
            
            LdapConfig ldapConfig = contextFactory.getLdapConfig();
            List<String> synchronizationSchedules = ldapConfig.getSynchronizationSchedule();
            
            if (!CollectionUtil.isEmpty(synchronizationSchedules)) {
                for (String synchronizationConfig : synchronizationSchedules) {
                    // Each list element may hold several entries separated by '|'. Example:
                    // '@restart|@reboot' yields two restart pairs. 'a||b' yields an empty middle
                    // piece that is skipped, and split drops trailing empty pieces.
                    String[] atTimes = synchronizationConfig.split("\\|");
                    for (String atTime : atTimes) {
                        // Ignore empty strings.
                        if (atTime.length() <= 0) {
                            continue;
                        }
                        
                        // Handle the special "@restart" case.
                        if ("@restart".equalsIgnoreCase(atTime.trim()) ||
                                "@reboot".equalsIgnoreCase(atTime.trim())) {
                            // @reboot is the same as @restart.
                            Schedule restartSchedule = new RestartSchedule();
                            schedules.add(new Pair<Runnable, Schedule>(callback, restartSchedule));
                            continue;
                        }
                        
                        // The empty check compares the piece untrimmed, while the restart keywords
                        // and cron text are trimmed. So " @restart" is treated as a restart entry.
                        // Only IllegalArgumentException is caught; any other exception leaves the
                        // constructor.
                        try {
                            s_log.debug("Scheduling LDAP synchronization with cron expression " +
                                    atTime + " for LDAP configuration " +
                                    contextFactory.getLdapConfig().getId());
                            
                            Schedule cronSchedule = new CronSchedule(atTime.trim());
                            schedules.add(new Pair<Runnable, Schedule>(callback, cronSchedule));
                        } catch (IllegalArgumentException e) {
                            // An invalid expression drops only that one piece; the other pieces
                            // and configurations are still processed.
                            s_log.warn("Invalid cron expression: " + atTime + " for LDAP configuration " +
                                    contextFactory.getLdapConfig().getId() + " (ignored)");
                        }
                    }
                }
            }
        }
        
        return schedules;
    }
    
    /**
     * Selects the complement of the cron path: only configurations whose schedule list is empty by
     * CollectionUtil.isEmpty get a fixed-delay callback, so each configuration lands in exactly
     * one of the two groups. These callbacks are new objects, not the ones built for the cron
     * pairs.
     */
    private List<Runnable> getCallbacksForFixedDelaySynchronization(LdapProvider ldapProvider) {
        List<Runnable> callbacks = new ArrayList<Runnable>();
        
        List<LdapContextFactory> contextFactories = ldapProvider.getContextFactories();
        for (LdapContextFactory contextFactory : contextFactories) {
            LdapConfig ldapConfig = contextFactory.getLdapConfig();
            if (CollectionUtil.isEmpty(ldapConfig.getSynchronizationSchedule())) {
                // This LDAP configuration is scheduled using a fixed delay.
                SynchronizerCallback callback = new SynchronizerCallback(contextFactory);
                callbacks.add(callback);
            }
        }
        
        return callbacks;
    }
    
    
    /**
     * Runs one synchronization pass for one configuration. Because it is static and takes every
     * collaborator as an argument, it can be called outside a scheduler, and a null
     * lifecycleManager skips the group refresh. DirectoryException and RuntimeException are logged
     * at ERROR and swallowed, so callers never see them, while Errors still propagate.
     */
    public static void synchronize(LdapProvider ldapProvider, DatabaseProvider databaseProvider,
            ILifecycleManager lifecycleManager, LdapContextFactory contextFactory) {
        LdapConfig ldapConfig = contextFactory.getLdapConfig();
        
        try {
            s_log.debug("Synchronizing the User Directory with the external LDAP directory for LDAP configuration " +
                    ldapConfig.getId());
            
            if (ldapConfig.isGroupSynchronizationEnabled()) {
                if (lifecycleManager != null) {
                    // Get all externally-managed groups...
                    ldapConfig.updateGroupsToSynchronize(lifecycleManager);
                }
            }
            
            LdapDirectory ldapDirectory = ldapProvider.loadDirectory(contextFactory);
            // The database is written only after the whole directory has loaded, so if loading
            // throws, the database is left untouched for this pass.
            databaseProvider.updateLdapDirectory(ldapDirectory);
            
            s_log.debug("Done synchronizing the User Directory with the external LDAP directory for LDAP configuration " +
                    ldapConfig.getId());
        } catch (DirectoryException | RuntimeException e) {
            // Catch RuntimeException here to log ERROR events.
            s_log.error("Error synchronizing principals in LDAP configuration " + ldapConfig.getId(), e);
        }
    }
    
    
    /**
     * Non-static so that run can pass the enclosing synchronizer's providers and lifecycle manager
     * to synchronize; each instance is bound to one context factory.
     */
    private class SynchronizerCallback implements Runnable {
        private final LdapContextFactory m_contextFactory;
        
        SynchronizerCallback(LdapContextFactory contextFactory) {
            m_contextFactory = contextFactory;
        }
        
        
        public LdapContextFactory getLdapContextFactory() {
            return m_contextFactory;
        }
        
        
        @Override
        public void run() {
            String tsi = LogManager.getThreadSpecificInfo();
            // The label is swapped in for the duration of the run and the previous one is restored
            // in finally, so it does not stay on the scheduler's thread afterwards.
            LogManager.setThreadSpecificInfo("*LdapSynchronizer.SynchronizerCallback*");
            try {
                synchronize(m_ldapProvider, m_databaseProvider, m_lifecycleManager, m_contextFactory);
            } finally {
                LogManager.setThreadSpecificInfo(tsi);
            }
        }
    }
    
    
    /*
     * Schedule for synchronizing only at Primus restart.
     */
    private static class RestartSchedule implements Schedule {
        /**
         * Marker that only tags restart entries. The constructor removes such pairs before any
         * scheduler sees them, so the null iterators are never requested here.
         */
        RestartSchedule() {
        }
        
        
        @Override
        public TimerIterator createIterator() {
            return null;
        }
        
        @Override
        public TimerIterator createIterator(Calendar startDate) {
            return null;
        }
        
        @Override
        public TimerIterator createIterator(Date startDate) {
            return null;
        }
    }
}
