/*
 * Runs Spring's ContextLoaderListener startup and shutdown under a thread log tag of
 * *Initialization* or *Shutdown*, and afterwards restores the tag the calling thread had before.
 */
package com.tortenex.server.lifecycle;

import com.tortenex.logging.LogManager;

import javax.servlet.ServletContextEvent;

import org.apache.logging.log4j.Logger;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.WebApplicationContext;

/**
 * Wrapper around {@link ContextLoaderListener} which sets the thread specific log info during
 * initialization and destruction phases.
 */
public class TortenexServerInitializer extends ContextLoaderListener {
	private static final Logger s_log = LogManager.getLogger(TortenexServerInitializer.class
			.getName());

	/**
	 * With no context given, ContextLoaderListener creates its own from the servlet context's init
	 * parameters.
	 */
	public TortenexServerInitializer() {
	}

	/**
	 * Uses the supplied, not yet refreshed context; contextInitialized then refreshes it.
	 */
	public TortenexServerInitializer(final WebApplicationContext webApplicationContext) {
		super(webApplicationContext);
	}

	@Override
	public void contextInitialized(final ServletContextEvent event) {
		String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
		// The finally block puts the earlier tag back even when refreshing the context throws.
		try {
			LogManager.setThreadSpecificInfo("*Initialization*");
			s_log.debug("Initializing context");
			super.contextInitialized(event);
		} finally {
			LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
		}
	}

	@Override
	public void contextDestroyed(final ServletContextEvent event) {
		String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
		try {
			LogManager.setThreadSpecificInfo("*Shutdown*");
			super.contextDestroyed(event);
		} finally {
			LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
		}
	}
}
