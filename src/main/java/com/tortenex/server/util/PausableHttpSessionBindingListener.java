package com.tortenex.server.util;

import javax.servlet.http.HttpSessionBindingListener;

/**
 * This interface allows pausing the reaction to an HttpSessionBindingEvent.
 * The intended use case is to avoid, when the very first Primus switchover
 * has occurred, that user's session become invalidated when the call to
 * HttpSession.setAttribute("SESSION_SERVER_NODE", sessionGuid) is performed
 * on all shared sessions, even on those of anonumous users.
 * The user of a HttpSessionBindingListener that supports this interface
 * would usually first unregister the listener, and then track whether the
 * reaction to an HttpSessionBindingEvent has been paused (by checking the
 * isSessionBindingListenerPaused method). If a reaction was attempted while
 * it was paused, then set isSessionBindingListenerPaused will be false again,
 * and the listener would then call unbind and then register again when it is
 * not paused.
 * 
 */
public interface PausableHttpSessionBindingListener
extends HttpSessionBindingListener {
    
    /**
    * Enables or disables the reaction to an HttpSessionBindingEvent.
    * The default reaction is to be enabled.
    * 
    * isSessionBindingListenerPaused will be <code>false</code> again
    * once an HttpSessionBindingEvent has been avoided.
    *
    * @param pause  Pass <code>true</code> to disable the reaction, and
    *               <code>false</code> to enable the reaction.
    */
   public void setSessionBindingListenerPaused(boolean pause);
    
   /**
    * Returns whether a reaction to an HttpSessionBindingEvent has been avoided
    * since this was last reset by calling setSessionBindingListenerPaused.
    * Note that a reaction will always be avoided while the reaction is disabled.
    *
    * @return Whether a reaction to an HttpSessionBindingEvent has been avoided.
    */
   public boolean isSessionBindingListenerPaused();
	
}
