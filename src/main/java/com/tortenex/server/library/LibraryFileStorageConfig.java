package com.tortenex.server.library;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Library file storage configuration
 */
@XmlRootElement(name = "file-storage-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class LibraryFileStorageConfig {

  /** The DEFAULT path is the default library setting. * */
  public static final String DEFAULT_PATH_FLAG = "DEFAULT";

  /** The default library location */
  public static final String DEFAULT_LIBRARY_PATH = "../application-data/library-ext/";

  /** The library root path */
  @XmlElement(name = "library-root-path")
  private String m_libraryRootPath; 

  /**
   * Default constructor
   */
  public LibraryFileStorageConfig() {

  }

  /**
   * Gets the library root path
   *
   * @return the library root path
   */
  public String getLibraryRootPath() {
    // Null when no library-root-path element was read; FileStorageWorker then stays uninitialized.
    return m_libraryRootPath;
  }

  /**
   * Sets the library root path.
   *
   * @param path
   *          the library root path. Use "DEFAULT" if the default value should be
   *          set
   */
  public void setLibraryRootPath(String path) {
    // FileStorageWorker.init matches "DEFAULT" ignoring case and then uses its own built-in path
    // instead of the stored value.
    this.m_libraryRootPath = path;
  }

  @Override
  public String toString() {
    return "LibraryFileStorageConfig [libaryRootPath=" + m_libraryRootPath + "]";
  }

}
