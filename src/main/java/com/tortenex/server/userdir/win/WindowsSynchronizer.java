package com.tortenex.server.userdir.win;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.userdir.DatabaseProvider;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.ldap.LdapDirectory;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.CronSchedule;
import com.tortenex.server.util.Pair;
import com.tortenex.server.util.PrimusScheduler;
import com.tortenex.server.util.Schedule;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for triggering the synchronization of the list of users and
 * groups for a Tortenex deployment that has been configured to authenticate using Windows.
 * <p>The resulting list of users and groups that match a Windows NT domain will be persisted
 * to the User Directory database.</p>
 */
public final class WindowsSynchronizer 
{
	private static final Logger s_log = LogManager.getLogger(WindowsSynchronizer.class.getName());
	private final WindowsProvider m_windowsProvider;
	private final DatabaseProvider m_databaseProvider;
	
	private final PrimusScheduler m_scheduler;

	/**
	 * Creates a new <code>WindowsSynchronizer</code> for synchronizing a set of Windows NT
	 * domains with a local database.
	 * 
	 * @param windowsProvider the <code>WindowsProvider</code> that follows Tortenex's 
	 * <code>DirectoryProvider</code> pattern for accessing the list of users and groups
	 * from external Windows NT domains
	 * @param databaseProvider the <code>DatabaseProvider</code> that follows Tortenex's 
	 * <code>DirectoryProvider</code> pattern for storing and retrieving the synchronized 
	 * list of users and groups from the local User Directory database.
	 * @param lifecycleManager provides services for managing the lifecycle of the related 
	 * asset that will be using the synchronizer.
	 */
	public WindowsSynchronizer(WindowsProvider windowsProvider, DatabaseProvider databaseProvider, ILifecycleManager lifecycleManager) {
		m_windowsProvider = windowsProvider;
		m_databaseProvider = databaseProvider;

		// A null or empty schedule list selects the fixed sleep time branch below; any entry at
		// all selects the cron branch.
		List<String> scheduleConfigs = m_windowsProvider.getSynchronizationSchedules();

		if(!CollectionUtil.isEmpty(scheduleConfigs)) {
			// The administrator has requested using a cron styled schedules to initiate the
			// synchronizations rather than the fixed sleep time. Or potentially has requested
			// that the synchronization be initiated at @restart.
			List<Pair<Runnable,Schedule>> schedules = new ArrayList<>();
			
			// Add the callback
			boolean synchronizeAtRestart = false;
			// Each cron entry gets its own callback and schedule. "@restart" and "@reboot" match
			// in any letter case and never reach CronSchedule. If the list holds only these
			// markers, the scheduler gets an empty schedule list and the fixed sleep time is not
			// used.
			for(String scheduleConfig : scheduleConfigs) {
				if("@restart".equalsIgnoreCase(scheduleConfig) || "@reboot".equalsIgnoreCase(scheduleConfig)){
					synchronizeAtRestart = true;
				} else {
					Runnable callback = new SynchronizerCallback();
					Schedule schedule = new CronSchedule(scheduleConfig);
					schedules.add(new Pair<Runnable,Schedule>(callback, schedule));
				}
			}

			m_scheduler = new PrimusScheduler(lifecycleManager, schedules);

			// Restart markers only take effect when this server reports itself as the Primus
			// server; on any other server they are ignored.
			if(synchronizeAtRestart && lifecycleManager.isPrimusServer()) {
				// The administrator has requested that the synchronization take place at
				// restart, and that request has been applied to the Primus server. Let's
				// kick off the synchronization sweep as one-shot thread.

				Runnable restartRunnable = () -> {
					// The previous thread-specific info is saved and restored in the finally
					// block, so the log tag is reset even if synchronize throws an Error.
					String tsi = LogManager.getThreadSpecificInfo();
					LogManager.setThreadSpecificInfo("*WindowsSynchronizer.RestartRunnable*");
					try {
						String msg = "Scheduling immediate synchronization for Windows NT domains "
								   + CollectionUtil.toString(m_windowsProvider.getDomainNames());
						
                        if(m_windowsProvider.isCollapsing()) {
                            msg += " (all domains will be collapsed into the internal TORTENEX domain)";
                        }
                        
                        s_log.info(msg);
                        synchronize(m_windowsProvider, m_databaseProvider);
                        s_log.info("...done synchronizing the User Directory with external Windows NT domains at restart");
					} 
					finally {
				        LogManager.setThreadSpecificInfo(tsi);
					}					
				};
				
				// Running on a separate thread lets the constructor return without waiting for the
				// sweep to finish.
				Thread thread = new Thread(restartRunnable, "WindowsSynchronizer.RestartRunnable");
				thread.start();
			}
		} 
		else {
			// The administrator has requested the traditional fixed sleep time for the 
			// synchronizations.

			List<Runnable> callbacks = new ArrayList<>();
			callbacks.add(new SynchronizerCallback());
			m_scheduler = new PrimusScheduler(lifecycleManager, windowsProvider.getSleepTime(), callbacks);
		}
	}

	/**
	 * Stops the scheduled synchronization (if one exists), and prepares the 
	 * <code>WindowsSynchronizer</code> for destruction.
	 */
	public void destroy() {
		if(m_scheduler != null) {
			try {
				// Failures while stopping are logged at debug level and not rethrown, so destroy
				// never passes on a RuntimeException from stop.
				m_scheduler.stop();
			} catch(RuntimeException e) {
				s_log.debug("Error stopping the PrimusScheduler");
			}
		}
	}

	/**
	 * Retrieves the list of users and groups from Windows by leveraging the given 
	 * <code>WindowsProvider</code> and persists them to the User Directory database
	 * via the given <code>DatabaseProvider</code>.
	 * @param windowsProvider Windows NT-based <code>DirectoryProvider</code> that will
	 * used to retrieve the list of users and groups for either a single Windows NT
	 * domain, or multiple Windows NT domains.
	 * @param databaseProvider Database util for managing the users and groups (A.K.A
	 * the User Directory principals) which may not exactly align with the principals
	 * defined in Windows. 
	 */
	public static void synchronize(WindowsProvider windowsProvider, DatabaseProvider databaseProvider) {
			
		// The directory is loaded before the database is updated, so a failed load leaves the
		// database untouched. Errors are logged here and not rethrown, so scheduler and restart
		// threads never see them.
		try {
			s_log.debug("Synchronizing the User Directory with the external Windows NT domain(s)");
			
			LdapDirectory ldapDirectory = windowsProvider.loadDirectory();
			databaseProvider.updateLdapDirectory(ldapDirectory);
	
			s_log.debug("Done synchronizing the User Directory with the external Windows NT domain(s)");
		} catch(DirectoryException | RuntimeException e) {
			s_log.error("Error synchronizing principals from Windows NT domain(s)", e);
		}
	}
	
	/**
	 * This internal class is a thin wrapper around a call to the public, static method
	 * {@link WindowsSynchronizer#synchronize(WindowsProvider, DatabaseProvider)} to allow
	 * the scheduled synchronization invocations to use customized thread-specific info
	 * that can be seen in the log files.
	 */
	private class SynchronizerCallback implements Runnable {

		/**
		 * Constructor for the internal Runnable that will make the call to the 
		 * {@link WindowsSynchronizer#synchronize(WindowsProvider, DatabaseProvider)}
		 * method.
		 */
		SynchronizerCallback() {}

		@Override
		public void run() {
			// Change the thread-specific info to make it more exceptionally clear in the
			// logs what is happening when the synchronization is running off in its own thread.
			String tsi = LogManager.getThreadSpecificInfo();
			LogManager.setThreadSpecificInfo("*WindowsSynchronizer.SynchronizerCallback*");
			
			try {
				// This inner class reads the outer instance's providers, so every callback
				// synchronizes against the same pair.
				synchronize(m_windowsProvider, m_databaseProvider);
			} finally {
		        LogManager.setThreadSpecificInfo(tsi);				
			}
		}
	}
}
