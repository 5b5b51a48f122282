/*
 * Static helpers that read the current request context to give the client address and user name
 * for an action log entry, plus the local host's address. Each lookup returns null instead of
 * throwing when the context, request or principal is missing. No state is kept, and the private
 * constructor prevents instances.
 */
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
 * Utility class for ActionLogging. It contains common methods for retrieving and looking up
 * information from the request context.
 * 
 */
public final class ActionLogUtil
{
  ////////////////////////////////////
  // PRIVATE FIELDS (AND CONSTANTS) //////////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////////////////////

  private static Logger s_log = LogManager.getLogger(ActionLogUtil.class.getName());

  ///////////////
  // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////

  private ActionLogUtil()
  {
  }

  //////////////
  // PUBLIC API //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////

  public static String getIPNumber()
  {
    String res = null;

    RequestContext rq = RequestContext.getCurrent();

    // getCurrent may return null; that case and a missing servlet request both give a null result.
    if (rq != null)
    {
      HttpServletRequest httpServletRequest = rq.getHttpServletRequest();
      if (httpServletRequest != null)
      {
        // getRemoteAddr gives the IP of the client or of the last proxy that sent the request, not
        // a host name.
        res = httpServletRequest.getRemoteAddr();
      }
    }
    return res;
  }

  public static String getUserName()
  {
    String res = null;

    RequestContext rq = RequestContext.getCurrent();

    if (rq != null)
    {
      TortenexPrincipalImpl principal = rq.getPrincipal();
      if (principal != null)
      {
        // The composite name is the default result; only the domain check below replaces it.
        res = principal.getCompositeName();
        String domainName = principal.getDomainName();
        // A principal in the exact domain "TORTENEX" is reported by plain name; any other domain
        // keeps the composite name.
        if (!StringUtil.isEmpty(domainName) && "TORTENEX".equals(domainName))
        {
          res = principal.getName();
        }
      }
    }
    return res;
  }

  public static String getServerName()
  {
    String ip = null;
    InetAddress address;
    try
    {
      // Despite the method name, the result is the local host's IP in text form, not a host name.
      // It is null if the lookup fails, after a warning is logged.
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
