/*
 * Exposes client deployment operations by coordinating the deployment manager, license manager,
 * service configuration manager, content storage and user directory. The deployment flow runs in
 * order: createWorkspace for an area, seeded from the distribution already deployed there if there
 * is one; addFile for each uploaded package; validate; then deployWorkspace. Area and group
 * administration calls delegate to DeploymentManager, and group names are first resolved to
 * principals through the user directory. Deployment and XML errors met while creating or deploying
 * a workspace are logged, and the caller receives only a ClientDeploymentException with the
 * internal server error key.
 */
package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.deployment.DeploymentArea;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DistributionInfo;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

public final class ClientDeploymentHandler
{
  private final static Logger s_log = LogManager.getLogger(ClientDeploymentHandler.class.getName());
  /**
   * Checked only in deployWorkspace for a non-empty workspace; the fault messages repeat 400 and
   * 50 literally, so change both when changing a limit.
   */
  private static final int MAX_DESCRIPTION_LENGTH = 400;
  private static final int MAX_VERSION_LENGTH = 50;
  private final DeploymentManager m_deploymentManager;
  private final LicenseManager m_licenseManager;
  private final DeploymentContentStorage m_contentStorage;
  private final UserDirectoryImpl m_userDirectory;
  private final ServiceConfigurationManager m_serviceConfigurationManager;

  public ClientDeploymentHandler(DeploymentManager deploymentManager,
                                 LicenseManager licenseManager,
                                 ServiceConfigurationManager serviceConfigurationManager,
                                 DeploymentContentStorage contentStorage,
                                 UserDirectoryImpl userDirectory) {
    m_deploymentManager = deploymentManager;
    m_licenseManager = licenseManager;
    m_serviceConfigurationManager = serviceConfigurationManager;
    m_contentStorage = contentStorage;
    m_userDirectory = userDirectory;
  }

  /**
   * Reads the package's metadata from the content opened as a zip stream, then adds the metadata
   * to the workspace together with the content itself.
   */
  public void addFile(ClientDeploymentWorkspace workspace, DeploymentContent content)
      throws IOException, JAXBException, ClientDeploymentException,
      DatatypeConfigurationException, SAXException
  {
    ZipInputStream zipStream = null;
    try {
      zipStream = new ZipInputStream(content.getInputStream());
      Metadata metadata = MetadataSerializer.deserialize(zipStream, Metadata.class);
      // The stream is closed and nulled before addToWorkspace so it is not held open during the
      // workspace update, and the finally block does not close it twice.
      StreamUtil.close(zipStream);
      zipStream = null;
      metadata.addToWorkspace(workspace, content);
    } finally {
      StreamUtil.close(zipStream);
    }
  }

  public ClientDeploymentWorkspace createWorkspace(String area)
      throws ClientDeploymentException, DatatypeConfigurationException
  {
    try
    {
      final ClientDeploymentWorkspace workspace;
      // A null result means nothing is deployed to the area, which selects the constructor without
      // a distribution.
      Distribution distribution = getDistributionInArea(area);
      if (distribution == null)
      {
        if (s_log.isDebugEnabled())
        {
          s_log.debug("No distribution is deployed to the specified area (" + area
              + "), creating an empty workspace.");
        }
        workspace = new ClientDeploymentWorkspace(m_deploymentManager, m_licenseManager,
            m_serviceConfigurationManager, m_contentStorage, area);
      }
      else
      {
        if (s_log.isDebugEnabled())
        {
          s_log.debug("A distribution is deployed to the specified area (" + area
              + "), create a workspace from it.");
        }
        workspace = new ClientDeploymentWorkspace(m_deploymentManager, m_licenseManager,
            m_serviceConfigurationManager, m_contentStorage, distribution, area);
      }

      return workspace;
    }
    catch (DeploymentException | JAXBException | SAXException e)
    {
      s_log.warn("An error occured while creating a workspace", e);
      // Only the key reaches the client; the cause is available solely in the warning log.
      throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
    }
  }

  public String createDeploymentArea(String areaName) throws DeploymentException
  {
    return m_deploymentManager.createDeploymentArea(areaName);
  }

  /**
   * A name that parses as a user-and-domain name is looked up in its own domain; any other name is
   * looked up in the directory's default domain.
   */
  public GroupPrincipalImpl getGroupPrincipal(String groupName) throws DirectoryException {
    CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(groupName);
    final GroupPrincipalImpl group;
    if (userAndDomainName != null) {
      group = m_userDirectory.getGroupPrincipal(userAndDomainName.getName(),
          userAndDomainName.getDomainName());
    } else {
      group = m_userDirectory.getGroupPrincipal(groupName, m_userDirectory.getDefaultDomainName());
    }
    // Callers such as setAreaForGroup and removeAreaForGroup therefore never receive null and need
    // no null check.
    if (group == null) {
      throw new DirectoryException("The group '" + groupName + "' does not exist");
    }
    return group;
  }

  public int deleteDeploymentArea(String areaName) throws DeploymentException
  {
    // The in-use check runs before the delete, so an area that is still in use makes this method
    // throw instead of being deleted.
    m_deploymentManager.validateAreaIsNotInUse(areaName);
    return m_deploymentManager.deleteDeploymentArea(areaName);
  }

  public void setDefaultDeploymentArea(String areaName) throws DeploymentException
  {
    m_deploymentManager.setDefaultDeploymentArea(areaName);
  }

  public void setAreaForGroup(String groupName, String area) throws DeploymentException,
          DirectoryException
  {
    GroupPrincipalImpl principal = getGroupPrincipal(groupName);
    m_deploymentManager.setDeploymentAreaForGroup(area, principal);
  }

  public boolean removeAreaForGroup(String groupName) throws DeploymentException,
          DirectoryException
  {
    GroupPrincipalImpl principal = getGroupPrincipal(groupName);
    return m_deploymentManager.removeDeploymentAreaForGroup(principal);
  }

  public int removeAreasForAllGroups() throws DeploymentException
  {
    return m_deploymentManager.removeDeploymentAreasForAllGroups();
  }

  public List<DeploymentArea> listDeploymentAreas() throws DeploymentException
  {
    try
    {
      return m_deploymentManager.listDeploymentAreas();
    }
    catch (DeploymentException e)
    {
      // Wraps the failure in a fixed message and keeps the original exception as the cause.
      throw new DeploymentException("Could not list deployment areas.", e); //$NON-NLS-1$
    }
  }

  public String getDefaultDeploymentArea() throws DeploymentException
  {
    return m_deploymentManager.getDefaultDeploymentAreaName();
  }

  public boolean removePackage(ClientDeploymentWorkspace workspace, Guid seriesId)
  {
    return workspace.removePackage(seriesId);
  }

  public void deployWorkspace(ClientDeploymentWorkspace workspace, String version,
                              String description, boolean forceUpdate)
      throws ClientDeploymentException
  {
    try
    {
      // An empty workspace undeploys the area's packages; version and description are then ignored
      // and are not length-checked.
      if (workspace.isEmpty())
      {
        m_deploymentManager.undeployPackages(workspace.getArea(), true);
      } else {
        // A null version passes, while a 51-character version is rejected before any validation or
        // deployment work is done.
        if (version != null && version.length() > MAX_VERSION_LENGTH) {
          throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_ARGUMENT,
              "The version cannot be longer than 50 characters");
        }
        if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
          throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_ARGUMENT,
              "The description cannot be longer than 400 characters.");
        }
        // Any single warning blocks deployment; forceUpdate is only passed to deploy and does not
        // bypass this check.
        final List<DeploymentWarning> warnings = workspace.validate();

        if (!warnings.isEmpty())
        {
          throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_STATE,
              "Unable to deploy. The distribution is invalid.");
        }

        workspace.deploy(version, description, forceUpdate);
      }
    }
    catch (DeploymentException e)
    {
      s_log.warn("An exception occurred.", e);
      throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
    }
  }

  public void removeAllPackages(ClientDeploymentWorkspace workspace) throws DeploymentException
  {
    workspace.removeAllPackages();
  }

  public List<DeploymentWarning> validate(ClientDeploymentWorkspace workspace)
      throws ClientDeploymentException, DeploymentException
  {
    return workspace.validate();
  }

  public Distribution getDistributionInArea(String area) throws DeploymentException, JAXBException,
      SAXException
  {
    // Returns null when the area has no distribution, which is how createWorkspace decides to
    // start an empty workspace.
    final DistributionInfo distributionInfo = m_deploymentManager.getDistributionInArea(area);
    if (distributionInfo == null) {
      return null;
    }
    // The stored metadata XML string is encoded as UTF-8 bytes so JAXBTool can read it back as a
    // Distribution.
    Distribution distribution = JAXBTool
        .deserialize(new ByteArrayInputStream(distributionInfo.getMetaDataXML().getBytes(
            StandardCharsets.UTF_8)), Distribution.class, false);
    // The deserialized Distribution does not have the deployment manager, so it is attached here
    // before the Distribution is returned.
    distribution.setDeploymentManager(m_deploymentManager);
    return distribution;
  }
}
