/*
 * Exposes deployment administration as a SOAP service: each public method first confirms that the
 * authenticated caller is a deployment administrator, then delegates to DeploymentManager or
 * ClientDeploymentHandler. An editable workspace lives in the HTTP session under one attribute.
 * createWorkspace stores it; addFile, removePackage, revertPackage, validateWorkspace and
 * deployWorkspace read it through getWorkspace; deployWorkspace and discardWorkspace remove it.
 * createWorkspace must therefore run first in a session. exportDistribution and getPackage write
 * bytes into a new downloadable attachment owned by the caller and return its id. Lower-level
 * failures are logged and replaced by a ClientDeploymentException carrying INTERNAL_SERVER_ERROR,
 * so their detail stays in the log.
 */
package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DistributionInfo;
import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2009/05/deployment.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class ClientDeploymentService
{
	/**
	 * Session attribute key shared by createWorkspace, getWorkspace, deployWorkspace and
	 * discardWorkspace; they only cooperate while all of them use this same key.
	 */
	private static final String WORKSPACE = "workspace";
	private static final Logger s_log = LogManager.getLogger(ClientDeploymentService.class.getName());
	private final DeploymentManager m_deploymentManager;
	private final RoleManager m_roleManager;
	private final AttachmentManager m_attachmentManager;
	/**
	 * One storage instance is shared by the handler and by the Distribution built in
	 * exportDistribution, so both reach package content through the same attachment manager.
	 */
	private final AttachmentDeploymentContentStorage m_contentStorage;
	private final ClientDeploymentHandler m_handler;

	/**
	 * Builds the content storage over the given attachment manager and passes that same instance
	 * to the handler instead of creating a second one.
	 */
	public ClientDeploymentService(DeploymentManager deploymentManager, LicenseManager licenseManager, RoleManager roleManager, AttachmentManager attachmentManager,
		UserDirectoryImpl userDirectory, ServiceConfigurationManager serviceConfigurationManager)
	{
		m_deploymentManager = deploymentManager;
		m_roleManager = roleManager;
		m_attachmentManager = attachmentManager;
		m_contentStorage = new AttachmentDeploymentContentStorage(attachmentManager);
		m_handler = new ClientDeploymentHandler(deploymentManager, licenseManager, serviceConfigurationManager, m_contentStorage, userDirectory);
	}

	/**
	 * Adds an uploaded attachment to the session workspace and returns the workspace's updated
	 * lightweight view.
	 */
	@WebMethod
	public LightweightDistribution addFile(@WebParam(name = "attachmentID") Guid attachmentID) throws ClientDeploymentException
	{
		// Declared outside the try so the finally block can tell whether the attachment was taken
		// but never handed over.
		Attachment attachment = null;
		try
		{
			validateArgumentNotNull("attachmentID", attachmentID);
			// The privilege check runs before the attachment is taken, so a refused caller
			// neither locks nor destroys it.
			checkAdministratorPrivileges();
			// An unknown id yields null and an ILLEGAL_ARGUMENT error; attachment stays null, so
			// the finally block has nothing to release.
			attachment = m_attachmentManager.getAttachment(attachmentID);
			if(attachment == null)
			{
				s_log.warn("No attachment with ID " + attachmentID + " found");
				throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_ARGUMENT, "The attachment does not exist");
			}

			// Lock the attachment, unlock it in the finally block
			m_attachmentManager.lock(attachment);

			// Throws ILLEGAL_STATE when createWorkspace has not run in this session; the
			// attachment is already locked at that point.
			ClientDeploymentWorkspace workspace = getWorkspace();
			m_handler.addFile(workspace, new AttachmentDeploymentContent(m_attachmentManager, attachmentID));
			// Handing the content to the handler moves ownership of the attachment to the
			// workspace. Clearing the local stops the finally block from unlocking and destroying
			// it. Every earlier exit after the attachment was taken still discards the upload.
			attachment = null;
			return workspace.getLightweightDistribution();
		}
		catch(IOException | JAXBException | DatatypeConfigurationException | SAXException e)
		{
			s_log.warn("An error occured.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
		finally
		{
			if(attachment != null)
			{
				m_attachmentManager.unlock(attachment);
				if(!m_attachmentManager.destroyAttachment(attachment))
				{
					s_log.warn("Unable to destroy attachment.");
				}
			}
		}
	}

	/**
	 * Empties the named area by asking the deployment manager to undeploy its packages.
	 */
	@WebMethod
	public void clearArea(@WebParam(name = "area") String area) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("area", area);
			checkAdministratorPrivileges();
			m_deploymentManager.undeployPackages(area, true);
		}
		catch(DeploymentException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	/**
	 * Copies by deploying the source area's current distribution id into the destination area; no
	 * new distribution content is produced.
	 */
	@WebMethod
	public void copyArea(@WebParam(name = "sourceArea") String sourceArea, @WebParam(name = "destinationArea") String destinationArea)
		throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("sourceArea", sourceArea);
			validateArgumentNotNull("destinationArea", destinationArea);
			checkAdministratorPrivileges();
			DistributionInfo distribution = m_deploymentManager.getDistributionInArea(sourceArea);
			// An empty source area is reported to the client as INTERNAL_SERVER_ERROR; the
			// explanatory message only reaches the log.
			if(distribution == null)
			{
				String message = "Cannot copy the distribution, the area is empty.";
				s_log.warn(message);
				throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
			}

			m_deploymentManager.deployDistribution(distribution.getDistributionID(), destinationArea);
		}
		catch(DeploymentException e)
		{
			throw toClientDeploymentException(e);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	@WebMethod
	public List<String> getDeploymentAreas() throws ClientDeploymentException
	{
		try
		{
			checkAdministratorPrivileges();
			// Only the area names go back to the client, not the area objects themselves.
			return m_deploymentManager.listDeploymentAreas().stream().map(a -> a.getName()).collect(Collectors.toList());
		}
		catch(DeploymentException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	public String createDeploymentArea(String areaName) throws ClientDeploymentException
	{
		try
		{
			checkAdministratorPrivileges();
			// Unlike the other operations, areaName is not checked for null here before it reaches
			// the deployment manager.
			return m_deploymentManager.createDeploymentArea(areaName);
		}
		catch(DeploymentException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
	}

	@WebMethod
	public LightweightDistribution createWorkspace(@WebParam(name = "area") String area) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("area", area);
			checkAdministratorPrivileges();
			ClientDeploymentWorkspace workspace = m_handler.createWorkspace(area);
			// Replaces any workspace this session already held, so a second createWorkspace call
			// starts over.
			getSession().setAttribute(WORKSPACE, workspace);
			return workspace.getLightweightDistribution();
		}
		catch(DatatypeConfigurationException e)
		{
			s_log.warn("An error occured.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	@WebMethod
	public void deployWorkspace(@WebParam(name = "version") String version, @WebParam(name = "description") String description,
		@WebParam(name = "forceUpdate") boolean forceUpdate) throws ClientDeploymentException
	{
		try
		{
			checkAdministratorPrivileges();
			ClientDeploymentWorkspace workspace = getWorkspace();
			m_handler.deployWorkspace(workspace, version, description, forceUpdate);
			// The workspace is removed only after a successful deploy; if the handler throws, it
			// stays in the session for another attempt.
			getSession().removeAttribute(WORKSPACE);
		}
		catch(RuntimeException ex)
		{

			throw toClientDeploymentException(ex);
		}
	}

	@WebMethod
	public void discardWorkspace() throws ClientDeploymentException
	{
        try
		{
            checkAdministratorPrivileges();
            HttpSession session = getSession();
            ClientDeploymentWorkspace workspace = (ClientDeploymentWorkspace)session.getAttribute(WORKSPACE);
            // A missing workspace is a no-op here, whereas getWorkspace treats it as
            // ILLEGAL_STATE.
            if(workspace != null)
            {
                session.removeAttribute(WORKSPACE);
            }
        }
        catch(RuntimeException e)
        {
            throw toClientDeploymentException(e);
        }
	}

	/**
	 * Packs the area's distribution into one zip attachment: one entry per package, then the
	 * serialized metadata, then the attachment is marked downloadable.
	 */
	@WebMethod
	public Guid exportDistribution(@WebParam(name = "area") String area) throws ClientDeploymentException
	{
		// Both are declared outside the try so the finally block can close the zip and destroy the
		// Distribution on every exit.
		ZipOutputStream zos = null;
		Distribution d = null;
		try
		{
			validateArgumentNotNull("area", area);
			checkAdministratorPrivileges();
			DistributionInfo distribution = m_deploymentManager.getDistributionInArea(area);
			if(distribution == null)
			{
				s_log.warn("Cannot export the distribution, the area is empty.");
				throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
			}

			d = new Distribution(m_deploymentManager, m_contentStorage, distribution);
			List<PackageInfo> packages = m_deploymentManager.getPackageInfoForDistribution(distribution.getDistributionID());
			d.setPackages(packages);

			AttachmentOutputStream aos = m_attachmentManager.createOutputStream();
			zos = new ZipOutputStream(aos);
			ZipEntry entry = null;
			int packageNumber = 0;

			for(Package p : d.getPackages())
			{
				// The counter prefix keeps entry names distinct even when two packages share a
				// name; packages named core and core become Pkg0-core.zip and Pkg1-core.zip.
				entry = new ZipEntry("Pkg" + packageNumber + "-" + p.getName() + ".zip");
				zos.putNextEntry(entry);

				// Each package's input stream is closed before the next entry starts, even when
				// pumping fails.
				InputStream is = null;
				try
				{
					DeploymentContent c = d.getPackageContent(p.getInstanceId());
					is = c.getInputStream();
					StreamPumper.pump(is, zos);
				}
				finally
				{
					StreamUtil.close(is);
				}

				packageNumber++;
			}

			// Metadata is written into the same zip stream after all package entries.
			MetadataSerializer.serialize(d, zos);

			// The header must be set before toAttachment, because it names the download
			// deployment.sdn.
			aos.addAdditionalHeader("Content-Disposition", "attachment; filename=deployment.sdn");

			// Closing the zip stream writes its central directory and also closes the attachment
			// stream beneath it, so the bytes are complete before toAttachment. Setting zos to
			// null stops the finally block from closing it a second time.
			zos.close();
			zos = null;

			// A new attachment with the given bytes its data is created here
			Attachment a = aos.toAttachment();
			a.setOwner(RequestContext.getAuthenticatedPrincipal());
			a.setDownloadable(true);

			return a.getId();
		}
		catch(DeploymentException ex)
		{
			throw toClientDeploymentException(ex);
		}
		catch(RuntimeException ex)
		{
			throw toClientDeploymentException(ex);
		}
		catch(IOException | JAXBException ex)
		{
			s_log.warn("An error occured.", ex);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		finally
		{
			// Closes the zip only on the failure paths, where zos is still set. The Distribution
			// is destroyed on success as well, since it is only used to build the archive.
			StreamUtil.close(zos);
			if(d != null)
			{
				d.destroy();
			}
		}
	}

	@WebMethod
	public LightweightDistribution getDistribution(@WebParam(name = "area") String area) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("area", area);
			checkAdministratorPrivileges();
			Distribution d = m_handler.getDistributionInArea(area);
			// An area without a distribution is not an error here: the client gets null, and the
			// case is logged only at debug level.
			if(d == null)
			{
				if (s_log.isDebugEnabled()) {
					s_log.debug("No distribution found in area: " + area);
				}

				return null;
			}
			return new LightweightDistribution(d, area);
		}
		catch(DeploymentException e)
		{
			throw toClientDeploymentException(e);
		}
		catch (JAXBException | DatatypeConfigurationException | SAXException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	@WebMethod
	public DistributionInfo getDistributionMetaData(@WebParam(name = "area") String area) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("area", area);
			checkAdministratorPrivileges();
			// Returns the manager's result directly, which can be null for an empty area; copyArea
			// and exportDistribution test for exactly that case.
			return m_deploymentManager.getDistributionInArea(area);
		}
		catch(DeploymentException e)
		{
			throw toClientDeploymentException(e);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	@WebMethod
	public Guid getPackage(@WebParam(name = "packageID") String packageID) throws ClientDeploymentException
	{
		AttachmentOutputStream aos = null;
		try
		{
			validateArgumentNotNull("packageID", packageID);
			checkAdministratorPrivileges();
			aos = m_attachmentManager.createOutputStream();
			// The package bytes are streamed straight into attachment storage and are not buffered
			// in this method.
			m_deploymentManager.copyPackageToStream(packageID, aos);

			// A new attachment with the given bytes its data is created here
			Attachment a = aos.toAttachment();
			a.setOwner(RequestContext.getAuthenticatedPrincipal());
			a.setDownloadable(true);
			return a.getId();
		}
		catch(IOException e)
		{
			s_log.error("An exception occurred", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(DeploymentException e)
		{
			throw toClientDeploymentException(e);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
		finally
		{
			// Runs on every path, including after toAttachment has succeeded.
			StreamUtil.close(aos);
		}
	}

	@WebMethod
	public LightweightDistribution removePackage(@WebParam(name = "seriesId") Guid seriesId) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("seriesId", seriesId);
			checkAdministratorPrivileges();
			ClientDeploymentWorkspace workspace = getWorkspace();
			// Removal goes through the handler, while revertPackage below calls the workspace
			// directly; both then return the refreshed view.
			m_handler.removePackage(workspace, seriesId);
			return workspace.getLightweightDistribution();
		}
		catch(DatatypeConfigurationException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	@WebMethod
	public LightweightDistribution revertPackage(@WebParam(name = "seriesId") Guid seriesId) throws ClientDeploymentException
	{
		try
		{
			validateArgumentNotNull("seriesId", seriesId);
			checkAdministratorPrivileges();
			ClientDeploymentWorkspace workspace = getWorkspace();
			workspace.revertPackage(seriesId);
			return workspace.getLightweightDistribution();
		}
		catch(DatatypeConfigurationException e)
		{
			s_log.warn("An exception occurred.", e);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}

	}

	@WebMethod
	public List<DeploymentWarning> validateWorkspace() throws ClientDeploymentException
	{
		try
		{
			checkAdministratorPrivileges();
			// Returns the handler's warning list for the session workspace.
			return m_handler.validate(getWorkspace());
		}
		catch(DeploymentException e)
		{
			throw toClientDeploymentException(e);
		}
		catch(RuntimeException e)
		{
			throw toClientDeploymentException(e);
		}
	}

	/**
	 * Fetches the session workspace. A missing one gives ILLEGAL_STATE with a message the client
	 * can read; an attribute of another type gives INTERNAL_SERVER_ERROR.
	 */
	private ClientDeploymentWorkspace getWorkspace() throws ClientDeploymentException
	{
		try
		{
			HttpSession session = getSession();
			ClientDeploymentWorkspace workspace = (ClientDeploymentWorkspace)session.getAttribute(WORKSPACE);
			if(workspace == null)
			{
				String message = "No workspace associated with the current session.";
				s_log.warn(message);
				throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_STATE, message);
			}

			return workspace;
		}
		catch(ClassCastException ex)
		{
			s_log.error("The workspace associated with the current session has the wrong type.", ex);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * A missing principal is treated as a server configuration problem: it is logged as an error
	 * and reported as INTERNAL_SERVER_ERROR. A principal without the deployment administrator role
	 * gets INSUFFICIENT_PRIVILEGES_ERROR.
	 */
	private void checkAdministratorPrivileges() throws ClientDeploymentException
	{
		UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
		if(user == null)
		{
			s_log.error("No authenticated principal found. This service should require authentication.");
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}

		if(!m_roleManager.isDeploymentAdministrator(user))
		{
			s_log.warn("User principal " + user + " does not have sufficient " +
				"administrator privileges to use the client deployment service");
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INSUFFICIENT_PRIVILEGES_ERROR);
		}
	}

	/**
	 * The servlet API's no-argument getSession creates a session when none exists, so
	 * createWorkspace can start one.
	 */
	private HttpSession getSession()
	{
		return RequestContext.getCurrent().getHttpServletRequest().getSession();
	}

	/**
	 * Returns the exception rather than throwing it, so callers write throw and the compiler sees
	 * that the catch block always exits. Deployment failures are logged at warn level.
	 */
	private static ClientDeploymentException toClientDeploymentException(DeploymentException de)
	{
		s_log.warn("An exception occurred.", de);
		return new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Runtime failures are logged at error level, but the client receives the same
	 * INTERNAL_SERVER_ERROR key as for deployment failures.
	 */
	private static ClientDeploymentException toClientDeploymentException(RuntimeException e)
	{
		s_log.error("A runtime exception occured.", e);
		return new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
	}

	/**
	 * Rejects null with ILLEGAL_ARGUMENT and a message naming the argument; a null area produces
	 * "Null value not allowed for argument area."
	 */
	private static void validateArgumentNotNull(String argumentName, Object value) throws ClientDeploymentException
	{
		if(value == null)
		{
			String message = "Null value not allowed for argument " + argumentName + ".";
			s_log.warn(message);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_ARGUMENT, message);
		}
	}
}
