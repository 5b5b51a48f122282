/*
 * Stores or clears a site's public address directly in the database through SiteManager, rather
 * than editing a configuration file. run warns about the two deprecated arguments, loads the site,
 * then takes one of two branches: a given URL is normalized and validated before the site
 * properties are marked as configured, while no URL clears both the flag and the address. The
 * properties are written back in one updateSiteProperties call, and parse or site errors are
 * rethrown as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

@Command(
  name = "set-public-address",
  nameAliases =
  {"config-public-endpoint", "config-public-address"},
  group = "various",
  properties =
  {"m_configFile", "m_bootstrapConfigFile", "m_toolPassword",
   "m_siteName", "m_enabled", "m_url"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetPublicAddressCommand")
public class SetPublicAddressCommand extends AbstractDatabaseCommand {

  @CommandArgument(labels =
  {"-c", "--configuration"}, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.configuration", hidden = true)
  private String m_configFile;

  @CommandArgument(labels =
  {"-s", "--site-name"}, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.site-name", autoDocument = false)
  private String m_siteName;

  @CommandArgument(labels =
  {"-e", "--enabled"}, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.configured", hidden = true)
  private Boolean m_enabled;

  @CommandArgument(
    labels =
    {"-u", "--url"},
    labelAliases =
    {"--endpoint-url"},
    flag = true,
    required = false)
  @CommandArgumentHelp(sectionKey = "arg.url", autoDocument = false)
  private String m_url;

  @Override
  public void run() throws CommandException {
    // The deprecated --configuration and --enabled values are only reported; neither one affects
    // what is written.
    if (!StringUtil.isEmpty(m_configFile)) {
      System.err.println("Warning: The --configuration argument is deprecated. This command no longer operates on a configuration, instead it writes directly to the database.");
    }
    if (m_enabled != null) {
      System.err.println("Warning: The --enabled argument is deprecated. This command no longer operates on a configuration, instead it writes directly to the database.");
    }
    try {
      SiteManager siteManager = new SiteManager(getPoolingDataSource(), null);

      Site site = getSite(siteManager, m_siteName);

      // Null and empty URLs both go down the clearing branch.
      final boolean addressSpecified = !StringUtil.isEmpty(m_url);
      if (addressSpecified) {

        if (!m_url.trim().endsWith("/")) {
          m_url += "/";
        }

        URI uri = new URI(m_url);
        if (!uri.isAbsolute()) {
          throw new CommandException("The URL must be absolute. Use the following format: http[s]://host[:port]/");
        }
        if (!"/".equals(uri.getPath())) {
          throw new CommandException("The URL should not include a path. Use the following format: http[s]://host[:port]/");
        }

        // The configured flag and the address are always set together, so they cannot disagree.
        site.getProperties().setPublicAddressConfigured(true);
        site.getProperties().setPublicAddress(uri.toString());

      } else {

        site.getProperties().setPublicAddressConfigured(false);
        site.getProperties().setPublicAddress(null);
      }

      // Nothing is persisted before this call, so any validation failure above leaves the stored
      // site unchanged.
      siteManager.updateSiteProperties(site);

      if (addressSpecified) {
        System.out.println("The public address was set successfully");
      } else {
        System.out.println("The public address was cleared successfully - it will be automatically determined each time a Tortenex Server that belongs to the site starts up");
      }
    } catch (URISyntaxException ex) {
      // Raised by the URI constructor, for example for a URL containing spaces.
      throw new CommandException("The URL could not be parsed: " + ex.getMessage(), ex);
    } catch (SiteException ex) {
      throw new CommandException("Unable to set the public address: " + ex.getMessage(), ex);
    }
  }
}
