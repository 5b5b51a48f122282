/*
 * Checked exception used when action log configuration cannot be read, decrypted or validated; its
 * four constructors pass straight to Exception.
 */
package com.tortenex.server.actionlog;

public class ActionLogException extends Exception
{

  public ActionLogException()
  {
    super();
  }

  public ActionLogException(String message)
  {
    super(message);
  }

  public ActionLogException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public ActionLogException(Throwable cause)
  {
    super(cause);
  }

}
