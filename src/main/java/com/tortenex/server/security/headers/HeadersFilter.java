/*
 * Builds an ordered list of header directives when the filter is constructed and applies them to
 * frontend responses. The list holds the built-in security and caching headers from configuration,
 * followed by custom XML directives. doFilter wraps the response only for requests on the frontend
 * connector. The wrapper runs every directive once, in list order, just before the first call that
 * sets a status, sends an error or redirect, flushes, or opens the body stream or writer. This
 * lets the headers be added before the response commits. The directive list is filled only in the
 * constructor; afterwards the wrappers only read it.
 */
package com.tortenex.server.security.headers;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.KeyValueMapXmlConverter;
import com.tortenex.server.security.AbstractFilter;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.ServerConnector;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Filter to handle HTTP headers on frontend responses.
 */
public class HeadersFilter extends AbstractFilter
{
	private static final Logger s_log = LogManager.getLogger(HeadersFilter.class.getName());
	
	// List of HTTP headers supported by this filter
	private static final String HSTS_HEADER_NAME = "Strict-Transport-Security";
	/**
	 * Default HSTS max-age in seconds; zero passes the non-negative check in the constructor.
	 */
	private static final int HSTS_DEFAULT_MAX_AGE = 0;
	
	private static final String FRAME_OPTIONS_HEADER_NAME = "X-Frame-Options";
	private static final String FRAME_OPTIONS_DEFAULT = "SAMEORIGIN";
	
	private static final String XSS_PROTECTION_HEADER_NAME = "X-XSS-Protection";
	private static final String XSS_PROTECTION_DEFAULT = "1; mode=block";
	
	private static final String P3P_HEADER_NAME = "P3P";
	private static final String P3P_DEFAULT = "CP=\"This is not a P3P policy.\"";
	
	private static final String CACHE_CONTROL_HEADER_NAME = "Cache-Control";
	private static final String CACHE_CONTROL_DEFAULT = "no-cache, no-store, must-revalidate";
	/**
	 * Long-lived cache value for static resources requested with the current short build id as
	 * query string; 31536000 seconds is 365 days.
	 */
	private static final String CACHE_CONTROL_STATIC_VERSION_SPECIFIC_DEFAULT = "max-age=31536000";

	private static final String X_CONTENT_TYPE_OPTIONS_HEADER_NAME = "X-Content-Type-Options";
	private static final String X_CONTENT_TYPE_OPTIONS_DEFAULT = "nosniff";

	/**
	 * Filled only by the constructor; processHeaderDirectives applies the entries in insertion
	 * order, so the sequence of blocks below decides which directive acts first.
	 */
	private final List<HeaderDirective> m_directives = new ArrayList<HeaderDirective>();	
	
	public HeadersFilter(ConfigurationProperties config)
		throws ServerInitializationException
	{
		// One value factory, built from the security.headers.properties key/value map, is shared
		// by every directive, built-in and custom.
		HeaderValueFactory hvf = new HeaderValueFactory(
				config.getValue("security.headers.properties", new KeyValueMapXmlConverter("property", "properties")));
		
		{
			boolean hstsEnabled = config.getBoolean("security.hsts.enabled", Boolean.FALSE);
			if(hstsEnabled)
			{
				s_log.debug("HTTP Strict Transport Security (HSTS) is enabled");
				int maxAge = config.getInteger("security.hsts.max-age-seconds", HSTS_DEFAULT_MAX_AGE);
				// A negative max-age fails startup rather than being clamped; zero is allowed and
				// is also the default.
				if(maxAge < 0)
				{
					throw new ServerInitializationException("The max-age-seconds configuration parameter must be >= 0");
				}
				String directive = String.format("max-age=%s", maxAge);
				
				boolean includeSubDomains = config.getBoolean("security.hsts.include-sub-domains", Boolean.FALSE);
				if(includeSubDomains)
				{
					// Example: max-age 31536000 with sub-domains enabled yields "max-age=31536000
					// ; includeSubDomains".
					directive = String.format("%s ; includeSubDomains", directive);
				}
				s_log.debug("HSTS directives: " + directive);
				
				List<HeaderCondition> conditions = new ArrayList<HeaderCondition>();
				// Unlike the X-Frame-Options, X-XSS-Protection, X-Content-Type-Options and P3P
				// entries, which pass null conditions, HSTS is added only under a SecureCondition.
				conditions.add(new HeaderCondition.SecureCondition());
				m_directives.add(new HeaderDirective.SetHeaderDirective(HSTS_HEADER_NAME, directive, hvf, conditions));
			}
		}
		
		{
			boolean cookieEnabled = config.getBoolean("security.x-frame-options.enabled", Boolean.FALSE);
			if(cookieEnabled)
			{
				String directive = config.getString("security.x-frame-options.directive", FRAME_OPTIONS_DEFAULT);
				s_log.debug("X-Frame-Options HTTP header is enabled with the directive: " + directive);
				m_directives.add(new HeaderDirective.SetHeaderDirective(FRAME_OPTIONS_HEADER_NAME, directive, hvf, null));
			}
		}
		
		{
			// X-XSS-Protection and X-Content-Type-Options default to enabled, while HSTS,
			// X-Frame-Options and P3P have to be switched on.
			boolean cookieEnabled = config.getBoolean("security.x-xss-protection.enabled", Boolean.TRUE);
			if(cookieEnabled)
			{
				String directive = config.getString("security.x-xss-protection.directive", XSS_PROTECTION_DEFAULT);
				s_log.debug("X-XSS-Protection HTTP header is enabled with the directive: " + directive);
				m_directives.add(new HeaderDirective.SetHeaderDirective(XSS_PROTECTION_HEADER_NAME, directive, hvf, null));
			}
		}

		{
			boolean cookieEnabled = config.getBoolean("security.x-content-type-options.enabled", Boolean.TRUE);
			if(cookieEnabled)
			{
				String directive = config.getString("security.x-content-type-options.directive", X_CONTENT_TYPE_OPTIONS_DEFAULT);
				s_log.debug("X-Content-Type-Options HTTP header is enabled with the directive: " + directive);
				m_directives.add(new HeaderDirective.SetHeaderDirective(X_CONTENT_TYPE_OPTIONS_HEADER_NAME, directive, hvf, null));
			}
		}
		
		{
			boolean cookieEnabled = config.getBoolean("security.p3p.enabled", Boolean.FALSE);
			if(cookieEnabled)
			{
				String directive = config.getString("security.p3p.directive", P3P_DEFAULT);
				s_log.debug("P3P HTTP header is enabled with the directive: " + directive);
				m_directives.add(new HeaderDirective.SetHeaderDirective(P3P_HEADER_NAME, directive, hvf, null));
			}
		}
		
		{
			// URLs ending in .html get the three no-cache headers with no config switch; these
			// entries come before the SetIfEmpty entries below and therefore run first.
			List<HeaderCondition> conditions = new ArrayList<HeaderCondition>();
			conditions.add(new HeaderCondition.UrlEndsWithCondition(".html"));
			
			m_directives.add(new HeaderDirective.SetHeaderDirective(CACHE_CONTROL_HEADER_NAME, CACHE_CONTROL_DEFAULT, hvf, conditions));
			m_directives.add(new HeaderDirective.SetHeaderDirective("Pragma", "no-cache", hvf, conditions));
	        m_directives.add(new HeaderDirective.SetHeaderDirective("Expires", "0", hvf, conditions));
		}
		
		{
			// With the global switch on, the three cache headers are added as SetIfEmpty
			// directives with no condition. The version-specific rule in the else branch is then
			// skipped entirely.
			boolean cookieEnabled = config.getBoolean("security.cache-control.enabled", Boolean.FALSE);
			if(cookieEnabled)
			{
				String directive = config.getString("security.cache-control.directive", CACHE_CONTROL_DEFAULT);
				s_log.debug("Cache-Control HTTP header is enabled with the directive: " + directive);
				m_directives.add(new HeaderDirective.SetIfEmptyHeaderDirective(CACHE_CONTROL_HEADER_NAME, directive, hvf, null));
				m_directives.add(new HeaderDirective.SetIfEmptyHeaderDirective("Pragma", "no-cache", hvf, null));
		        m_directives.add(new HeaderDirective.SetIfEmptyHeaderDirective("Expires", "0", hvf, null));
			}
			else
			{
				boolean numericPartEnabled = config.getBoolean("security.cache-control.version-specific-static-resources.enabled", Boolean.TRUE);
				if(numericPartEnabled)
				{
					List<HeaderCondition> versionSpecificConditions = new ArrayList<HeaderCondition>();
					// Matches only requests whose query string equals the short build id, so only
					// those resource URLs get the long max-age.
					versionSpecificConditions.add(new HeaderCondition.QueryStringEqualsCondition(ServerVersion.getShortBuildId()));
					
					String directive = config.getString("security.cache-control.version-specific-static-resources.directive", CACHE_CONTROL_STATIC_VERSION_SPECIFIC_DEFAULT);
					s_log.debug("Cache-Control HTTP header for version specific static resources is enabled with the directive: " + directive);
					m_directives.add(new HeaderDirective.SetIfEmptyHeaderDirective(CACHE_CONTROL_HEADER_NAME, directive, hvf, versionSpecificConditions));
				}
			}
		}
		
		{
			// Custom directives from configuration are appended last, after all built-in ones.
			List<Element> directiveElements = config.getElements("security.headers.directives.directive");
	        for(Element directiveElement : directiveElements)
	        {
	        	try
	        	{
	        		// Boolean.parseBoolean is true only for "true" in any case; a missing enabled
	        		// element gives null and therefore false, so that entry is skipped.
	        		boolean enabled = Boolean.parseBoolean(directiveElement.getChildTextTrim("enabled"));
	        		if(enabled)
	        		{
	        			this.m_directives.add(HeaderDirective.parseHeaderDirective(directiveElement, hvf));
	        		}
	        		else
	        		{
	        			s_log.debug("Ignoring disabled HeaderDirective");
	        		}
	        	}
	        	catch(InvalidHeaderDirectiveException e)
	        	{
	        		// Log & ignore invalid entries 
	        		s_log.warn("Invalid header directive found (will be ignored)", e);
	        	}
	        }
		}
	}

	@Override
	protected void doFilter(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		// Only frontend-connector responses get the wrapper; responses on other connectors go
		// through unchanged and receive no directives.
		boolean frontendRequest = RequestContext.getCurrent().getServerConnector() == ServerConnector.FRONTEND;	
		chain.doFilter(request, frontendRequest ? new ResponseWrapper(request, response) : response);
	}
	
	private class ResponseWrapper extends HttpServletResponseWrapper
	{
		private final HttpServletRequest m_request; 
		
		/**
		 * Status the directives see until they have run; it starts at 200, so a response whose
		 * body is opened without any setStatus call reports 200.
		 */
		private int m_status = 200;
		/**
		 * Set only after every directive ran on an uncommitted response; a committed response or a
		 * runtime failure leaves it false, so a later trigger tries again.
		 */
		private boolean m_headerDirectivesProcessed = false;
		
		ResponseWrapper(HttpServletRequest request, HttpServletResponse response)
		{
			super(response);
			
			this.m_request = request;
		}
		
		public void sendError(int sc, String msg)
			throws IOException
		{
			// The status is recorded and the directives run before delegating, because sendError
			// commits the response and headers can no longer be added afterwards.
			this.m_status = sc;
			
			this.processHeaderDirectives();
			
			super.sendError(sc, msg);
		}
		
		public void sendError(int sc)
			throws IOException
		{
			this.m_status = sc;
			
			this.processHeaderDirectives();
			
			super.sendError(sc);
		}
		
		public void sendRedirect(String location)
			throws IOException
		{
			// A redirect is recorded as 302 for the directives to see.
			this.m_status = HttpServletResponse.SC_FOUND;
			
			this.processHeaderDirectives();
			
			super.sendRedirect(location);
		}
		
		public void setStatus(int sc)
		{
			// Example: setStatus(404) stores 404, then the directives run and any getStatus call
			// they make returns 404, and only after that does the wrapped response receive 404.
			this.m_status = sc;
			
			this.processHeaderDirectives();
			
			super.setStatus(sc);
		}
		
		public void setStatus(int sc, String sm)
		{
			this.m_status = sc;
			
			this.processHeaderDirectives();
			
			super.setStatus(sc, sm);
		}
		
		public void flushBuffer()
			throws IOException 
		{
			// Flushing commits the response, so the directives must run first.
			this.processHeaderDirectives();
			
			super.flushBuffer();
		}
		
		public ServletOutputStream getOutputStream()
				throws IOException
		{
			// Opening the stream or writer is the last point before body bytes may commit the
			// response, so the directives run here even when no status was ever set.
			this.processHeaderDirectives();
			
			return super.getOutputStream();
		}
		
		public PrintWriter getWriter()
				throws IOException
		{
			this.processHeaderDirectives();
			
			return super.getWriter();
		}
		
		public int getStatus()
		{
			// Before the directives run, the recorded m_status is returned so they see the status
			// being set, which the wrapped response has not received yet; afterwards the wrapped
			// response is authoritative.
			return this.m_headerDirectivesProcessed ? super.getStatus() : this.m_status;
		}
		
		private void processHeaderDirectives()
		{
			try
			{
				// After one successful pass, repeated triggers such as getWriter followed by
				// flushBuffer return here at once.
				if(this.m_headerDirectivesProcessed)
				{
					return;
				}
				
				// Skip further processing if the response has already been committed 
				if(!super.isCommitted())
				{
					s_log.trace("Invoking header directives");

					for(HeaderDirective directive : m_directives)
					{
						// Each directive receives the wrapper itself, so any getStatus call inside
						// a directive resolves through this class.
						directive.performAction(this.m_request, this);
					}
					this.m_headerDirectivesProcessed = true;
				}
				else
				{
					// Headers cannot be added once the response is committed; the flag stays
					// false, so every later trigger logs this again.
					s_log.error("Unable to process header directives, the response has already been committed");
				}
			}
			catch(RuntimeException e)
			{
				// Runtime failures are logged rather than rethrown, so a failing directive does
				// not stop the response. Because the flag stays false, directives that already ran
				// may run again on the next trigger.
				s_log.error("Failed to process header directives", e);
			}
		}
	}
}
