package com.tortenex.ws.im;

import com.tortenex.server.config.ConfigurationProperties;

/**
 * STAND-IN for the information model's context (not in this tree); import-library-content
 * initializes it by name. Does nothing.
 */
public class IMContext {
	public static void init(ConfigurationProperties configProps) {
	}
}
