package com.tortenex.server.actionlog;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

/**
 * Abstract class that is used as super-class for all user action logging. It contains utility
 * methods commonly used by ActionLoggers.
 */
public abstract class AbstractActionLogger
{
  ////////////////////////////////////
  // PRIVATE FIELDS (AND CONSTANTS) //////////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////

  private static Logger s_log = LogManager.getLogger(AbstractActionLogger.class.getName());

  ////////////////////////////////
  // PROTECTED METHODS (ABSTRACT)
  ////////////////////////////////

  // Implementations must not throw exceptions from this method.
  protected abstract void stop();

  // Default implementation writes the event to standard output; subclasses override this.
  protected void logAll(ActionLogEvent logEvent)
  {
    System.out.println(logEvent);
  }

  /**
   * Returns the remote address of the current HTTP request. Returns null outside a request context
   * or when the context has no servlet request.
   */
  protected String getIPNumber()
  {
    String res = null;

    RequestContext rq = RequestContext.getCurrent();

    if (rq != null)
    {
      HttpServletRequest httpServletRequest = rq.getHttpServletRequest();
      if (httpServletRequest != null)
      {
        res = httpServletRequest.getRemoteAddr();
      }
    }
    return res;
  }

  /**
   * Returns null without a request context or principal.
   */
  protected String getUserName()
  {
    String res = null;

    RequestContext rq = RequestContext.getCurrent();

    if (rq != null)
    {
      TortenexPrincipalImpl principal = rq.getPrincipal();
      if (principal != null)
      {
        res = principal.getCompositeName();
        String domainName = principal.getDomainName();
        // Only principals in the exact domain "TORTENEX" are logged by plain name; all others keep
        // the composite name, which carries the domain.
        if (!StringUtil.isEmpty(domainName) && "TORTENEX".equals(domainName))
        {
          res = principal.getName();
        }
      }
    }
    return res;
  }

  /**
   * Despite the name, this returns the local host's IP address. A lookup failure is logged as a
   * warning and yields null rather than an exception.
   */
  protected String getServerName()
  {
    String ip = null;
    InetAddress address;
    try
    {
      address = InetAddress.getLocalHost();
      ip = address.getHostAddress();
    }
    catch (UnknownHostException e)
    {
      s_log.warn("Unable to retrieve the IP for the current host", e);
    }

    return ip;
  }
}
