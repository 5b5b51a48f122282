/*
 * Manages deployment areas and lets each client edit an area's distribution before saving it. Area
 * operations such as create, rename, delete, default and group assignment go straight to the
 * deployment manager. Distribution edits go to a ClientDeploymentWorkspace kept in the caller's
 * HTTP session under the area GUID plus "_workspace". getWorkspace builds that workspace lazily
 * from the stored distribution metadata. Add, remove and revert calls change it and return a
 * name-sorted DTO, and saving validates and deploys it, then drops it from the session so the next
 * call reloads from storage. Lower-level checked failures are mostly rethrown as
 * DeploymentException with the original message.
 */
package com.tortenex.ws.deployments;

import com.tortenex.gwt.shared.adm.DeploymentDistributionDTO;
import com.tortenex.gwt.shared.adm.DeploymentPackageDTO;
import com.tortenex.logging.LogManager;
import com.tortenex.server.common.domain.Platform;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.deployment.DeploymentArea;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DistributionInfo;
import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.xml.sax.SAXException;

/**
 *
 * Main Service class for the deployment service.
 * The workspace for an area is kept in the HTTP session of the calling client.
 *
 */
public class DeploymentService {
    /**
     * Both limits are enforced by saveDistribution before any workspace is touched. The error
     * messages there repeat the numbers 50 and 400, so a change here must be made there too.
     */
    private static final int MAX_VERSION_LENGTH = 50;
    private static final int MAX_DESCRIPTION_LENGTH = 400;

    private static final Logger log = LogManager.getLogger(DeploymentService.class.getName());
    /**
     * Appended to an area's GUID string to form the session key. Each session therefore holds at
     * most one workspace per area, and the key stays the same when the area is renamed.
     */
    private static final String WORKSPACE_ATTRIBUTE = "_workspace";

    private final DeploymentManager deploymentManager;
    private final LicenseManager licenseManager;
    private final AttachmentManager attachmentManager;
    private final UserDirectoryImpl userDirectory;
    private final RoleManager roleManager;
    private final ServiceConfigurationManager serviceConfigurationManager;

    public DeploymentService(DeploymentManager deploymentManager, LicenseManager licenseManager, AttachmentManager attachmentManager, UserDirectoryImpl userDirectory, ServiceConfigurationManager serviceConfigurationManager) {
        this.deploymentManager = deploymentManager;
        this.licenseManager = licenseManager;
        this.attachmentManager = attachmentManager;
        this.userDirectory = userDirectory;
        // The role manager is read once from the user directory at construction rather than being
        // passed in separately.
        this.roleManager = userDirectory.getRoleManager();
        this.serviceConfigurationManager = serviceConfigurationManager;
    }

    /**
     * Get the deployment areas that are accessible to the given user/group.
     */
    public List<String> getAccessibleAreas(String assessorType, String accessorId) throws DeploymentException {
        try {
            // The id is looked up as a user principal before the accessor type is checked.
            UserPrincipalImpl principal = this.userDirectory.getUserPrincipal(new Guid(accessorId));
            // Callers of type "Group" and deployment administrators get every area name. The ||
            // short-circuits, so the role check runs only for non-group callers. Other users get
            // only the areas the manager assigns to them.
            if ("Group".equals(assessorType) || this.roleManager.isDeploymentAdministrator(principal)) {
                return this.deploymentManager.listDeploymentAreas().stream().map(a -> a.getName()).collect(Collectors.toList());
            } else {
                return this.deploymentManager.getDeploymentAreasForUser(principal, false);
            }
        } catch (DirectoryException de) {
            // Directory failures are rewrapped with the same message text; the other group and
            // user lookups below do the same.
            throw new DeploymentException(de.getMessage().toString());
        }
    }

    /**
     * Get the deployment area that is assigned to the given group.
     */
    public String getAccessibleAreaForGroup(String id) throws DeploymentException {
        try {
            // Resolves the group principal by GUID and returns the area the manager reports for
            // it.
            GroupPrincipalImpl principal = this.userDirectory.getGroupPrincipal(new Guid(id));
            return this.deploymentManager.getDeploymentAreaForGroup(principal);
        } catch (DirectoryException de) {
            throw new DeploymentException(de.getMessage().toString());
        }
    }

    /**
     * Get all deployment areas.
     */
    public List<DeploymentArea> getAreas() throws DeploymentException {
        return this.deploymentManager.listDeploymentAreas();
    }

    /**
     * Associate a deployment area to a group, removing any existing association if the area parameter is null.
     */
    public String setDeploymentAreaForGroup(String groupArea, String groupId) throws DeploymentException {
        try {
            GroupPrincipalImpl principal = this.userDirectory.getGroupPrincipal(new Guid(groupId));
            // A non-null area assigns it to the group and returns the manager's result. Null means
            // unassign: it returns the group id on success and throws if the manager reports
            // nothing was removed.
            if (groupArea != null) {
                return this.deploymentManager.setDeploymentAreaForGroup(groupArea, principal);
            } else if (this.deploymentManager.removeDeploymentAreaForGroup(principal)) {
                return groupId;
            } else {
                throw new DeploymentException("Could not remove assigned deployment area from group");
            }
        } catch (DirectoryException de) {
            throw new DeploymentException(de.getMessage().toString());
        }
    }

    /**
     * Returns true if administrator
     */
    public boolean isDeploymentAdministrator() {
        // Checks the principal authenticated for the current request, not a supplied id, so this
        // needs a request context bound to the calling thread.
        UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
        return this.roleManager.isDeploymentAdministrator(user);
    }

    public String getDefaultDeploymentArea() throws DeploymentException {
        return this.deploymentManager.getDefaultDeploymentAreaName();
    }

    public String setDefaultDeploymentArea(String areaName) throws DeploymentException {
        return this.deploymentManager.setDefaultDeploymentArea(areaName);
    }

    public String addDeploymentArea(String newAreaName) throws DeploymentException {
        String createdArea = this.deploymentManager.createDeploymentArea(newAreaName);
        log.debug("Deployment area: " + newAreaName + " created.");
        return createdArea;
    }

    public void removeDeploymentArea(String [] deploymentAreas) throws DeploymentException {
        // All areas are checked first, so one area still in use aborts the whole batch before
        // anything is deleted. Example: with ["A","B"] and B in use, this throws before A's
        // packages are undeployed.
        for (String deploymentArea : deploymentAreas) {
            this.deploymentManager.validateAreaIsNotInUse(deploymentArea);
        }
        for (String deploymentArea : deploymentAreas) {
            // For each area, the packages are undeployed and this session's workspace dropped,
            // then the area is deleted. discardWorkspace looks the GUID up by area name, so it
            // runs before deletion.
            doRemoveDistribution(deploymentArea);
            this.deploymentManager.deleteDeploymentArea(deploymentArea);
        }
    }

    public String renameDeploymentArea(String oldAreaName, String newAreaName) throws DeploymentException {
        // The GUID is captured before renaming because the session key is GUID-based. Only the
        // calling session's workspace gets the new name; other sessions are not touched here.
        String areaId = this.deploymentManager.getAreaGuid(oldAreaName).toString();
        String renamedArea = this.deploymentManager.renameDeploymentArea(oldAreaName, newAreaName);
        log.debug("Renaming deployment area '" + oldAreaName + "' to '" + renamedArea + "'");
        HttpSession session = RequestContext.getCurrent().getHttpServletRequest().getSession();
        // Uses the same key format as WORKSPACE_ATTRIBUTE builds in getWorkspace.
        ClientDeploymentWorkspace workspace = (ClientDeploymentWorkspace) session.getAttribute(areaId + "_workspace");
        if (workspace != null) {
            workspace.setArea(newAreaName);
        }
        return renamedArea;
    }

    /**
     * Get the distribution for a given area.
     */
    public DeploymentDistributionDTO getDeploymentDistributionDTO(String areaName) throws DeploymentException {
        // Reflects unsaved edits. getWorkspace creates and stores a workspace on first access, so
        // even viewing an area allocates one in the session.
        ClientDeploymentWorkspace workspace = getWorkspace(areaName);
        Distribution distribution = workspace.getDistribution();
        return createDTO(distribution, areaName);
    }

    public Collection<Package>getSoftwarePackages(String areaName) throws DeploymentException {
        // Reads the persisted distribution, not the session workspace, so unsaved edits are not
        // visible here. Returns null when the area has no distribution.
        Distribution distribution = getDistributionInArea(areaName);
        if (distribution == null) {
            return null;
        }
        return distribution.getPackages();

    }

    public Collection<DeploymentArea> getDeploymentAreaInfo() throws DeploymentException {
        return this.deploymentManager.getDeploymentAreaInfo();
    }

    public Map<String, Guid> getCapabilitiesForDeploymentArea(String areaName, Platform intendedPlatform) throws DeploymentException {
        Guid areaGuid = this.deploymentManager.getAreaGuid(areaName);
        // Capabilities come from the stored distribution only when the area reports ready;
        // otherwise this throws instead of returning an empty map.
        if (this.deploymentManager.isAreaReady(areaGuid)) {
            Collection<Package> softwarePackages = getSoftwarePackages(areaName);
            return getCapabilitiesFromSoftwarePackages(intendedPlatform, softwarePackages);
        }
        throw new DeploymentException("The area " + areaName + " is not ready for use.");
    }

    public boolean isAreaReady(String areaName) throws DeploymentException {
        Guid areaGuid = this.deploymentManager.getAreaGuid(areaName);
        return this.deploymentManager.isAreaReady(areaGuid);
    }

    public Map<String, Guid> getCapabilitiesFromSoftwarePackages(Platform intendedPlatform, Collection<Package> softwarePackages) {
        // Maps capability name to module id. A null or empty collection yields an empty map.
        Map<String, Guid> capabilities = new HashMap<String, Guid>();

        if (!CollectionUtils.isEmpty(softwarePackages)) {
            for (Package packageEntry : softwarePackages) {
                ClientModuleMetadata cmm = packageEntry.getClientModuleMetadata();
                // Packages are skipped if they have no client module metadata, have an empty
                // capability, or target a different platform. If two matching packages declare the
                // same capability, the one iterated later overwrites the earlier id.
                if (cmm != null && !StringUtils.isEmpty(cmm.getCapability()) && cmm.getIntendedPlatform() == intendedPlatform) {
                    capabilities.put(cmm.getCapability(), cmm.getId());
                }
            }
        }
        return capabilities;
    }

    /**
     * Add a package to the workspace.
     */
    public DeploymentDistributionDTO addFile(String attachentId, String area) throws DeploymentException {
        try {
            // content doubles as an ownership flag: while it is non-null, the finally block must
            // unlock and destroy the uploaded attachment.
            Attachment content = null;
            ZipInputStream zipStream = null;
            try {
                Guid attachmentGuid = null;
                ClientDeploymentWorkspace workspace = null;
                attachmentGuid = new Guid(attachentId);
                content = this.attachmentManager.getAttachment(attachmentGuid);
                if (content == null) {
                    log.warn("No attachment with ID " + attachmentGuid + " found");
                    throw new DeploymentException("The attachment does not exist");
                }
                // Locked before reading so the attachment is held while its content is parsed and
                // handed to the workspace.
                this.attachmentManager.lock(content);
                workspace = getWorkspace(area);

                zipStream = new ZipInputStream(content.getInputStream());
                // The upload must be a zip whose contents deserialize to Metadata; parse errors
                // surface as the checked exceptions caught at the end.
                Metadata metadata = MetadataSerializer.deserialize(zipStream, Metadata.class);
                StreamUtil.close(zipStream);
                // Nulled after closing so the finally block does not close the stream a second
                // time.
                zipStream = null;

                // From here the workspace refers to the attachment through
                // AttachmentDeploymentContent. Nulling content transfers ownership, so a
                // successful add keeps the attachment, while any earlier failure unlocks and
                // destroys it.
                metadata.addToWorkspace(workspace, new AttachmentDeploymentContent(this.attachmentManager, attachmentGuid));
                content = null;

                Distribution distribution = workspace.getDistribution();
                return createDTO(distribution, area);
            } finally {
                StreamUtil.close(zipStream);
                if (content != null) {
                    this.attachmentManager.unlock(content);
                    if (!this.attachmentManager.destroyAttachment(content)) {
                        log.warn("Unable to destroy attachment.");
                    }
                }
            }
        } catch(JAXBException | SAXException | IOException | DatatypeConfigurationException | ClientDeploymentException e) {
            // Parse, IO and workspace failures are logged with their stack trace, then rewrapped
            // with only the message.
            log.warn("Failed to add file", e);
            throw new DeploymentException(e.getMessage());
        }
    }

    /**
     * Copy a distribution from one area to another.
     */
    public DeploymentDistributionDTO copyDistribution(String fromArea, String toArea) throws DeploymentException {
        try {
            // Copies the persisted distribution of the source area, so unsaved edits in the
            // caller's source workspace are not carried over.
            DistributionInfo dist = this.deploymentManager.getDistributionInArea(fromArea);
            if (dist == null) {
                throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR, "Cannot copy the distribution, the area is empty.");
            }

            // The existing distribution id is deployed into the target area.
            this.deploymentManager.deployDistribution(dist.getDistributionID(), toArea);

            // The target's session workspace is dropped so later edits start from the copied
            // distribution. The DTO is built from storage, not from a new workspace.
            discardWorkspace(toArea);
            Distribution distribution = getDistributionInArea(toArea);
            if (distribution == null) {
                throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR, "Copied distribution could not be retrieved from database");
            }
            return createDTO(distribution, toArea);
        } catch (ClientDeploymentException ce) {
            throw new DeploymentException(ce.getMessage().toString());
        }
    }

    /**
     * Remove distribution from the given area.
     */
    public void removeDistribution(String area) throws DeploymentException {
        // Undeploys the area's packages with the true flag and clears this session's workspace,
        // the same steps as doRemoveDistribution.
        this.deploymentManager.undeployPackages(area, true);
        discardWorkspace(area);
    }

    public void discardChanges(String area) throws DeploymentException {
        // Only drops the session workspace; the next access rebuilds it from the stored
        // distribution.
        discardWorkspace(area);
    }

    public DeploymentDistributionDTO removePackages(String area, String[] seriesIdList) throws DeploymentException {
        // Marks packages removed in the workspace only; nothing is persisted until a save.
        ClientDeploymentWorkspace workspace = getWorkspace(area);
        for (String seriesId : seriesIdList) {
            workspace.removePackage(new Guid(seriesId));
        }

        Distribution distribution = workspace.getDistribution();
        return createDTO(distribution, area);
    }

    public List<DeploymentWarning> removePackagesAndSaveDistribution(String area, String[] seriesIdList, boolean forceClientUpdate)
                                                                throws DeploymentException {
        // Declared outside the try so the finally block can see whether a workspace was obtained.
        ClientDeploymentWorkspace workspace = null;
        try {
            workspace = getWorkspace(area);
            for (String seriesId : seriesIdList) {
                workspace.removePackage(new Guid(seriesId));
            }
            // Removing every package undeploys the area's distribution instead of deploying an
            // empty one.
            if (workspace.isEmpty()) {
                doRemoveDistribution(area);
            } else {
                List<DeploymentWarning> warnings = workspace.validate();
                // Validation warnings are returned without deploying. An empty list returned below
                // means the change was applied.
                if (!warnings.isEmpty()) {
                    return warnings;
                }
                Distribution distribution = workspace.getDistribution();
                // Redeploys using the distribution's current version and description, so only the
                // package set changes.
                workspace.deploy(distribution.getVersion(), distribution.getDescription(), forceClientUpdate);
                discardWorkspace(area);
            }
            return new ArrayList<DeploymentWarning>();
        } catch (ClientDeploymentException ce) {
            throw new DeploymentException(ce.getMessage().toString());
        } finally {
            // The removed packages are always reverted in the workspace. When warnings came back,
            // the workspace is still in the session, so it returns to its state before the call.
            // After a deploy or removal the workspace was already discarded, so reverting touches
            // only the detached object.
            if (workspace != null) {
                for (String id : seriesIdList) {
                    try {
                        workspace.revertPackage(new Guid(id));
                    } catch(IllegalArgumentException e) {
                        if (log.isTraceEnabled()) {
                            log.trace("Invalid GUID for series id '" + id + "'.");
                        }
                    }
                }
            }
        }
    }

    public DeploymentDistributionDTO revertPackages(String area, String[] seriesIdList) throws DeploymentException {
        // Restores the listed packages in the workspace to their saved state and returns the
        // refreshed DTO.
        ClientDeploymentWorkspace workspace = getWorkspace(area);
        for (String seriesId : seriesIdList) {
            workspace.revertPackage(new Guid(seriesId));
        }

        Distribution distribution = workspace.getDistribution();
        return createDTO(distribution, area);
    }

    public List<DeploymentWarning> validateDistribution(String area) throws DeploymentException {
        try {
            ClientDeploymentWorkspace workspace = getWorkspace(area);
            // Validates the session workspace without deploying or discarding it.
            List<DeploymentWarning> warnings = workspace.validate();
            return warnings;
        } catch (ClientDeploymentException ce) {
            throw new DeploymentException(ce.getMessage().toString());
        }
    }

    public String exportDistribution(String areaName) throws DeploymentException {
        Distribution distribution = null;
        ZipOutputStream zos = null;
        try {
            // Exports the persisted distribution, not the session workspace, so unsaved edits are
            // not included.
            DistributionInfo distributionInfo = this.deploymentManager.getDistributionInArea(areaName);
            if (distributionInfo == null) {
                throw new DeploymentException("Distribution info cannot be null");
            }
            // A temporary Distribution built from stored info and package infos. The finally block
            // destroys it on every exit path.
            distribution = new Distribution(this.deploymentManager, new AttachmentDeploymentContentStorage(this.attachmentManager), distributionInfo);
            List<PackageInfo> packages = this.deploymentManager.getPackageInfoForDistribution(distributionInfo.getDistributionID());
            distribution.setPackages(packages);

            AttachmentOutputStream aos = this.attachmentManager.createOutputStream();
            zos = new ZipOutputStream(aos);
            ZipEntry entry = null;
            int packageNumber = 0;
            for(Package p : distribution.getPackages()) {
                // The running counter keeps entry names unique even when packages share a name.
                // Example: packages "A" and "A" become Pkg0-A.zip and Pkg1-A.zip.
                entry = new ZipEntry("Pkg" + packageNumber + "-" + p.getName() + ".zip");
                zos.putNextEntry(entry);
                InputStream is = null;
                try {
                    // Each package's content is streamed into its own entry, and its input is
                    // closed before the next entry starts.
                    DeploymentContent c = distribution.getPackageContent(p.getInstanceId());
                    is = c.getInputStream();
                    StreamPumper.pump(is, zos);
                } finally {
                    StreamUtil.close(is);
                }
                packageNumber++;
            }
            // The distribution metadata is written after all package entries.
            MetadataSerializer.serialize(distribution, zos);
            // Makes the attachment download as deployment.sdn.
            aos.addAdditionalHeader("Content-Disposition", "attachment; filename=deployment.sdn");
            // Closing finishes the zip before the attachment is produced. Nulling prevents a
            // second close in the finally block.
            zos.close();
            zos = null;
            Attachment exportFile = aos.toAttachment();
            // The export is owned by the requesting principal and marked downloadable. The
            // returned id is what the client uses to fetch it.
            exportFile.setOwner(RequestContext.getAuthenticatedPrincipal());
            exportFile.setDownloadable(true);
            return exportFile.getId().toString();
        } catch (ClientDeploymentException ce) {
            throw new DeploymentException(ce.getMessage().toString());
        } catch (JAXBException je) {
            throw new DeploymentException(je.getMessage().toString());
        } catch (IOException ie) {
            throw new DeploymentException(ie.getMessage().toString());
        } finally {
            StreamUtil.close(zos);
            if (distribution != null) {
                distribution.destroy();
            }
        }
    }

    /**
     * Saves the distribution for the given area.
     */
    public List<String> saveDistribution(String area, String version, String description, boolean forceUpdate)
                                                                                    throws DeploymentException {
        try {
            // A null version or description passes the checks. A 51-character version is rejected
            // before the workspace is loaded.
            if (version != null && version.length() > MAX_VERSION_LENGTH) {
                throw new DeploymentException("The version cannot be longer than 50 characters");
            }
            if (description != null && description.length() > MAX_DESCRIPTION_LENGTH) {
                throw new DeploymentException("The description cannot be longer than 400 characters.");
            }
            ClientDeploymentWorkspace workspace = getWorkspace(area);

            // An empty workspace means every package was removed, so the area's distribution is
            // undeployed. This returns null, the same as a successful deploy.
            if (workspace.isEmpty()) {
                doRemoveDistribution(area);
                return null;
            }

            List<DeploymentWarning> warnings = workspace.validate();
            // null means the distribution was deployed and the workspace discarded. A non-null
            // list holds the warning messages, nothing was deployed, and the workspace stays in
            // the session for correction.
            if (warnings.isEmpty()) {
                workspace.deploy(version, description, forceUpdate);
                discardWorkspace(area);
                return null;
            } else {
                List<String> result = new ArrayList<String>(warnings.size());
                for (DeploymentWarning w : warnings) {
                    result.add(w.getMessage());
                }
                return result;
            }
        } catch (ClientDeploymentException ce) {
            throw new DeploymentException(ce.getMessage().toString());
        }
    }

    /**
     * Get the guid that uniquely identifies a deyploment area
     */
    public Guid getDeploymentAreaGuid(String areaName) throws DeploymentException {
        return this.deploymentManager.getAreaGuid(areaName);
    }

    //
    // Private methods.
    //

    private void doRemoveDistribution(String area) throws DeploymentException {
        // Undeploys the area's packages, then drops the session workspace so it no longer shows
        // removed content.
        this.deploymentManager.undeployPackages(area, true);
        discardWorkspace(area);
    }

    private void discardWorkspace(String area) throws DeploymentException {
        HttpSession session = RequestContext.getCurrent().getHttpServletRequest().getSession();
        // The key is built the same way as in getWorkspace and renameDeploymentArea. Removing a
        // missing key is skipped.
        String areaId = this.deploymentManager.getAreaGuid(area).toString();
        if (session.getAttribute(areaId + "_workspace") != null) {
            session.removeAttribute(areaId + "_workspace");
        }
    }

    private DeploymentDistributionDTO createDTO(Distribution distribution, String area) {
        Date lastModified = (distribution.getLastModified() == null ? null : distribution.getLastModified());
        // The DTO's two boolean flags start false and are set after the packages are scanned.
        DeploymentDistributionDTO dto = new DeploymentDistributionDTO(distribution.getName(), distribution.getVersion(),
                distribution.getDescription(),lastModified, area, distribution.getId().toString(), false, false);

        ArrayList<DeploymentPackageDTO> packageDTOs = new ArrayList<DeploymentPackageDTO>();
        boolean modifiedPackageFound = false;
        boolean unchangedPackageFound = false;
        for (Package p : distribution.getPackages()) {
            ClientModuleMetadata cmm = p.getClientModuleMetadata();

            // Packages without metadata, or with a platform not listed below, are reported as
            // WINDOWS.
            DeploymentPackageDTO.IntendedPlatform intendedPlatform;
            if (cmm != null) {
                switch(cmm.getIntendedPlatform()) {
                case WINDOWS:
                    intendedPlatform = DeploymentPackageDTO.IntendedPlatform.WINDOWS;
                    break;
                case LINUX:
                    intendedPlatform = DeploymentPackageDTO.IntendedPlatform.LINUX;
                    break;
                case SUNOS:
                    intendedPlatform = DeploymentPackageDTO.IntendedPlatform.SUNOS;
                    break;
                case OSX:
                    intendedPlatform = DeploymentPackageDTO.IntendedPlatform.OSX;
                    break;
                default:
                    intendedPlatform = DeploymentPackageDTO.IntendedPlatform.WINDOWS;
                    break;
                }
            } else {
                intendedPlatform = DeploymentPackageDTO.IntendedPlatform.WINDOWS;
            }

            // Every state except UNCHANGED counts as a pending change. Example: one ADDED plus two
            // UNCHANGED packages sets both flags. Any new DeploymentState constant must be handled
            // here or this method throws.
            switch (p.getDeploymentState()) {
            case ADDED:
            case MODIFIED_NEW:
            case MODIFIED_OLD:
            case REMOVED:
                modifiedPackageFound = true;
                break;
            case UNCHANGED:
                unchangedPackageFound = true;
                break;
            default:
                throw new RuntimeException("Unhandled switch: " + p.getDeploymentState());
            }

            DeploymentPackageDTO packageDTO = new DeploymentPackageDTO(p.getName(), p.getVersion(),
                                                                       p.getDescription(), p.getSeriesId().toString(),
                                                                       p.getLastModified(),
                                                                       cmm != null ? cmm.getIntendedClient() : null,
                                                                       intendedPlatform, p.getDeploymentState(),
                                                                       p.getInstanceId().toString());
            packageDTOs.add(packageDTO);
        }

        Comparator<DeploymentPackageDTO> comparer = (final DeploymentPackageDTO o1, final DeploymentPackageDTO o2) ->
                                                                                            o1.getName().compareTo(o2.getName());
        DeploymentPackageDTO[] sortedPackageDTOs = new DeploymentPackageDTO[packageDTOs.size()];
        packageDTOs.toArray(sortedPackageDTOs);
        // Packages are ordered by name. Arrays.sort on objects is stable, so packages with the
        // same name keep their distribution order.
        Arrays.sort(sortedPackageDTOs, comparer);

        for (DeploymentPackageDTO packageDTO : sortedPackageDTOs) {
            dto.add(packageDTO);
        }

        dto.setModifiedPackageFound(modifiedPackageFound);
        dto.setUnchangedPackageFound(unchangedPackageFound);
        return dto;
    }

    private ClientDeploymentWorkspace getWorkspace(String area) throws DeploymentException {
        HttpSession session = RequestContext.getCurrent().getHttpServletRequest().getSession();
        String areaId = this.deploymentManager.getAreaGuid(area).toString();
        // Returns the session's workspace for the area, creating and storing one on first access.
        // Later calls in the same session see its accumulated edits.
        ClientDeploymentWorkspace workspace = (ClientDeploymentWorkspace) session.getAttribute(areaId + WORKSPACE_ATTRIBUTE);
        if (workspace == null) {
            workspace = createWorkspace(area, areaId);
        }

        return workspace;
    }

    private ClientDeploymentWorkspace createWorkspace(String area, String areaId) throws DeploymentException {
        try {
            Distribution distribution = getDistributionInArea(area);
            ClientDeploymentWorkspace workspace;
            // With no stored distribution the workspace starts empty for the area; otherwise it is
            // seeded from the stored distribution.
            if (distribution == null) {
                workspace = new ClientDeploymentWorkspace(this.deploymentManager, this.licenseManager, this.serviceConfigurationManager,
                                                          new AttachmentDeploymentContentStorage(this.attachmentManager), area);
            } else {
                workspace = new ClientDeploymentWorkspace(this.deploymentManager, this.licenseManager, this.serviceConfigurationManager,
                                                          new AttachmentDeploymentContentStorage(this.attachmentManager), distribution, area);
            }
            HttpSession session = RequestContext.getCurrent().getHttpServletRequest().getSession();
            // Stored under the GUID-based key so that getWorkspace and discardWorkspace find it.
            session.setAttribute(areaId + WORKSPACE_ATTRIBUTE, workspace);
            return workspace;
        } catch (DatatypeConfigurationException de) {
            throw new DeploymentException(de.getMessage().toString());
        }
    }

    private Distribution getDistributionInArea(String area) throws DeploymentException {
        try {
            DistributionInfo distributionInfo = this.deploymentManager.getDistributionInArea(area);
            if (distributionInfo == null) {
                return null;
            }

            // The stored metadata XML is converted to UTF-8 bytes and deserialized into a
            // Distribution by JAXBTool.
            Distribution distribution = JAXBTool.deserialize(new ByteArrayInputStream(distributionInfo.getMetaDataXML()
                                                            .getBytes(StandardCharsets.UTF_8)), Distribution.class, false);
            // Attaches the deployment manager, which the deserialized XML does not supply.
            distribution.setDeploymentManager(this.deploymentManager);

            return distribution;
        } catch (JAXBException | SAXException e) {
            log.warn("Failed to retrieve distribution", e);
            throw new DeploymentException(e.getMessage());
        }
    }
}
