/*
 * Helpers for the REST layer: one reads the cloud-customization switch from configuration, the
 * other copies CustomSettings values into a response map.
 */
package com.tortenex.server;

import com.tortenex.server.config.ConfigurationProperties;

import java.util.Map;

/**
 * Rest service layer (tortenex/api) utilities
 *
 */
public final class RestServiceUtil {

	private RestServiceUtil() {}

	/**
	 * An absent key reads as false.
	 */
	public static boolean isCloudCustomizationEnabled(ConfigurationProperties configurationProperties)
	{
		return configurationProperties.getBoolean("cloud-customization-temp-enabled", false);
	}

	/**
	 * Overwrites any existing values under these four keys; the redirect target follows the same
	 * cloud flag stored under cloudCustEnabled.
	 */
	public static void addCustomSettings(CustomSettings customSettings, Map<String, Object> items, boolean libraryBrowserSpecific)
	{
		boolean cloudCustEnabled = customSettings.isCloudCustomizationEnabled();
		items.put("cloudCustEnabled", cloudCustEnabled);
		items.put("rssEnabled", customSettings.isRssEnabled());
		items.put("clientBadgesInterval", customSettings.getClientBadgesInterval());

		/*
		Default redirect target, depending on whether cloud customization is enabled.
		 */
		if (cloudCustEnabled)
			items.put("defaultRedirectUrl", "/tortenex/tsc/start");
		else
			items.put("defaultRedirectUrl", "/tortenex/");
	}
}
