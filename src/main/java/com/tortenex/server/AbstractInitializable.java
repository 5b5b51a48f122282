/*
 * Gives subclasses a guarded init/destroy lifecycle around their initImpl and destroyImpl hooks.
 * Calls must alternate: calling init twice, or destroy before init, throws IllegalStateException.
 * Logging only happens when LogManager is already initialized, so objects can be initialized
 * before logging is set up.
 */
package com.tortenex.server;

import com.tortenex.logging.LogManager;

import org.apache.logging.log4j.Logger;

/**
 * A base class for subclasses which require final initialization.
 *
 */
public abstract class AbstractInitializable {

  /**
   * Set only after initImpl returns normally and cleared only after destroyImpl does.
   */
  private boolean m_isInitialized = false;

  /**
   * Initializes this object. Invokes subclass initImpl()
   */
  public final void init() throws IllegalStateException, ServerInitializationException {
    if (m_isInitialized) {
      throw new IllegalStateException("Initializable is already initialized");
    }
    Logger logger = null;
    String thisName = null;    
    if(LogManager.isInitialized()) {
      thisName = getClass().getName();
      logger = LogManager.getLogger(thisName);
      logger.debug("Initializing " + thisName);
    }
    
    try {
      long before = System.currentTimeMillis();
      initImpl();
      long after = System.currentTimeMillis();
      // Set only after initImpl succeeds, so a failed init leaves the object uninitialized and
      // init can be called again.
      m_isInitialized = true;
      if(logger != null) {
        logger.debug("...done initializing " + thisName + " (in " + (after - before) + " ms)");
      }
    } catch (RuntimeException e) {
      // Only unchecked exceptions are wrapped; a ServerInitializationException thrown by initImpl
      // passes through unchanged.
      throw new ServerInitializationException(e);
    }
  }

  /**
   * Destroys this object. Invokes subclass destroyImpl()
   */
  public final void destroy() throws IllegalStateException {
    if (!m_isInitialized) {
      throw new IllegalStateException("Initializable is not initialized");
    }
    Logger logger = null;
    String thisName = null;    
    if(LogManager.isInitialized()) {
      thisName = getClass().getName();
      logger = LogManager.getLogger(thisName);
      logger.debug("Destroying " + thisName);
    }
    try {
      destroyImpl();
      // If destroyImpl throws, the object stays initialized, yet the finally block still logs the
      // done message.
      m_isInitialized = false;
    } finally {
      if(logger != null) {
        logger.debug("...done destroying " + thisName);
      }
    }
  }

  /**
   * Returns true if this object is initialized
   */
  public final boolean isInitialized() {
    return m_isInitialized;
  }

  /**
   * Initialization subclass hook
   */
  protected abstract void initImpl() throws ServerInitializationException;

  /**
   * Destroy subclass hook
   */
  protected void destroyImpl() {
  }
}
