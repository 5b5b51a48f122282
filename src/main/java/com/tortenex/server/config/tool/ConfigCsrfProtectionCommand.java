/*
 * Reads command-line options for CSRF protection, checks how they depend on each other, normalizes
 * the client version and service names, and writes the results into the writable configuration.
 * With no options given, it only prints the current state. run checks every argument before it
 * writes any property, so a rejected combination or a bad name leaves the configuration unchanged.
 * After an update, the settings are read back through CsrfSoapConfiguration and printed in a short
 * or a verbose form, chosen by the verbose flag.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.Version;
import com.tortenex.ws.security.CsrfSoapConfiguration;
import com.tortenex.ws.security.ServiceName;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Used to configure CSRF protection
 */
@Command(
		name = "config-csrf-protection",
		group = "various",
		properties = {
			"m_configFile",
			"m_bootstrapConfigFile",
			"m_verbose",
			"m_csrfProtectionEnabled",
			"m_csrfProtectionForSoapEnabled",
			"m_csrfProtectionForPublicWebServicesEnabled",
			"m_csrfProtectionForLegacySoapEnabled",
			"m_supportedClientVersion",
			"m_legacySoapServices",
			"m_unprotectedSoapServices"
		}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigCsrfProtectionCommand")
public class ConfigCsrfProtectionCommand extends AbstractConfiguratorCommand
{
	// Boxed Boolean, so null means the option was not given; run treats that differently from an
	// explicit false both when it checks for conflicts and when it decides which properties to
	// write.
	@CommandArgument(labels = {"-e", "--enabled"}, flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private Boolean m_csrfProtectionEnabled;

	@CommandArgument(labels = {"-s", "--soap"}, flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private Boolean m_csrfProtectionForSoapEnabled;

	@CommandArgument(labels = {"-p", "--public-web-services"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.public-web-services")
	private Boolean m_csrfProtectionForPublicWebServicesEnabled;

	@CommandArgument(labels = {"-l", "--legacy-soap"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.legacy-soap")
	private Boolean m_csrfProtectionForLegacySoapEnabled;

	// Kept as raw text here; run trims it, parses it with Version and stores the parsed form, so
	// an unparsable value fails the command.
	@CommandArgument(labels = {"-v", "--supported-client-version"}, flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private String m_supportedClientVersion;

	// The names collected here replace the whole stored list of unprotected legacy services rather
	// than being added to it; each one must be non-empty and contain a dot.
	@CommandArgument(labels = "-L", flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private final List<String> m_legacySoapServices = new ArrayList<>();

	// Replaces the stored list of unprotected services as a whole, with the same non-empty and dot
	// rule as the legacy list.
	@CommandArgument(labels = "-U", flag = true, required = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private final List<String> m_unprotectedSoapServices = new ArrayList<>();

	// Only affects output: true prints every setting and both service lists, false prints just the
	// public API and legacy-client status.
	@CommandArgument(labels = {"-V", "--verbose"}, flag = true, required = false, defaultValue = "false", hasExplicitValue = false)
	@CommandArgumentHelp(hidden = true, sectionKey = "")
	private boolean m_verbose;


	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		// Every option is absent, so the call only reads; it returns false here, while a call that
		// writes returns true.
		if (m_csrfProtectionEnabled == null &&
				m_csrfProtectionForSoapEnabled == null &&
				m_csrfProtectionForPublicWebServicesEnabled == null &&
				m_csrfProtectionForLegacySoapEnabled == null &&
				m_supportedClientVersion == null &&
				m_legacySoapServices.isEmpty() &&
				m_unprotectedSoapServices.isEmpty())
		{
			// nothing to update, just show the current configuration
			displayConfiguration(configProps);
			return false;
		}

		// Local working copies, so the rules below can switch parent settings on without touching
		// the fields; the forced values are the ones that get written.
		Boolean csrfProtectionEnabled = m_csrfProtectionEnabled;
		Boolean csrfProtectionForSoapEnabled = m_csrfProtectionForSoapEnabled;
		Boolean csrfProtectionForPublicWebServicesEnabled = m_csrfProtectionForPublicWebServicesEnabled;
		Boolean csrfProtectionForLegacySoapEnabled = m_csrfProtectionForLegacySoapEnabled;

		// validation logic: note that it's OK to specify a property that is being set to
		// what is already set - it's not a conflict.  For example, enabling CSRF protection
		// for the public Web API forces CSRF protection for SOAP to be enabled.  If this already
		// were the case, everything is fine.
		if (Boolean.TRUE.equals(csrfProtectionForSoapEnabled))
		{
			// Enabling SOAP protection implies global protection: only an explicit false for the
			// global option is a conflict, and null is raised to true, so "-s true" alone writes
			// both the global and the SOAP flag as true.
			if (Boolean.FALSE.equals(csrfProtectionEnabled))
				throw new CommandException("Incompatible arguments: CSRF protection for SOAP services cannot be enabled when the global CSRF protection is disabled at the same time");

			// force the predecessor to enabled to make the following logic simpler
			csrfProtectionEnabled = Boolean.TRUE;
		}

		if (Boolean.TRUE.equals(csrfProtectionForPublicWebServicesEnabled))
		{
			// Public API protection needs both SOAP and global protection on. An explicit false
			// for either one is rejected, and nulls are forced to true, so "-p true" alone writes
			// three true flags.
			if (Boolean.FALSE.equals(csrfProtectionForSoapEnabled))
				throw new CommandException("Incompatible arguments: CSRF protection for the public Web Service API cannot be enabled when the CSRF protection for SOAP services is disabled at the same time");
			else if (Boolean.FALSE.equals(csrfProtectionEnabled))
				throw new CommandException("Incompatible arguments: CSRF protection for the public Web Service API cannot be enabled when the global CSRF protection is disabled at the same time");

			csrfProtectionForSoapEnabled = csrfProtectionEnabled = Boolean.TRUE;
		}

		// Same rule as for the public API: legacy SOAP protection forces SOAP and global
		// protection on, unless one of them was given as false.
		if (Boolean.TRUE.equals(csrfProtectionForLegacySoapEnabled))
		{
			if (Boolean.FALSE.equals(csrfProtectionForSoapEnabled))
				throw new CommandException("Incompatible arguments: CSRF protection for the legacy SOAP services cannot be enabled when the CSRF protection for SOAP services is disabled at the same time");
			else if (Boolean.FALSE.equals(csrfProtectionEnabled))
				throw new CommandException("Incompatible arguments: CSRF protection for the legacy SOAP services cannot be enabled when the global CSRF protection is disabled at the same time");

			csrfProtectionForSoapEnabled = csrfProtectionEnabled = Boolean.TRUE;
		}

		String supportedClientVersion = null;
		if (m_supportedClientVersion != null)
		{
			Version version = null;
			try
			{
				// The text is trimmed before parsing, and an IllegalArgumentException from Version
				// becomes a CommandException that quotes the trimmed input.
				version = new Version(m_supportedClientVersion.trim());
			}
			catch (IllegalArgumentException ex)
			{
				throw new CommandException("Invalid argument for supported client version '" + m_supportedClientVersion.trim() + "': " + ex.getMessage(), ex);
			}

			// Stores Version's own string form rather than the argument text.
			supportedClientVersion = version.toString(); // some normalization
		}

		List<String> legacySoapServices = null;
		if (!m_legacySoapServices.isEmpty())
		{
			legacySoapServices = new ArrayList<>();
			for (String s : m_legacySoapServices)
			{
				// A name passes only if it is non-empty and contains at least one dot, so "Foo"
				// fails and "Foo.bar" passes; the first bad entry aborts the command before
				// anything is written.
				if (!StringUtil.isEmpty(s) && s.indexOf(".") >= 0)
				{
					legacySoapServices.add(s);
				}
				else
				{
					throw new CommandException("Invalid service name for legacy SOAP service: '" + s + "'");
				}
			}
		}

		List<String> unprotectedServices = null;
		if (!m_unprotectedSoapServices.isEmpty())
		{
			unprotectedServices = new ArrayList<>();
			for (String sn : m_unprotectedSoapServices)
			{
				// Same check as for legacy names; a single bad entry rejects the whole list.
				if (!StringUtil.isEmpty(sn) && sn.indexOf(".") >= 0)
				{
					unprotectedServices.add(sn);
				}
				else
				{
					throw new CommandException("Invalid service name for unprotected SOAP service: '" + sn + "'");
				}
			}
		}

		try
		{
			// Only values that were given, or forced by the rules above, are written; a null
			// leaves the stored property as it is.
			if (csrfProtectionEnabled != null)
			{
				configProps.setProperty("security.csrf-protection.enabled", csrfProtectionEnabled);
			}
			if (csrfProtectionForSoapEnabled != null)
			{
				configProps.setProperty("security.csrf-protection.soap.enabled", csrfProtectionForSoapEnabled);
			}
			if (csrfProtectionForPublicWebServicesEnabled != null)
			{
				configProps.setProperty("security.csrf-protection.soap.public-api-enabled", csrfProtectionForPublicWebServicesEnabled);
			}
			if (csrfProtectionForLegacySoapEnabled != null)
			{
				configProps.setProperty("security.csrf-protection.soap.legacy-clients-enabled", csrfProtectionForLegacySoapEnabled);
			}
			if (supportedClientVersion != null)
			{
				configProps.setProperty("security.csrf-protection.soap.supported-client", supportedClientVersion);
			}
			if (legacySoapServices != null)
			{
				// The existing list is removed and then rebuilt one name entry at a time, so an
				// update overwrites the stored names instead of merging with them.
				configProps.removeProperty("security.csrf-protection.soap.unprotected-legacy-services");

				for (String legacySoapService : legacySoapServices)
				{
					configProps.addProperty("security.csrf-protection.soap.unprotected-legacy-services.name", legacySoapService);
				}
			}
			if (unprotectedServices != null)
			{
				configProps.removeProperty("security.csrf-protection.soap.unprotected-services");

				for (String unprotectedService : unprotectedServices)
				{
					configProps.addProperty("security.csrf-protection.soap.unprotected-services.name", unprotectedService);
				}
			}
		}
		catch (ConfigurationException ex)
		{
			// A failure here may come after some properties were already set, since the writes
			// above are not undone.
			throw new CommandException("Error updating the CSRF configuration: " + ex.getMessage(), ex);
		}

		// Prints the state read back from configProps after the writes, not the arguments as
		// given.
		displayConfiguration(configProps);
		return true;
	}

	private void displayConfiguration(WritableConfigurationProperties configProps)
	{
		// A fresh CsrfSoapConfiguration is built from the current properties on every call, so the
		// display reflects any writes just made.
		CsrfSoapConfiguration soapConfiguration = new CsrfSoapConfiguration(configProps);
		if (m_verbose)
			displayVerboseConfiguration(soapConfiguration);
		else
			displayPublicConfiguration(soapConfiguration);
	}

	private void displayPublicConfiguration(CsrfSoapConfiguration soapConfiguration)
	{
		boolean csrfProtectionForPublicWebServicesEnabled = soapConfiguration.isCsrfProtectionForPublicSoapEnabled();
		System.out.println("The CSRF protection for the public Web Service API is " + (csrfProtectionForPublicWebServicesEnabled ? "enabled" : "disabled"));

		// Legacy client protection is reported as enabled exactly when the set of unprotected
		// legacy services is empty; the legacy-clients-enabled property that run writes is not
		// read here.
		boolean csrfProtectionForLegacySoapEnabled = soapConfiguration.getUnprotectedLegacyServices().isEmpty();
		System.out.println("The CSRF protection for legacy SOAP clients is " + (csrfProtectionForLegacySoapEnabled ? "enabled" : "disabled"));
	}

	private void displayVerboseConfiguration(CsrfSoapConfiguration soapConfiguration)
	{
		boolean csrfProtectionEnabled = soapConfiguration.isCsrfProtectionEnabled();
		System.out.println("The CSRF protection is " + (csrfProtectionEnabled ? "enabled" : "disabled"));

		boolean csrfProtectionForSoapEnabled = soapConfiguration.isCsrfProtectionForSoapEnabled();
		System.out.println("The CSRF protection for SOAP services is " + (csrfProtectionForSoapEnabled ? "enabled" : "disabled"));

		boolean csrfProtectionForPublicWebServicesEnabled = soapConfiguration.isCsrfProtectionForPublicSoapEnabled();
		System.out.println("The CSRF protection for the public Web Service API is " + (csrfProtectionForPublicWebServicesEnabled ? "enabled" : "disabled"));

		boolean csrfProtectionForLegacySoapEnabled = soapConfiguration.getUnprotectedLegacyServices().isEmpty();
		System.out.println("The CSRF protection for legacy SOAP clients is " + (csrfProtectionForLegacySoapEnabled ? "enabled" : "disabled"));

		// The client version and the legacy service list are printed only when legacy protection
		// counts as disabled, that is, when at least one legacy service is unprotected.
		if (!csrfProtectionForLegacySoapEnabled)
		{
			Version supportedClientVersion = soapConfiguration.getSupportedClientVersion();
			System.out.println("Minimum client technical version that supports full CSRF protection: " + supportedClientVersion);

			Set<ServiceName> legacySoapServices = soapConfiguration.getUnprotectedLegacyServices();
			System.out.println("Legacy SOAP services: " + CollectionUtil.toString(legacySoapServices, false, false));
		}

		Set<ServiceName> unprotectedSoapServices = soapConfiguration.getUnprotectedServices();
		System.out.println("Unprotected SOAP services: " + CollectionUtil.toString(unprotectedSoapServices, false, false));
	}
}
