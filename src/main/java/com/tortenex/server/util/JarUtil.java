package com.tortenex.server.util;

import com.tortenex.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * Static utility methods that read info about the products' jar files.
 */
public final class JarUtil {
	private static final Logger LOG = LogManager.getLogger(JarUtil.class.getName());
	
	private JarUtil() {
		// Not allowed
	}
	
	/**
	 * Returns the technical version for the specified .jar file, usually 'server' or 'web'.
	 * 
	 * @param moduleName The module/component name, f.ex. server.
	 * @return The technical version, f.ex. 1.0 for server or web, or an empty string if it could not be determined.
	 */
	public static String getTechnicalVersion(String moduleName) {
		// For moduleName "server", this loads the classpath resource com/tortenex/server.id.
		Properties props = getProperties("com/tortenex/" + moduleName + ".id");
		if (props != null) {
			return props.getProperty("technical.version");
		} else {
			LOG.debug("Could not find any build properties for " + moduleName + ".jar");
			return "";
		}
	}
	
	/**
	 * Reads the build properties of the specified .jar file and displays them in the destination log.
	 * 
	 * @param destLog The log that will display the build properties, f.ex. Log.info(String).
	 * @param moduleName The module/component name, f.ex. server.
	 */
	public static void displayBuildProperties(Logger destLog, String moduleName) {
		Properties props = getProperties("com/tortenex/" + moduleName + ".id");
		if (props != null) {
			String technicalVersion = props.getProperty("technical.version");
			String buildDate        = props.getProperty("build.date");

			// Literal placeholders mean the build never substituted the values. The properties
			// count as invalid only when both are unsubstituted.
			if ("${technical.version}".equals(technicalVersion) && "${build.date}".equals(buildDate)) {
				destLog.info("- " + moduleName + ".jar: no valid build properties found");
			} else {
				try {
					// Formatters are created per call because SimpleDateFormat is not thread-safe.
					// The parser's X accepts zone offsets such as Z or +01. The output adds
					// seconds and a numeric zone in the JVM's default time zone.
					SimpleDateFormat dp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmX");
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
					buildDate = df.format(dp.parse(buildDate));
				} catch (ParseException e) {
					// On a parse failure, the raw build.date string is logged unchanged.
					LOG.debug("Unable to parse the build date for " + moduleName + ".jar", e);
				}
	
				destLog.info("- " + moduleName + ".jar: " + technicalVersion + " (" + buildDate + ")");
			}
		} else {
			destLog.info("- " + moduleName + ".jar: no build properties found");
		}
	}


	/** 
	 * Returns properties found in the named properties file.
	 * 
	 * @param propertiesFilePath Path to the properties file, f.ex. com/tortenex/cmsjdbc.id.
	 * @return An instance of {@code Properties}, or {@code null} if the file could not be found/read.
	 */
	public static Properties getProperties(String propertiesFilePath) {
		InputStream is = null;
		
		try {
			is = JarUtil.class.getClassLoader().getResourceAsStream(propertiesFilePath);
			if(is == null) {
				return null;
			}
			
			Properties props = new Properties();
			props.load(is);
			return props;
		} catch (Exception e) {
			LOG.warn("Error extracting build properties file " + propertiesFilePath, e);
			return null;
		} finally {
			if (is != null) {
				StreamUtil.close(is);
			}
		}
	}

	/**
	 * Lists the components and resources in the specified directory.
	 * 
	 * @param destLog The log to display components and resources in, f.ex. Log.info(String). 
	 * @param directory The directory to list files in.
	 */
	public static void listComponents(Logger destLog, File directory) {
		if (directory == null) {
			throw new IllegalArgumentException("The directory argument may not be null");
		}
		// listFiles returns null when the path is not a directory or cannot be read.
		File[] files = directory.listFiles();
		if(files != null)
		{
			try {
				// getCanonicalPath can throw IOException. The absolute path is used as a fallback.
				destLog.info("Listing components and resources in " + directory.getCanonicalPath() + ":");
			} catch(IOException e) {
				destLog.info("Listing components and resources in " + directory.getAbsolutePath() + ":");
			}
			for (File file : files) {
				long fileSize = file.length();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
				String lastModified = dateFormat.format(new Date(file.lastModified()));
				destLog.info("- " + file.getName() + " (" + fileSize + " bytes, last modified: " + lastModified + ")");
			}
		}
		else
		{
			try {
				LOG.warn("Error listing files in directory " + directory.getCanonicalPath());
			} catch(IOException e) {
				LOG.warn("Error listing files in directory " + directory.getAbsolutePath());
			}
		}
	}
	
}
