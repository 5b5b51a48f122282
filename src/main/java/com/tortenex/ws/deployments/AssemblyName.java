package com.tortenex.ws.deployments;

import com.tortenex.server.util.Version;
import com.tortenex.util.Robustness;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Represents the name of an assembly
 * 
 * 
 */
public final class AssemblyName
{
  private static final Pattern PATTERN = Pattern.compile("^(.*){1}\\, Version=([0-9\\.]*){1}\\, Culture=([^\\,]*){1}(\\, PublicKeyToken=){0,1}(([0-9a-f]{16})){0,1}");
  private final String m_name;
  private final Version m_version;
  private final String m_culture;
  private final String m_publicKeyToken;

  /**
   * Parses the full name of an assembly.
   * 
   * @param assemblyFullName
   *          the full name of an assembly
   */
  public AssemblyName(String assemblyFullName) {
    // Null or empty input is rejected before matching.
    Robustness.validateArgumentNotNullOrEmptyString("assemblyFullName", assemblyFullName);
    Matcher m = PATTERN.matcher(assemblyFullName);
    if (!m.matches()) {
      throw new IllegalArgumentException("The value '" + assemblyFullName
          + "' is not a valid AssemblyName.");
    }
    m_name = m.group(1);
    m_version = new Version(m.group(2));
    m_culture = m.group(3);
    // groupCount counts the groups in the pattern, not the matched ones, so this is always 6.
    // group(5) is null when no token was present, which still leaves the token null.
    if (m.groupCount() > 5) {
      m_publicKeyToken = m.group(5);
    } else {
      m_publicKeyToken = null;
    }
  }

  /**
   * Returns the culture for this assembly.
   * 
   * @return the culture for this assembly
   */
  public String getCulture()
  {
    return m_culture;
  }

  /**
   * Returns the name of this assembly without version number, culture, or
   * public key token.
   * 
   * @return the name of this assembly without version number, culture, or
   *         public key token
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * Returns the public key token for this assembly. Returns null if the
   * assembly does not have a public key token.
   * 
   * @return the public key token for this assembly or null if it does not have
   *         one
   */
  public String getPublicKeyToken()
  {
    return m_publicKeyToken;
  }

  /**
   * Returns the version number for this assembly.
   * 
   * @return the version number for this assembly
   */
  public Version getVersion()
  {
    return m_version;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    // Rebuilds the full-name format accepted by the constructor. The version text comes from
    // Version's own toString.
    if (m_publicKeyToken == null)
    {
      return m_name + ", Version=" + m_version + ", Culture=" + m_culture;
    }
    return m_name + ", Version=" + m_version + ", Culture=" + m_culture + ", PublicKeyToken="
        + m_publicKeyToken;
  }

}
