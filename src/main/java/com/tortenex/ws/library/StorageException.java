package com.tortenex.ws.library;

import java.util.Arrays;

/** Thrown if a problem occur in the storage engine */
public class StorageException extends Exception {

  /**
   * Faults for storage exceptions
   */
  public static enum Fault {
    /** An exception occurred when calling the database. */
    DATABASE_ERROR,

    /** The item, attribute, '..' or property does not exist */
    ITEM_DOES_NOT_EXIST,

    /** The item already exists in the parent's folder. */
    ITEM_ALREADY_EXISTS,

    /** A mandatory argument is missing or an argument is illegal */
    ILLEGAL_ARGUMENT,

    /** The database is full. */
    DATABASE_FULL,

    /** An I/O error has occurred. */
    IO_ERROR,

    /** The content is missing when registering an item with IncludeValue fields set */
    CONTENT_MISSING,

    /** The storage engine initialization error. */
    INITIALIZATION_ERROR,

    /**
     * An operation failed due to insufficient access.
     * <p>
     * Indicates a combination of the following:
     * <ul>
     * <li>the caller is not authenticated</li>
     * <li>the caller does not have the required classes assigned</li>
     * <li>the caller does not have the required permission for the item(s)</li>
     * <li>the caller does not have the required properties set (throttlers)</li>
     * <li>the user or group is not found (may have been deleted)</li>
     * <li>the caller exceeds the maximum number of allowed concurrent sessions</li>
     * </ul>
     * </p>
     */
    INSUFFICIENT_ACCESS,

    /** Used to indicate an unexpected exception, usually rethrown. */
    INTERNAL_ERROR,

    /** The search expression is invalid */
    INVALID_SEARCH_EXPRESSION,

    /** The maximum folder depth is exceeded when creating a new item */
    MAXIMUM_FOLDER_DEPTH_EXCEEDED,

    /** unable to delete a dependency if the operation would cause some other dependencyinfo to become obsolete */
    UNABLE_TO_DELETE_DEPENCENCIES,

    /** A connection could not be obtained from the connection pool within the specified time */
    CONNECTION_TIMEOUT,

    /** Attempt to alter an item with an illegal StorageItemType */
    ILLEGAL_TYPE,
  }

  /**
   * Never null: both constructors reject a null fault before any field is stored.
   */
  private final Fault m_fault;

  /**
   * Never null. A null varargs array becomes an empty array, and the array is a private copy, so
   * later changes to the caller's array do not show up here.
   */
  private final Object[] m_args;

  /**
   * Constructs a new StorageException with the specified fault and arguments.
   *
   * @param fault
   * @param args
   *          an optional array of arguments that are used when formatting the toString (i.e. log output and SOAP faults)
   */
  public StorageException(Fault fault, Object... args) {
    if (fault == null)
      throw new IllegalArgumentException("Fault is null");
    m_fault = fault;
    // An explicit (Object[]) null lands here; an empty array lets toString and getArguments loop
    // without null checks.
    if (args == null)
      m_args = new Object[0];
    else
      m_args = Arrays.copyOf(args, args.length);
  }

  /**
   * Constructs a new StorageException with the specified fault and arguments.
   *
   * @param fault
   * @param cause
   * @param args
   *          an optional array of arguments that are used when format the toString (i.e. log output and SOAP faults)
   */
  public StorageException(Fault fault, Throwable cause, Object... args) {
    super(cause);
    if (fault == null)
      throw new IllegalArgumentException("Fault is null");
    m_fault = fault;
    if (args == null)
      m_args = new Object[0];
    else
      m_args = Arrays.copyOf(args, args.length);
  }

  /**
   * Gets the fault
   *
   * @return the fault
   */
  public Fault getFault() {
    return m_fault;
  }

  /**
   * Gets the arguments passed to the constructor
   *
   * @return the arguments passed to the constructor
   */
  public Object[] getArguments() {
    // Returns a copy so callers cannot change the stored arguments; the argument objects
    // themselves are shared.
    return Arrays.copyOf(m_args, m_args.length);
  }

  /**
   * Gives the default description followed by the fault and all non-null arguments.
   */
  @Override
  public String toString() {
    // Example: fault ITEM_DOES_NOT_EXIST with arguments ("x", null, 3) appends ",
    // ITEM_DOES_NOT_EXIST, x, 3" after the default description. Null arguments are skipped.
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append(", ").append(m_fault);
    for (Object arg : m_args) {
      if (arg != null) {
        sb.append(", ").append(arg);
      }
    }
    return sb.toString();
  }

}
