/*
 * Exports one stored service configuration from the database as a ZIP archive and unpacks it into
 * a local directory for editing. run first resolves the configuration ID, from either a name or a
 * capability plus deployment area. It then streams the export into a temporary file through
 * downloadConfiguration, prepares the destination with getDestinationDirectory and extracts the
 * file entries with unzipFile and unzipEntry. The argument fields are filled from the command line
 * before run, and failures surface as CommandException.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.util.FileUtils;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.Logger;

@Command(
  name = "export-service-config",
  group = "services",
  properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_configName", "m_capability", "m_deploymentAreaName", "m_force", "m_destinationDir"}
)
@CommandHelp(
  resourceBundle = "com.tortenex.server.config.services.ExportServiceConfigCommand",
  sectionKeys = "examples"
)
public class ExportServiceConfigCommand extends AbstractDatabaseCommand
{
  private static final Logger s_log = LogManager.getLogger(ExportServiceConfigCommand.class.getName());
  @CommandArgument(labels={"-c", "--config-name"}, flag=true, required=false)
    @CommandArgumentHelp(sectionKey="arg.config-name", autoDocument=false) private String m_configName;
  @CommandArgument(labels={"-a", "--capability"}, flag=true, required=false)
    @CommandArgumentHelp(sectionKey="arg.capability", autoDocument=false) private String m_capability;
  @CommandArgument(labels={"-d", "--deployment-area"}, flag=true, required=false)
    @CommandArgumentHelp(sectionKey="arg.deployment-area", autoDocument=false) private String m_deploymentAreaName;
  // When set, an existing destination directory is deleted and recreated; without it, an existing
  // directory aborts the export.
  @CommandArgument(labels={"-f", "--force"}, flag=true, hasExplicitValue=false, required=false, defaultValue="false")
    @CommandArgumentHelp(sectionKey="arg.force") private boolean m_force;
  // Positional argument; a relative value such as the default "config" resolves against the
  // working directory.
  @CommandArgument(labels="destination directory", required=false, defaultValue="config")
    @CommandArgumentHelp(sectionKey="arg.destination-dir") private String m_destinationDir;

  @Override
  public void run() throws CommandException
  {
    try
    {
      ServiceConfigurationManager scm = new ServiceConfigurationManagerFactory(getPoolingDataSource()).create();
      // The ID is resolved before any file work, so conflicting or missing arguments fail without
      // creating a temporary file.
      Guid configId = getConfigurationId(scm);

      getConfiguration();
      File tempFile;
      try
      {
        tempFile = FileUtils.createTempFile("exp");
      }
      catch (IOException e)
      {
        throw new CommandException("Unable to create temporary file: " + e.getMessage(), e);
      }

      downloadConfiguration(scm, configId, tempFile);
      // The destination is prepared only after the download returned, so with --force an existing
      // directory is deleted only once the archive has been written.
      File destDir = getDestinationDirectory();
      unzipFile(tempFile, destDir);

      String msg = "Successfully exported the service configuration to directory '";
      // Only the exact default "config" is echoed as given; any other value is shown as an
      // absolute path.
      if ("config".equals(m_destinationDir))
        msg += m_destinationDir;
      else
        msg += destDir.getAbsolutePath();
      msg += "'. After editing the configuration please run the 'import-service-config' command.";

      System.out.println(msg);
    }
    catch (ServiceConfigurationException | IOException | ServerInitializationException e)
    {
      throw new CommandException("Error while exporting service configuration: " + e.getMessage(), e);
    }
  }

  // Two lookup modes: a name alone, or capability and deployment area together. For example "-c
  // myconfig" returns that configuration's ID, "-a X -d Y" returns the default ID for that pair,
  // while "-c myconfig -a X" or "-a X" alone raise a CommandException.
  private Guid getConfigurationId(ServiceConfigurationManager scm) throws ServiceConfigurationException
  {
    if (!StringUtil.isEmpty(m_configName))
    {
      if ((!StringUtil.isEmpty(m_capability) || !StringUtil.isEmpty(m_deploymentAreaName)))
        throw new CommandException("The --config-name and the pair of " +
                                   "--capability and --deployment-area arguments are mutually exclusive");

      ServiceConfiguration config = scm.getConfiguration(m_configName);
      if (config == null)
        throw new CommandException("No service configuration with the given name found");
      return config.getId();
    }

    if (StringUtil.isEmpty(m_capability) || StringUtil.isEmpty(m_deploymentAreaName))
      throw new CommandException("Either --config-name or --capability and --deployment-area must be specified");

    Guid configId = scm.getDefaultConfigurationId(m_capability, m_deploymentAreaName);
    if (configId == null)
      throw new CommandException("No default service configuration for the given capability and deployment area found");

    return configId;
  }

  // A plain file at the path aborts, and so does an existing directory unless --force is set, in
  // which case it is deleted first. In every case that gets past these checks the path no longer
  // exists when mkdirs runs, so a false result means the directory could not be created.
  private File getDestinationDirectory()
  {
    File destDir = new File(m_destinationDir);
    String destPath = destDir.getAbsolutePath();

    if (destDir.exists() && !destDir.isDirectory())
    {
      throw new CommandException("The specified destination " + destPath + " already exists, but is not a directory");
    }
    else if (destDir.isDirectory() && !m_force)
    {
      throw new CommandException("The specified destination " + destPath + " already exists (use the --force flag to overwrite the existing directory)");
    }
    else if (destDir.isDirectory())
    {
      s_log.debug("Exporting the service configuration to the directory " + destPath + " (replacing existing directory)");
      if (!FileUtils.deleteFile(destDir))
      {
        throw new CommandException("Unable to delete existing directory " + destPath);
      }
    }
    else
    {
      s_log.debug("Exporting the service configuration to the directory " + destPath);
    }

    if (!destDir.mkdirs())
      throw new CommandException("Unable to create destination directory " + destPath);

    return destDir;
  }

  // The stream is closed in finally whether or not the export throws, so the temporary file is
  // closed before unzipFile reads it.
  private static void downloadConfiguration(ServiceConfigurationManager scm, Guid configId, File tempFile) throws ServiceConfigurationException, FileNotFoundException
  {
    FileOutputStream os = null;
    try
    {
      os = new FileOutputStream(tempFile);
      scm.exportConfiguration(configId, os);
    }
    finally
    {
      StreamUtil.close(os);
    }
  }

  private static void unzipFile(File tempFile, File destinationDir) throws IOException
  {
    ZipInputStream is = null;
    try
    {
      is = new ZipInputStream(new FileInputStream(tempFile));

      // Directory entries are skipped and not counted; directories come only from the parent paths
      // of file entries, so empty directories in the archive are not reproduced.
      int entries = 0;
      ZipEntry zipEntry = null;
      while ((zipEntry = is.getNextEntry()) != null)
      {
        if (!zipEntry.isDirectory())
        {
          unzipEntry(is, destinationDir, zipEntry.getName());
          entries++;
        }
      }

      s_log.debug("Unzipped " + entries + " entries");
    }
    finally
    {
      StreamUtil.close(is);
    }
  }

  private static void unzipEntry(ZipInputStream is, File destinationDir, String filename) throws IOException
  {
    FileOutputStream os = null;
    try
    {
      File entryFile = FileUtils.getSandboxedFile(destinationDir, filename);

      File parentFile = new File(entryFile.getParent());
      // Parents are created on demand because directory entries were skipped and a file may arrive
      // before any sibling in its folder.
      if (!parentFile.exists() && !parentFile.mkdirs())
        throw new CommandException("Unable to create directory '" + parentFile.getPath() + "'");

      os = new FileOutputStream(entryFile);
      // Only the per-entry output stream is closed here; the ZIP stream must stay open because
      // unzipFile reads the next entry from it.
      StreamPumper.pumpWithoutClosing(is, os);
    }
    finally
    {
      StreamUtil.close(os);
    }
  }
}
