package com.tortenex.server.util;

import java.util.Map;
import java.util.Properties;

/**
 * Static utility class for {@link Properties} related functions.
 */
public final class PropertiesUtil {
	
	private PropertiesUtil() {
	}
	
	/**
	 * Expands any system properties in the specified String. System properties
	 * that do not exist will not be replaced and thus remain as an unexpanded variable
	 * in the result.
	 *
	 * @param s The string contain property variables (f.ex. ${catalina.base}).
	 *
	 * @return The expanded string (f.ex. C:/Dev/myproject) or the original string if
	 *     if it could not be expanded or does not contain any variables.
	 */
	public static String expandSystemProperties(String s) {
		Properties properties = System.getProperties();
		return expandProperties(properties, s);
	}
	
	
	/**
	 * Expands properties in the string using the specified properties.
	 * 
	 * @param properties The properties to use for expanding.
	 * @param s The string to expand.
	 * @return The expanded string.
	 */
	public static String expandProperties(Properties properties, String s) {
		String result = s;
		// Assuming that there are only a few variables to be expanded, we go through
		// the properties, find '${<name-of-property>}' in the string and replace it
		// with value of the property - if any.
		if (result != null) {
			// Each property gets one replace pass over the string. A property value that itself
			// contains ${...} is expanded only if that property is visited later, and Properties
			// fixes no order.
			for (Map.Entry<Object, Object> entry : properties.entrySet()) {
				String var = "${" + entry.getKey() + "}";
				// Non-string keys are matched through their toString form.
				result = result.replace(var, entry.getValue().toString());
			}
		}
		return result;
	}
}
