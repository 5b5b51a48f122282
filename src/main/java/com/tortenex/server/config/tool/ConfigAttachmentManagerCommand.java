/*
 * Validates attachment-manager options from the command line and writes them as four attachment.*
 * configuration properties. run checks the encryption key size first, so a size below 128 throws
 * before any property is changed, while a larger size only prints a notice. Negative cache values
 * are reported but still stored as given.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;

import org.apache.logging.log4j.Logger;

@Command(name = "config-attachment-manager", group = "various",
	properties = {"m_configFile", "m_bootstrapConfigFile", "m_cacheExpirationTime", "m_maxCacheSize",
		"m_encryptionEnabled", "m_encryptionKeySize"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigAttachmentManagerCommand")
public class ConfigAttachmentManagerCommand extends AbstractConfiguratorCommand {

	private static final Logger s_log = LogManager.getLogger(ConfigAttachmentManagerCommand.class.getName());

	// When the flag is absent the default of 86400 applies, and for --max-cache-size below it
	// 10240. Negative values are accepted here and only trigger the message in run.
	@CommandArgument(labels = {"-e", "--max-cache-expiration-time"}, flag = true, required = false, defaultValue = "86400")
	@CommandArgumentHelp(sectionKey = "arg.cache-expiration-time")
	private int m_cacheExpirationTime;

	@CommandArgument(labels = {"-m", "--max-cache-size"}, flag = true, required = false, defaultValue = "10240")
	@CommandArgumentHelp(sectionKey = "arg.max-cache-size")
	private int m_maxCacheSize;

	@CommandArgument(labels = {"-E", "--encryption-enabled"}, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.encryption-enabled")
	private boolean m_encryptionEnabled;

	@CommandArgument(labels = {"-k", "--encryption-key-size"}, flag = true, required = false, defaultValue = "128")
	@CommandArgumentHelp(sectionKey = "arg.encryption-key-size")
	private int m_encryptionKeySize;

	public ConfigAttachmentManagerCommand() {
	}

	// Sets the four fields directly, so the annotation defaults do not apply. The values are
	// checked only when run executes.
	public ConfigAttachmentManagerCommand(int cacheExpirationTime, int maxCacheSize, boolean encryptionEnabled, int encryptionKeySize) {
		m_cacheExpirationTime = cacheExpirationTime;
		m_maxCacheSize = maxCacheSize;
		m_encryptionEnabled = encryptionEnabled;
		m_encryptionKeySize = encryptionKeySize;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		// Example: 64 throws here, 128 passes both checks silently, and 256 passes but prints the
		// jurisdiction policy notice below.
		if (m_encryptionKeySize < 128) {
			throw new CommandException("The encryption key size cannot be less than 128 bits.");
		}
		if (m_encryptionKeySize > 128) {
			System.err.println("Please note that an encryption key size greater than 128 bits requires the JCE "
				+ "Unlimited Strength Jurisdiction Policy to be installed on each server.");
		}
		// Either value below zero triggers the message, e.g. an expiration of -1 with a size of
		// 10240. Nothing is rejected, and the negative value is still written below.
		if (m_cacheExpirationTime < 0 || m_maxCacheSize < 0) {
			final String message = "Negative attachment cache expiration time or max size - "
				+ "attachment caching will be disabled.";
			s_log.debug(message);
			System.out.println(message);
		}

		// Reached only after the key-size check, so a rejected size leaves all four properties as
		// they were.
		configProps.setProperty("attachment.encrypt-temp-files", m_encryptionEnabled);
		configProps.setProperty("attachment.encryption-key-size", m_encryptionKeySize);
		configProps.setProperty("attachment.cache-expiration-time", m_cacheExpirationTime);
		configProps.setProperty("attachment.max-cache-size", m_maxCacheSize);

		// Printed only after all four writes have returned.
		System.out.println("The Attachment Manager configured successfully.");

		return true;
	}
}
