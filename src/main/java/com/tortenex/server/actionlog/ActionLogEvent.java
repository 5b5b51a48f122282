/*
 * Holds one logged action: machine, user, time, originating IP, category, action, success flag, an
 * optional transaction Guid, two ids and a variable list of extra arguments. The full constructor
 * turns carriage returns and line feeds in the ids and arguments into spaces so each event prints
 * on one line. The copy constructor reuses another event's header fields with new ids and
 * arguments. The getters return copies of the date and the argument array, and getArg gives
 * 1-based access that yields null past the end.
 */
package com.tortenex.server.actionlog;

import com.tortenex.server.util.Guid;

import java.util.Arrays;
import java.util.Date;

public class ActionLogEvent
{

  ////////////
  // FIELDS //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ////////////

  private final String m_machine;
  private final String m_user;
  private final Date m_originalTime;
  private final String m_originatingIP;
  private final String m_category;
  private final String m_action;
  private final boolean m_success;
  private final Guid m_transactionID;
  private final String m_id1;
  private final String m_id2;
  private final String[] m_args;

  public static final int DEFAULT_NUM_ARGS = 6;

  ///////////////
  // CONSTRUCTOR /////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////

  // Full parameter set constructor
  public ActionLogEvent(String machine, String user, Date originalTime, String originatingIP, String category, String action, boolean success,
      Guid transactionID, String id1, String id2, String... args)
  {
    m_machine = machine;
    m_user = user;
    // Copies the Date so later changes to the caller's object do not alter the event; null stays
    // null.
    m_originalTime = originalTime != null ? new Date(originalTime.getTime()) : null;
    m_originatingIP = originatingIP;
    m_category = category;
    m_action = action;
    m_success = success;
    m_transactionID = transactionID;
    // Line breaks become spaces. For example "a\r\nb" becomes "a  b" with two spaces, since each
    // break character is replaced separately.
    m_id1 = clearLineBreaks(id1);
    m_id2 = clearLineBreaks(id2);
    // The array itself is kept, not copied, so the loop below rewrites the caller's elements in
    // place.
    m_args = args;

    if (args != null)
    {
      // Null elements stay null because clearLineBreaks returns null for them.
      for (int i = 0; i < args.length; i++)
      {
        m_args[i] = clearLineBreaks(args[i]);
      }
    }
  }

  // Copies the base event fields and replaces the ids and arguments
  public ActionLogEvent(ActionLogEvent ale, String id1, String id2, String... args)
  {
    m_machine = ale.getMachine();
    m_user = ale.getUser();
    // getOriginalTime already returns a fresh copy, so the two events do not share a Date.
    m_originalTime = ale.getOriginalTime();
    m_originatingIP = ale.getOriginatingIP();
    m_category = ale.getCategory();
    m_action = ale.getAction();
    m_success = ale.isSuccess();
    m_transactionID = ale.getTransactionID();
    // Unlike the full constructor, this one stores the new ids and arguments as given, so any line
    // breaks in them are kept.
    m_id1 = id1;
    m_id2 = id2;
    m_args = args;
  }

  //////////////
  // PUBLIC API //////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  //////////////

  @Override
  public String toString()
  {
    StringBuilder str = new StringBuilder();
    str.append("[");
    str.append("m_machine=");
    str.append(m_machine);
    str.append(", m_user=");
    str.append(m_user);
    str.append(", m_originalTime=");
    str.append(m_originalTime);
    str.append(", m_originatingIP=");
    str.append(m_originatingIP);
    str.append(", m_category=");
    str.append(m_category);
    str.append(", m_action=");
    str.append(m_action);
    str.append(", m_success=");
    str.append(m_success);
    str.append(", m_transactionID=");
    str.append(m_transactionID);
    str.append(", m_id1=");
    str.append(m_id1);
    str.append(", m_id2=");
    str.append(m_id2);
    str.append(", m_args=");
    // Arrays.toString prints the elements, e.g. [x, y], and prints "null" for a null array.
    str.append(Arrays.toString(m_args));
    str.append("]");

    return str.toString();
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + (m_action == null ? 0 : m_action.hashCode());
    // Arrays.hashCode combines the elements, so events whose argument arrays hold equal strings
    // hash alike even when the arrays are distinct objects.
    result = prime * result + Arrays.hashCode(m_args);
    result = prime * result + (m_category == null ? 0 : m_category.hashCode());
    result = prime * result + (m_id1 == null ? 0 : m_id1.hashCode());
    result = prime * result + (m_id2 == null ? 0 : m_id2.hashCode());
    result = prime * result + (m_machine == null ? 0 : m_machine.hashCode());
    result = prime * result + (m_originalTime == null ? 0 : m_originalTime.hashCode());
    result = prime * result + (m_originatingIP == null ? 0 : m_originatingIP.hashCode());
    // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
    result = prime * result + (m_success ? 1231 : 1237);
    result = prime * result + (m_transactionID == null ? 0 : m_transactionID.hashCode());
    result = prime * result + (m_user == null ? 0 : m_user.hashCode());
    return result;
  }

  ////////////
  // ACCESSORS ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ////////////

  public String getMachine()
  {
    return m_machine;
  }

  public String getUser()
  {
    return m_user;
  }

  public Date getOriginalTime()
  {
    // Returns a copy so callers cannot change the stored time.
    return m_originalTime != null ? new Date(m_originalTime.getTime()) : null;
  }

  public String getOriginatingIP()
  {
    return m_originatingIP;
  }

  public String getCategory()
  {
    return m_category;
  }

  public String getAction()
  {
    return m_action;
  }

  public boolean isSuccess()
  {
    return m_success;
  }

  public Guid getTransactionID()
  {
    return m_transactionID;
  }

  public String getId1()
  {
    return m_id1;
  }

  public String getId2()
  {
    return m_id2;
  }

  public String[] getArgs()
  {
    // The clone is shallow, but String is immutable, so callers cannot alter the event's arguments
    // through it.
    return m_args != null ? m_args.clone() : null;
  }

  ////////////////////
  // ACCESSOR HELPERS ////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ////////////////////

  public String getArg1()
  {
    // getArg1 through getArg6 read array positions 0 to 5 through the 1-based getArg.
    return getArg(1);
  }

  public String getArg2()
  {
    return getArg(2);
  }

  public String getArg3()
  {
    return getArg(3);
  }

  public String getArg4()
  {
    return getArg(4);
  }

  public String getArg5()
  {
    return getArg(5);
  }

  public String getArg6()
  {
    return getArg(6);
  }

  public String getTransactionIDString()
  {
    return m_transactionID != null ? m_transactionID.toString() : null;
  }

  public String getArg(int index)
  {
    // The index is 1-based and must be at least 1, since 0 would read position -1 and throw
    // ArrayIndexOutOfBoundsException. With three args, getArg(3) returns args[2] and getArg(4)
    // returns null because 3 < 4.
    if ((m_args == null) || (m_args.length < index))
    {
      return null;
    }

    return m_args[index - 1];
  }

  ///////////////////
  // PRIVATE HELPERS /////////////////////////////////////////////////////////////////////////////////////////////////////////////
  ///////////////////

  private String clearLineBreaks(String s)
  {
    if (s == null)
    {
      return null;
    }

    // Each break character is replaced one for one, so the string length is unchanged.
    return s.replace('\r', ' ').replace('\n', ' ');
  }
}
