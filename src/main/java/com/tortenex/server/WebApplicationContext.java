package com.tortenex.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Not an actual servlet context
 * 
 * Helper class for accessing properties of the web application
 * 
 */
public final class WebApplicationContext extends ApplicationContext implements ServletContextAware {
  private ServletContext m_servletContext;

  public WebApplicationContext() {
    super();
  }

  public void setServletContext(final ServletContext servletContext) {
    m_servletContext = servletContext;
  }

  /**
   * Initializes the ApplicationContext.
   * 
   * Note: if the <code>initialize(ServletContext)</code> method is used to initialize this class, the
   * <code>initialize</code> method need <em>not</em> be called.
   * 
   * @return the initialized ApplicationContext
   */
  public static synchronized ApplicationContext initialize(final ServletContext context) {
    // The servlet context must be set before ApplicationContext.initialize, because the overridden
    // accessors delegate to it.
    WebApplicationContext wac = new WebApplicationContext();
    wac.setServletContext(context);
    ApplicationContext.initialize(wac);
    return ApplicationContext.getCurrent();
  }

  /**
   * Initializes the ApplicationContext.
   * 
   * If this method is used, it is not necessary to call the
   * <code>initialize(ServletContext)</code> method.
   */
  public synchronized void initialize() {
    ApplicationContext.initialize(this);
  }

  @Override
  public String getInitParameter(final String parameterName) {
    // All delegating methods require setServletContext to have been called first; with no context
    // they throw NullPointerException.
    return m_servletContext.getInitParameter(parameterName);
  }

  @Override
  public String getRealPath(final String path) {
    return m_servletContext.getRealPath(path);
  }

  @Override
  public InputStream getResourceAsStream(final String path) {
    return m_servletContext.getResourceAsStream(path);
  }

  private static String getWebAppPath(final ServletContext context) {
    // Requires getRealPath to resolve the root to a directory. The result always ends with exactly
    // one trailing separator added here, if it lacked one.
    String root = context.getRealPath("/");
    if (root.endsWith(File.separator)) {
      return root;
    } else {
      return (root + File.separator);
    }
  }

  private String getWebAppPath() {
    return getWebAppPath(m_servletContext);
  }

  @Override
  public String getApplicationPath() {
    return getWebAppPath();
  }

  @Override
  public String getRealDirPath(final String dirPath) throws IOException {
    // An absolute path is used as is only if it already is a directory. Anything else is resolved
    // under the web application root after leading separators are removed. For example, "/conf"
    // becomes "<root>conf".
    File file = new File(dirPath);
    if (file.isAbsolute() && file.isDirectory()) {
      // use the dirPath as is
    } else {
      file = new File(getWebAppPath() + trimLeadingSeparators(dirPath));
      if (file.exists()) {
        if (file.isDirectory()) {
          // use the combined path
        } else {
          // path exists but is not a directory
          return null;
        }
      } else {
        // use the combined path which has no meaning
      }
    }
    // A combined path that does not exist is still returned in canonical form. null is returned
    // only when the path exists but is not a directory.
    return file.getCanonicalPath();
  }

  @Override
  public String getRealFilePath(final String filePath) throws IOException {
    File file = new File(filePath);
    // This follows the same rules as getRealDirPath, with isFile in place of isDirectory.
    if (file.isAbsolute() && file.isFile()) {
      // use the filePath as is
    } else {
      file = new File(getWebAppPath() + trimLeadingSeparators(filePath));
      if (file.exists()) {
        if (file.isFile()) {
          // use the combined path
        } else {
          // path exists but is not a file
          return null;
        }
      } else {
        // use the combined path which has no meaning
      }
    }
    return file.getCanonicalPath();
  }

  /**
   * Strips every leading File.separator, so "//a" becomes "a". Only the platform separator is
   * removed: on Windows a leading "/" is kept.
   */
  private static String trimLeadingSeparators(final String path) {
    if (path == null) {
      return null;
    } else if ("".equals(path)) {
      return "";
    } else if (path.startsWith(File.separator)) {
      return trimLeadingSeparators(path.substring(1));
    } else {
      return path;
    }
  }

  @Override
  public void log(final String msg) {
    m_servletContext.log(msg);
  }

  @Override
  public void setAttribute(final String attributeName, final Object value) {
    m_servletContext.setAttribute(attributeName, value);
  }

  @Override
  public Object getAttribute(final String attributeName) {
    return m_servletContext.getAttribute(attributeName);
  }

  @Override
  public void removeAttribute(final String attributeName) {
    m_servletContext.removeAttribute(attributeName);
  }

  @Override
  protected void destroyImpl() {
    // noop
  }

  @Override
  public Enumeration getInitParameterNames() {
    return m_servletContext.getInitParameterNames();
  }

  @Override
  public void log(final String msg, final Exception e) {
    m_servletContext.log(msg, e);
  }

  @Override
  public Enumeration getAttributeNames() {
    return m_servletContext.getAttributeNames();
  }

  @Override
  public URL getResource(final String path) throws MalformedURLException {
    return m_servletContext.getResource(path);
  }

  @Override
  public Set getResourcePaths(final String path) {
    return m_servletContext.getResourcePaths(path);
  }

  public ServletContext getServletContext() {
    return m_servletContext;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.tortenex.server.ApplicationContext#getSpringBean(java.lang.String)
   */
  @Override
  public <T> T getSpringBean(final String name) {
    // Throws IllegalStateException if no root Spring web application context is registered in the
    // servlet context.
    org.springframework.context.ApplicationContext context = WebApplicationContextUtils
        .getRequiredWebApplicationContext(getServletContext());
    // The cast is unchecked, so a bean of the wrong type fails only where the caller uses the
    // result.
    return (T) context.getBean(name);
  }
}
