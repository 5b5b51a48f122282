/*
 * Reads three admin-console settings once, at construction, and exposes them through getters. The
 * fields are final, so later changes to the configuration are not reflected.
 */
package com.tortenex.server;

import com.tortenex.server.config.ConfigurationProperties;

public class CustomSettings {
	private final Boolean cloudCustomizationEnabled;
	private final Boolean rssEnabled;
	private final Integer clientBadgesInterval;
	
	public CustomSettings(ConfigurationProperties configurationProperties)
	{
		cloudCustomizationEnabled = RestServiceUtil.isCloudCustomizationEnabled(configurationProperties);
		String rssUrl = configurationProperties.getString(AdminConsoleConstants.RSS_ENABLED);
		// Only presence counts: any non-empty value gives true, while null or an empty string
		// gives false.
		if(rssUrl != null && !"".equals(rssUrl)) {
			rssEnabled = true;
		}
		else {
			rssEnabled = false;
		}
		// ADMIN_CONSOLE_BADGING_DEFAULT (60) is passed as the fallback value.
		clientBadgesInterval = configurationProperties.getInteger(AdminConsoleConstants.ADMIN_CONSOLE_BADGING, AdminConsoleConstants.ADMIN_CONSOLE_BADGING_DEFAULT);
	}

	public Boolean isCloudCustomizationEnabled() {
		return cloudCustomizationEnabled;
	}

	public Boolean isRssEnabled() {
		return rssEnabled;
	}

	public Integer getClientBadgesInterval() {
		return clientBadgesInterval;
	}
}
