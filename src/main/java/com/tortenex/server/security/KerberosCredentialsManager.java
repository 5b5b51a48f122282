/*
 * Logs the service principal in through a JAAS login context and gives callers of
 * getServiceSubject its Subject, which holds the Kerberos TGT. With security.kerberos.refresh-tgt
 * off, the constructor logs in once and a single-thread scheduler renews the TGT shortly before it
 * expires, each renewal scheduling the next. With it on, every getServiceSubject call logs in
 * afresh and no scheduler runs. m_lock keeps a renewal and a caller reading the Subject from
 * overlapping, and stop shuts the scheduler down.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

public class KerberosCredentialsManager {

	private static final Logger s_log = LogManager.getLogger(KerberosCredentialsManager.class);
	/**
	 * Share of the ticket's remaining lifetime to wait before renewing it: 95 means renewal once
	 * 95% of the time left has passed.
	 */
	private static final int TICKET_ALLOWED_TTL_PERCENT = 95;

	private final String m_kerberosLoginContextName;
	private final boolean m_kerberosRefreshTGT;
	/**
	 * Each acquireTGT replaces the whole context, and volatile lets callers see a login made on
	 * the scheduler thread.
	 */
	private volatile LoginContext m_kerberosLoginContext;
	private final Object m_lock = new Object();
	/**
	 * Set only when Kerberos is configured and the startup login succeeds; while false,
	 * getServiceSubject logs in on each call.
	 */
	private boolean m_initialized;
	private ScheduledExecutorService m_refreshTGTService = null;

	KerberosCredentialsManager(ConfigurationProperties config) throws ServerInitializationException {
		m_kerberosRefreshTGT = config.getBoolean("security.kerberos.refresh-tgt", false);
		m_kerberosLoginContextName = config.getString("security.kerberos.login-context");
		ConfiguredAuthMethod authMethod = config.getValue("security.auth-method",
				new ConfiguredAuthMethodXmlConverter());
		// Kerberos setup runs only when the auth method is Kerberos and a login context name is
		// set; otherwise no TGT is acquired here and getServiceSubject tries on demand.
		if (authMethod == ConfiguredAuthMethod.KERBEROS_AUTH && !StringUtil.isEmpty(m_kerberosLoginContextName)) {
			s_log.debug("Enabling Kerberos authentication");
			try {
				acquireTGT();
				if (!m_kerberosRefreshTGT) {
					m_refreshTGTService = Executors.newSingleThreadScheduledExecutor();
					startTicketRefresher();
				}
				m_initialized = true;
			} catch (LoginException e) {
				throw new ServerInitializationException("Failure acquiring a Kerberos TGT for the service principal", e);
			}
		}
	}

	private void acquireTGT() throws LoginException {
		// The field is assigned only after login succeeds, so a failed login leaves the previous
		// context in place.
		LoginContext loginContext = new LoginContext(m_kerberosLoginContextName);
		loginContext.login();
		m_kerberosLoginContext = loginContext;
	}

	private void startTicketRefresher() {
		Subject serviceSubject = m_kerberosLoginContext.getSubject();
		Set<KerberosTicket> tickets = serviceSubject.getPrivateCredentials(KerberosTicket.class);
		// With no KerberosTicket in the Subject nothing is scheduled, so this login is never
		// renewed automatically.
		if (!CollectionUtil.isEmpty(tickets)) {
			KerberosTicket ticket = tickets.iterator().next();
			long now = System.currentTimeMillis();
			Date ticketEndDate = ticket.getEndTime();
			long ticketEndTime = ticketEndDate.getTime();
			// Only the first ticket found is used. Example: a ticket ending 36,000,000 ms (10
			// hours) from now gives a delay of 34,200,000 ms, so renewal happens after 9.5 hours.
			long ticketRefreshTime = now + (long)((ticketEndTime - now) * (long)TICKET_ALLOWED_TTL_PERCENT / 100.0);
			s_log.debug("The obtained TGT expires at " + ticketEndDate);
			s_log.debug("Scheduling renewal of TGT to " + new Date(ticketRefreshTime));

			m_refreshTGTService.schedule(() -> {
				synchronized (m_lock) { // Make sure we don't get the Subject when the TGT is being refreshed or if there are several simultaneous threads starting
					try {
						acquireTGT();
						// Each successful renewal schedules the next one from the new ticket; a
						// failed login is only logged, and the chain of renewals stops there.
						startTicketRefresher();
					} catch (LoginException e) {
						s_log.error("Failure acquiring a Kerberos TGT for the service principal", e);
					}
				}
			}, ticketRefreshTime - now, TimeUnit.MILLISECONDS);
		}
	}

	public void stop() {
		if (m_refreshTGTService != null) {
			s_log.debug("Shutting down the Kerberos ticket refresher");
			// Cancels any pending renewal; the field is null when no scheduler was created.
			m_refreshTGTService.shutdownNow();
		}
	}

	public Subject getServiceSubject() {
		if (!m_initialized || m_kerberosRefreshTGT) {
			// If the context wasn't initialized at startup, or a fresh TGT is wanted on every
			// access, acquire a TGT now.
			try {
				acquireTGT();
			} catch (LoginException e) {
				s_log.error("Failure acquiring a Kerberos TGT for the service principal", e);
			}
		}

		synchronized (m_lock) {
			if (m_kerberosLoginContext == null) {
				throw new IllegalStateException("No Kerberos TGT has been acquired for the service principal");
			}
			// Starts the renewal scheduler if startup did not, for example after an on-demand
			// login.
			if (!m_kerberosRefreshTGT && m_refreshTGTService == null) {
				// Just to be on the safe side: If no ticket refresher has been started, then make
				// sure we have one running now.
				m_refreshTGTService = Executors.newSingleThreadScheduledExecutor();
				startTicketRefresher();
			}
			return m_kerberosLoginContext.getSubject();
		}
	}

}
