/*
 * Reads build and version metadata from the classpath properties file named below, returning each
 * value as a string or parsed into an int, Date or Release. Every getter goes through getProperty.
 * With the file found, getProperty throws for a missing or empty key. Otherwise it answers a fixed
 * set of keys with built-in defaults. VersionConstants calls several of these getters during its
 * own class initialization.
 */
package com.tortenex.server;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.Release;
import com.tortenex.server.util.JarUtil;
import com.tortenex.server.util.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

public final class ServerVersion {
  private static final Logger LOG = LogManager.getLogger(ServerVersion.class.getName());
  private static final String VERSION_FILE_PATH = "com/tortenex/server/version.properties";

  private ServerVersion() {
  }

  public static String getProductVersion() {
    return getProperty("product.version");
  }

  public static String getTechnicalVersion() {
    return getProperty("technical.version");
  }

  public static String getDatabaseSchemaVersion() {
    return getProperty("dbschema.version");
  }

  public static String getBuildId() {
    return getProperty("build.id");
  }

  /**
   * Get the short version (first seven characters) of the full build ID identifying the specific
   * source code revision/commit this server was built from.
   */
  public static String getShortBuildId() {
    // A 40-character ID returns its first seven characters; an ID of seven or fewer characters is
    // returned whole.
    String buildId = getProperty("build.id");
    if (buildId != null && buildId.length() > 7) {
      return buildId.substring(0, 7);
    }
    return buildId;
  }

  public static Release getRelease() {
    return Release.parse(getProperty("release"));
  }

  public static int getCurrentConfigurationFormatVersion() {
    // Integer.parseInt throws NumberFormatException if the stored value is not a decimal integer.
    return Integer.parseInt(getProperty("configuration.format.version"));
  }

  public static int getMinConfigurationFormatVersion() {
    return Integer.parseInt(getProperty("min.configuration.format.version"));
  }

  public static String getBuildDate() {
    Date timestamp = getBuildTimestamp();
    if (timestamp != null) {
      // SimpleDateFormat is not thread-safe, so a new instance is made per call; the date is
      // formatted in the JVM's default time zone.
      final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
      return df.format(timestamp);
    } else {
      return null;
    }
  }

  public static Date getBuildTimestamp() {
    String buildTimestampProperty = getProperty("build.timestamp");
    if (buildTimestampProperty != null && buildTimestampProperty.trim().length() > 0) {
      // Expects date, hours and minutes plus a zone offset (X), such as Z or +01; a parse failure
      // is only logged at debug level and yields null.
      final SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmX");
      try {
        return parser.parse(buildTimestampProperty);
      } catch (ParseException e) {
        LOG.debug("Unable to parse the build date.", e);
      }
    } else {
      LOG.debug("No build timestamp found.");
    }
    return null;
  }

  public static String getCopyrightYear() {
    return getProperty("copyright.year");
  }

  public static String getNmWindowsServiceName() {
    return getProperty("nm.windows.service.name");
  }

  private static String getProperty(String propertyName) {
    final Properties props = JarUtil.getProperties(VERSION_FILE_PATH);
    final String techVerValue = "39.0.0.0";
    final String techVerName = "technical.version";
    // With the file present, each requested key must be in it with a non-empty value, otherwise
    // IllegalStateException.
    if (props != null) {
      final String property = props.getProperty(propertyName);
      if (StringUtil.isEmpty(property)) {
        throw new IllegalStateException("The property " + propertyName + " does not exist.");
      }
      // An unreplaced build-number token in technical.version is logged as an error and replaced
      // by the fixed 39.0.0.0.
      if (techVerName.equals(propertyName) && property.contains("build.number.major")) { 
        LOG.error("Found " + techVerName + " which only should be seen in development with value: " + property);
        //Fall back to a fixed version
        return techVerValue;
      }
      return property;
    }
    
    LOG.debug("Could not find the " + VERSION_FILE_PATH + " file");
    String value = null;
    if ("product.version".equals(propertyName)) {
      value = "7.9.0.0";
    } else if (techVerName.equals(propertyName)) {
      value = techVerValue;
    } else if ("release".equals(propertyName)) {
      value = "standard";
    } else if ("dbschema.version".equals(propertyName)) {
      // TSS79_SCHEMA_VERSION is a compile-time constant inlined here, so this reads no
      // VersionConstants state even while that class is initializing through these getters.
      value = "" + VersionConstants.TSS79_SCHEMA_VERSION;
    } else if ("configuration.format.version".equals(propertyName)) {
      value = "3";
    } else if ("min.configuration.format.version".equals(propertyName)) {
      value = "3";
    } else if ("build.id".equals(propertyName)) {
      value = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
    } else {
      throw new RuntimeException("Unknown property: " + propertyName);
    }
    return value;
  }
}
