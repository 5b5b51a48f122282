/*
 * Uploads a locally edited service configuration directory to the database, either creating a new
 * configuration or replacing one with the same name. run checks the source directory, reads
 * module.xml into metadata and picks the configuration name. It then looks up an existing
 * configuration and reuses its ID or generates a new one. Next it rewrites module.xml with that ID
 * and name, zips the whole directory into a temporary file and passes the archive to
 * updateConfiguration or importConfiguration, optionally deleting the source directory afterwards.
 * The rewrite must precede zipping, because the archive carries module.xml and both upload methods
 * read the ID from the same metadata object.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.JAXBTool;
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
import com.tortenex.ws.deployments.ClientModuleMetadata;
import com.tortenex.ws.deployments.ConfigurationClientModuleMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

@Command(
  name = "import-service-config",
  group = "services",
  properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_configName", "m_deleteDirectory", "m_sourceDir"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.services.ImportServiceConfigCommand")
public class ImportServiceConfigCommand extends AbstractDatabaseCommand
{
  private static final Logger s_log = LogManager.getLogger(ImportServiceConfigCommand.class.getName());
  // Overrides the name from module.xml; only a null value, not an empty one, falls back to the
  // metadata name.
  @CommandArgument(labels={"-n", "--config-name"}, flag=true, required=false)
    @CommandArgumentHelp(sectionKey="arg.config-name") private String m_configName;
  // When set, the source directory is removed after the upload; a failed deletion only warns and
  // does not fail the command.
  @CommandArgument(labels={"-d", "--delete-directory"}, flag=true, hasExplicitValue=false, required=false, defaultValue="false")
    @CommandArgumentHelp(sectionKey="arg.delete-directory") private boolean m_deleteDirectory;
  @CommandArgument(labels="source directory", required=false, defaultValue="config")
    @CommandArgumentHelp(sectionKey="arg.source-dir") private String m_sourceDir;

  @Override
  public void run() throws CommandException
  {
    File sourceDir = getSourceDirectory();

    File tempFile;
    try
    {
      tempFile = FileUtils.createTempFile("imp");
    }
    catch (IOException e)
    {
      throw new CommandException("Unable to create temporary file: " + e.getMessage(), e);
    }

    File moduleXmlFile = new File(sourceDir, "module.xml");

    ServiceConfigurationManager scm;
    try
    {
      scm = new ServiceConfigurationManagerFactory(getPoolingDataSource()).create();
    }
    catch (ServerInitializationException e)
    {
      throw new CommandException("Error while importing configuration: " + e.getMessage(), e);
    }
    ConfigurationClientModuleMetadata metadata = loadMetadata(moduleXmlFile);
    String configName = (m_configName == null) ? metadata.getName() : m_configName;

    ServiceConfiguration existingConfig = getExistingConfig(scm, configName);
    // Reusing the existing ID makes the upload replace that configuration; a fresh Guid makes it a
    // new one.
    Guid configId = (existingConfig == null) ? new Guid() : existingConfig.getId();

    // Checked before module.xml is rewritten, so a mismatch leaves the source files untouched; for
    // example a directory exported for capability A, imported under the name of a configuration
    // with capability B, fails here.
    if (existingConfig != null && !metadata.getCapability().equals(existingConfig.getCapability()))
    {
      throw new CommandException("Cannot update an existing configuration " +
                                 "with a configuration for a different capability, please specify a different name.");
    }

    updateMetadata(moduleXmlFile, metadata, configId, configName);
    zipDirectory(sourceDir, tempFile);
    getConfiguration();

    if (existingConfig != null)
      updateConfiguration(scm, tempFile, metadata);
    else
      importConfiguration(scm, tempFile, metadata);

    // Reached only when the upload returned normally, since every failure above throws
    // CommandException first.
    if (m_deleteDirectory)
    {
      s_log.debug("Deleting the imported configuration directory");
      if (FileUtils.deleteFile(sourceDir))
        s_log.debug("Successfully deleted the imported configuration directory");
      else
      {
        System.err.println("Unable to delete the imported configuration directory. Please remove it manually.");
        s_log.warn("Unable to delete the imported configuration directory");
      }
    }

    System.out.println("Successfully imported service configuration '" + metadata.getName() + "'" +
                       ((existingConfig == null) ? "" : ", overwriting the existing configuration with the same name"));
  }

  private ServiceConfiguration getExistingConfig(ServiceConfigurationManager scm, String configName) throws CommandException
  {
    try
    {
      return scm.getConfiguration(configName);
    }
    catch (ServiceConfigurationException e)
    {
      throw new CommandException("Error while importing configuration: " + e.getMessage(), e);
    }
  }

  private File getSourceDirectory()
  {
    File sourceDir = new File(m_sourceDir);
    String sourcePath = sourceDir.getAbsolutePath();

    // isDirectory is tested first; exists then only decides which error message fits, a plain file
    // or a missing path.
    if (!sourceDir.isDirectory())
    {
      if (sourceDir.exists())
        throw new CommandException("The specified source directory exists, but is not a directory: '" + sourcePath + "'");
      else
        throw new CommandException("The specified source directory does not exist: '" + sourcePath + "'");
    }

    s_log.debug("Importing the service configuration in directory '" +  sourcePath + "'");

    return sourceDir;
  }

  private void updateConfiguration(ServiceConfigurationManager scm, File tempFile, ConfigurationClientModuleMetadata metadata) throws CommandException
  {
    FileInputStream is = null;
    try
    {
      // metadata.getId() holds the ID set by updateMetadata, i.e. that of the existing
      // configuration; default configurations are refused and must be imported under a new name.
      if (scm.isDefaultConfig(metadata.getId()))
      {
        throw new CommandException("Default configurations cannot be updated, please specify a new " +
                                   "name for the configuration using the --config-name argument");
      }
      is = new FileInputStream(tempFile);
      scm.updateConfiguration(metadata.getId(), is, false);
    }
    catch (FileNotFoundException | ServiceConfigurationException e)
    {
      throw new CommandException("Error updating configuration: " + e.getMessage(), e);
    }
    finally
    {
      StreamUtil.close(is);
    }
  }

  // The ID, name, capability, version and package ID come from the rewritten metadata, so a new
  // configuration is stored under the chosen name and the generated Guid.
  private void importConfiguration(ServiceConfigurationManager scm, File tempFile, ConfigurationClientModuleMetadata metadata) throws CommandException
  {
    FileInputStream is = null;
    try
    {
      is = new FileInputStream(tempFile);
      scm.importConfiguration(metadata.getId(),
                              metadata.getName(),
                              metadata.getCapability(),
                              metadata.getVersion(),
                              metadata.getPackageId(),
                              is);
    }
    catch (FileNotFoundException | ServiceConfigurationException e)
    {
      throw new CommandException("Error importing configuration: " + e.getMessage(), e);
    }
    finally
    {
      StreamUtil.close(is);
    }
  }

  private static void updateMetadata(File moduleXmlFile, ConfigurationClientModuleMetadata metadata, Guid configId, String configName)
  {
    FileOutputStream os = null;
    try
    {
      // Opening the stream truncates module.xml, which works because loadMetadata already read its
      // content into the metadata object.
      os = new FileOutputStream(moduleXmlFile);
      metadata.setId(configId);
      metadata.setName(configName);
      JAXBTool.serialize(metadata, os);
    }
    catch (IOException | JAXBException e)
    {
      throw new CommandException("Unable to update metadata: " + e.getMessage(), e);
    }
    finally
    {
      StreamUtil.close(os);
    }
  }

  private static ConfigurationClientModuleMetadata loadMetadata(File moduleXmlFile) throws CommandException
  {
    FileInputStream is = null;
    try
    {
      is = new FileInputStream(moduleXmlFile);
      // Deserialized against the base ClientModuleMetadata type, then cast to the configuration
      // subtype whose capability, version and package ID the upload needs.
      return (ConfigurationClientModuleMetadata)JAXBTool.deserialize(is, ClientModuleMetadata.class, false);
    }
    catch (IOException | JAXBException | SAXException e)
    {
      throw new CommandException("Unable to load metadata: " + e.getMessage(), e);
    }
    finally
    {
      StreamUtil.close(is);
    }
  }

  // The source directory serves both as the base and as the starting directory, so entry names are
  // relative to it.
  private static void zipDirectory(File sourceDir, File targetFile) throws CommandException
  {
    ZipOutputStream os = null;
    try
    {
      os = new ZipOutputStream(new FileOutputStream(targetFile));
      zipDirectory(sourceDir.toPath(), sourceDir.toPath(), os);
    }
    catch (IOException e)
    {
      throw new CommandException("Unable to create ZIP file from the configuration directory: " + e.getMessage(), e);
    }
    finally
    {
      StreamUtil.close(os);
    }
  }

  // Recurses into subdirectories while keeping baseDir fixed, so each file's entry name is its
  // path relative to the source root; for example config/sub/a.xml becomes entry "sub/a.xml" and
  // module.xml stays at the archive root. Directories get no entries of their own, so empty
  // directories are left out.
  private static void zipDirectory(Path baseDir, Path directoryPath, ZipOutputStream os) throws IOException
  {
    DirectoryStream<Path> ds = null;

    try
    {
      ds = Files.newDirectoryStream(directoryPath);
      for (Path entry : ds)
      {
        if (Files.isDirectory(entry))
        {
          zipDirectory(baseDir, entry, os);
        }
        else
        {
          FileInputStream is = new FileInputStream(entry.toFile());
          os.putNextEntry(new ZipEntry(baseDir.relativize(entry).toString()));
          StreamPumper.pump(is, os);
          os.closeEntry();
        }
      }
    }
    finally
    {
      StreamUtil.close(ds);
    }
  }
}
