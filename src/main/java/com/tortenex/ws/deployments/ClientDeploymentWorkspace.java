/*
 * Holds one session's working copy of a client distribution and lets callers add, remove, revert,
 * validate and deploy its packages. addDistribution unpacks an uploaded distribution zip into
 * stored package contents, and addPackage adds each one to the working distribution. deploy
 * uploads new or modified packages and imports their default service configuration. It then
 * registers their licenses, serializes the distribution's metadata and manifest, and posts the
 * distribution to the deployment manager for the workspace's area. validate returns warnings
 * without changing anything. While the session binding listener is not paused, removing the
 * workspace from its session destroys the distribution.
 */
package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.services.ServiceConfigurationException;
import com.tortenex.server.config.services.ServiceConfigurationManager;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DistributionInfo;
import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.userdir.GroupPrincipal;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.PausableHttpSessionBindingListener;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpSessionBindingEvent;
import javax.xml.bind.JAXBException;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * A class representing a "workspace" for creating distributions of client packages on the server.
 * There is generally one instance of this class for each session on the server.
 * Because of this it is necessary for implementors of this class to ensure that there is no state
 * connected with a single instance of this class that can "leak" to another.
 *
 */
public class ClientDeploymentWorkspace implements PausableHttpSessionBindingListener {
	private static final Logger s_log = LogManager.getLogger(ClientDeploymentWorkspace.class.getName());
	
	/**
	 * Series ids of the three core client packages; validate warns for each one that no active
	 * package carries.
	 */
	private static final Guid SETUP_LAUNCHER_SERIES_ID = new Guid("2c4272e8-a647-4603-accc-77dd1ba4c3d5");
	private static final Guid LOADER_SERIES_ID = new Guid("0350d7b3-0a7b-4389-b3aa-1fbbd5b3fd12");
	private static final Guid STARTER_SERIES_ID = new Guid("5a406762-da30-4864-8f33-7e52f95ef955");

	/**
	 * A new Distribution built from the one passed to the constructor; every package operation of
	 * the workspace goes through it.
	 */
	private final Distribution m_distribution;
	/**
	 * Deployment target passed to deployDistribution and carried into the lightweight view.
	 */
	private String m_area;
	
	private final DeploymentManager m_deploymentManager;
	private final LicenseManager m_licenseManager;
	private final DeploymentContentStorage m_contentStorage;
	private final ServiceConfigurationManager m_serviceConfigurationManager;
	/**
	 * While true, both session binding callbacks do nothing, so the workspace can leave its
	 * session without its distribution being destroyed.
	 */
	private boolean m_bindingListenerPaused = false;
	
	ClientDeploymentWorkspace(DeploymentManager deploymentManager, LicenseManager licenseManager, ServiceConfigurationManager serviceConfigurationManager, DeploymentContentStorage contentStorage, String area) throws DatatypeConfigurationException
	{
		// Builds an empty Distribution from the managers, which the other constructor then uses as
		// the source for its own instance.
		this(deploymentManager, licenseManager, serviceConfigurationManager, contentStorage, new Distribution(deploymentManager, contentStorage), area);
	}
	
	ClientDeploymentWorkspace(DeploymentManager deploymentManager, LicenseManager licenseManager, ServiceConfigurationManager serviceConfigurationManager, DeploymentContentStorage contentStorage, Distribution distribution, String area) throws DatatypeConfigurationException
	{
		m_deploymentManager = deploymentManager;
		m_licenseManager = licenseManager;
		m_serviceConfigurationManager = serviceConfigurationManager;
		m_contentStorage = contentStorage;
		
		m_distribution = new Distribution(deploymentManager, contentStorage, distribution);
		
		m_area = area;
	}
	
	public void valueBound(HttpSessionBindingEvent event) {
		if (!m_bindingListenerPaused && s_log.isDebugEnabled()) {
			s_log.debug("[Deployment] Workspace stored in session.");
		}
	}

	/**
	 * Removal from the session ends the workspace for good unless the listener is paused, because
	 * destroy releases the distribution.
	 */
	public void valueUnbound(HttpSessionBindingEvent event) {
		if (!m_bindingListenerPaused) {
			if (s_log.isDebugEnabled()) {
				s_log.debug("[Deployment] Workspace removed from session - discarding.");
			}
			// discard
			destroy();
		}
	}
	
	public void destroy() {
		s_log.debug("Destroying workspace.");
		m_distribution.destroy();
	}

	@Override
	public void setSessionBindingListenerPaused(boolean paused) {
		m_bindingListenerPaused = paused;
	}

	@Override
	public boolean isSessionBindingListenerPaused() {
		return m_bindingListenerPaused;
	}
	
	/**
	 * Takes ownership of distributionContent and destroys it in every case, success or failure.
	 * Each zip entry other than metadata.xml is treated as a whole package zip. The entry is first
	 * copied into content storage, which lets it be opened once here to read its metadata and
	 * again later by deploy.
	 */
	void addDistribution(Distribution distribution, DeploymentContent distributionContent) throws IOException, ClientDeploymentException, JAXBException,
			DatatypeConfigurationException, SAXException {
		// Distribution-level attributes are taken from the upload before its packages are added.
		m_distribution.replaceAttributes(distribution);
		
		// Update the deployment manager
		distribution.setDeploymentManager(m_deploymentManager);
		
		ZipInputStream distibutionZipStream = null;
		ZipInputStream packageZipStream = null;
		
		try {
			distibutionZipStream = new ZipInputStream(distributionContent.getInputStream());
			
			ZipEntry distributionZipEntry = null;
			
			while ( (distributionZipEntry = distibutionZipStream.getNextEntry()) != null) {
				// The match is case-insensitive, so an entry named "METADATA.XML" is also skipped.
				if (!"metadata.xml".equalsIgnoreCase(distributionZipEntry.getName())) {
					// Reads the bytes of the current entry only, because the zip stream is
					// positioned at that entry.
					DeploymentContent packageContent = m_contentStorage.create(distibutionZipStream);
					packageZipStream = new ZipInputStream(packageContent.getInputStream());
					Package p = MetadataSerializer.deserialize(packageZipStream, Package.class);
					StreamUtil.close(packageZipStream);
					// Set to null after closing so the finally block only closes it again when
					// deserialization failed part way.
					packageZipStream = null;
					addPackage(p, packageContent);
				}
				
				distibutionZipStream.closeEntry();
			}
		} finally {	
			StreamUtil.close(distibutionZipStream);
			StreamUtil.close(packageZipStream);
			distributionContent.destroy();
		}
	}
	
	void addPackage(Package newPackage,DeploymentContent packageContent) {
		m_distribution.addPackage(newPackage, packageContent);
	}

	@SuppressWarnings("serial")
	private void ensureScheduledUpdatesLicenses() {
		if (! m_deploymentManager.isEnsureScheduledUpdatesLicenses()) {
			return;
		}
		
		GroupPrincipalImpl scheduledUpdatesUsers = null;
		
        scheduledUpdatesUsers = PrincipalConstants.getScheduledUpdatesUsersGroup();
        
        // A missing group is logged and skipped, so deployment continues without this check.
        if (scheduledUpdatesUsers == null) {
            s_log.info("Unable to retrieve Scheduled Updates Users for license check.");
            return;
        }

		Map<String, List<String>> target = new HashMap<String, List<String>>();
		target.put("Tortenex.Dxp.WebPlayer", Arrays.asList("webPlayer"));
		target.put("Tortenex.Dxp.EnterprisePlayer", Arrays.asList("openFile", "openFromLibrary", "openLinkedData"));

		ensureLicenses(scheduledUpdatesUsers, target);
	}

	@SuppressWarnings("serial")
	private void ensureDiagnosticsAdministratorLicenses() {
		// Same check as for scheduled updates, but only the webPlayer function is required, for
		// the diagnostics administrator group.
		if (! m_deploymentManager.isEnsureDiagnosticsAdministratorLicenses()) {
			return;
		}
		
		GroupPrincipalImpl diagnosticsAdministrators = null;
		
		diagnosticsAdministrators = PrincipalConstants.getDiagnosticsAdministratorGroup();
		
		if (diagnosticsAdministrators == null) {
			s_log.info("Unable to retrieve Diagnostics Administrator for license check.");
			return;
		}
	
		Map<String, List<String>> target = new HashMap<String, List<String>>();
		target.put("Tortenex.Dxp.WebPlayer", Arrays.asList("webPlayer"));
		
		ensureLicenses(diagnosticsAdministrators, target);
	}

	/**
	 * Each entry maps a license name to functions the group must have. If the group lacks the
	 * license, it is granted with every other function excluded: functions [a, b, webPlayer] with
	 * [webPlayer] required gives excluded [a, b]. If the group has it, only missing required
	 * functions are added. The excluded list is all functions minus those the group already has
	 * minus those required: with all [a, b, c, webPlayer], has [a], required [webPlayer], the
	 * excluded list is [b, c].
	 */
	private void ensureLicenses(GroupPrincipal group, Map<String, List<String>> target) {
		try {
			List<String> licenses = m_licenseManager.getDirectLicensesForGroup(group.getGuid());
			List<String> functions;
			
			for(Map.Entry<String, List<String>> entry : target.entrySet()) {
				String licenseName = entry.getKey();
				if (!licenses.contains(licenseName)) {
					s_log.debug("Missing licenses functions " + CollectionUtil.toString(entry.getValue())
								+ " for license " + licenseName + " and group " + group);
					functions = m_licenseManager.listFunctionsForLicense(licenseName);
					functions.removeAll(entry.getValue());
					m_licenseManager.setLicenseAndExcludedFunctionsForGroup(group.getGuid(), licenseName, functions);
				} else {
					functions = m_licenseManager.getDirectLicenseFunctionsForGroup(group.getGuid(), licenseName);
					List<String> missing = new ArrayList<String>();
					for(String function : entry.getValue()) {
						// A required function counts as missing when the group's direct function
						// list for this license does not contain it.
						if(!functions.contains(function)) {
							missing.add(function);
						}
					}
					if(!missing.isEmpty()) {
						s_log.debug("Missing licenses functions " + CollectionUtil.toString(missing)
													+ " for license " + licenseName + " and group " + group );
						List<String> excludedFunctions = m_licenseManager.listFunctionsForLicense(licenseName);
						excludedFunctions.removeAll(functions);
						excludedFunctions.removeAll(entry.getValue());
						m_licenseManager.setLicenseAndExcludedFunctionsForGroup(group.getGuid(), licenseName, excludedFunctions);
					}
				}
			}
		} catch (LicenseException e) {
			// License failures are logged only, so a failed check never stops the deployment that
			// calls it.
			s_log.info("Failed to verify licenses for the group " + group + " , continuing.", e);
		}
	}

	/**
	 * Steps run in order. Packages are uploaded and their configuration deployed, then the package
	 * set is trimmed to included packages. Licenses from new packages are registered, group
	 * licenses are checked, and the metadata and manifest are built. Last, the distribution is
	 * stored in the database and deployed to the area.
	 */
	void deploy(String version, String description, boolean forceUpdate) throws ClientDeploymentException, DeploymentException {
		try {
			// Process all packages contained in the distribution
			List<Package> newPackages = new ArrayList<Package>();
			Set<Package> includedPackages = new HashSet<Package>();
			
			for (Package p : m_distribution.getPackages()) {
				InputStream is = null;
				
				try {
					DeploymentState state = p.getDeploymentState();
					
					// ADDED and MODIFIED_NEW packages are uploaded and have their licenses
					// registered. UNCHANGED packages are kept as they are. Any other state is only
					// logged and drops out of the distribution.
					if (state == DeploymentState.ADDED || state == DeploymentState.MODIFIED_NEW) {
						newPackages.add(p);
						includedPackages.add(p);
						
						DeploymentContent packageZipFile = m_distribution.getPackageContent(p.getInstanceId());
						
						PackageInfo pi = new PackageInfo();
						pi.setDescription(p.getDescription());
						pi.setModifiedDate(p.getLastModified());
						pi.setName(p.getName());
						pi.setPackageID(p.getInstanceId().toString());
						pi.setSerieID(p.getSeriesId().toString());
						pi.setVersion(p.getVersion());
						
						// Check if the package is already deployed 
						List<PackageInfo> result = m_deploymentManager.checkIfDeployed(Arrays.asList(pi));
						
						// Deploy package
						if (!result.get(0).isUploaded()) {
							is = packageZipFile.getInputStream();
							// Uploaded only when the deployment manager reports the package
							// instance as not yet uploaded. The configuration step below runs
							// either way.
							m_deploymentManager.addPackage(pi, is, packageZipFile.getContentLength());
							is.close();
							is = null;
						}
						deployConfiguration(p, packageZipFile);
					} else if (state == DeploymentState.UNCHANGED) {
						includedPackages.add(p);
					} else {
						s_log.debug("Package " + p.getInstanceId() + " " + p.getSeriesId() + " " + state);
					}
				} finally {
					// Closes the package stream if the upload threw before the explicit close.
					StreamUtil.close(is);
				}
			}
			
			// Replaces the package set so that dropped packages are left out of the serialized
			// metadata, the manifest and the package id list.
			m_distribution.setPackages(includedPackages);
			
			// Register all licenses and add "administrator" group to all "new" licenses
			GroupPrincipalImpl administratorGroupImpl = null;

			for (Package p : newPackages) {
				for (AssemblyMetadata a : p.getAssemblies()) {
					for (LicenseMetadata l : a.getLicenses()) {
						// Computed before createLicense, because once the license is created its
						// name exists and this would always be false.
						boolean assignLicenses = !m_licenseManager.licenseNameExists(l.getId());
						
						if (assignLicenses) {
							// The administrator group is fetched once, and only when some license
							// is new. If it cannot be found, the deployment fails.
							if (administratorGroupImpl == null) {
								// Use the PrincipalConstants class to get the Administrator group
								administratorGroupImpl = PrincipalConstants.getAdministratorGroup();
								if( administratorGroupImpl == null ) {
									throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR, "Unable to retrieve the Administrator group");
								}
							}
						}

						// Called for every license of a new package, whether or not the name
						// already existed.
						m_licenseManager.createLicense(l.getId());
						if (assignLicenses) {
							// An empty exclusion list gives the administrator group every function
							// of the newly created license.
							m_licenseManager.setLicenseAndExcludedFunctionsForGroup(administratorGroupImpl.getGuid(), l.getId(), Collections.<String> emptyList());
						}
						
						if (l.getLicensedFunctions().size() > 0) {
							List<String> licenseFunctionNames = new ArrayList<String>();
							
							for (LicensedFunction lf : l.getLicensedFunctions()) {
								licenseFunctionNames.add(lf.getId());
							}
							
							// Functions are registered with the license's assembly-qualified name
							// and the owning package instance id.
							m_licenseManager.createLicenseFunctions(l.getId(), licenseFunctionNames, l.getAssemblyQualifiedName(), p.getInstanceId().toString());
						}
					}
				}
			}

			// Group license checks run after all licenses of the new packages have been created.
			ensureScheduledUpdatesLicenses();
			
			ensureDiagnosticsAdministratorLicenses();
			
			// Post it to the deployment server
			m_distribution.setDescription(description);
			// Description and version are set before serialization so that both the metadata XML
			// and the manifest carry them.
			m_distribution.setVersion(version);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			JAXBTool.serialize(m_distribution, bos);
			// The serialized distribution is stored on DistributionInfo as a UTF-8 decoded string.
			String metaDataXML = bos.toString("UTF8");
			
			String manifestXML = ManifestGenerator.generateManifest(m_distribution, forceUpdate);
			
			DistributionInfo di = new DistributionInfo();
			di.setModifiedDate(m_distribution.getLastModified());
			di.setName(m_distribution.getName());
			di.setVersion(m_distribution.getVersion());
			di.setDescription(m_distribution.getDescription());
			di.setDistributionID(m_distribution.getId().toString());
			di.setMetaDataXML(metaDataXML);
			di.setManifestXML(manifestXML);
			
			// Ids come from the included set, so their order follows the set's iteration order.
			String packageIDs[] = new String[includedPackages.size()];
			
			int i = 0;
			
			for (Package p : includedPackages) {
				packageIDs[i] = p.getInstanceId().toString();
				i++;
			}
			
			// The distribution is recorded with its package ids before it is deployed to the area.
			m_deploymentManager.addDistributionToDb(di, packageIDs);
			
			m_deploymentManager.deployDistribution(m_distribution.getId().toString(), m_area);			
						
		} catch (LicenseException | IOException | JAXBException ex) {
			// License, I/O and XML failures all become INTERNAL_SERVER_ERROR. DeploymentException
			// and ClientDeploymentException pass through unchanged.
			s_log.warn("An error occured.", ex);
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
		}
	}
	
	/**
	 * Imports a default service configuration only for a package whose client module declares both
	 * a capability and at least one configuration file. Every other package returns without doing
	 * anything.
	 */
	private void deployConfiguration(Package p, DeploymentContent packageZipFile) throws ClientDeploymentException {
		InputStream is = null;
		
		try {
			ClientModuleMetadata clientModule = p.getClientModuleMetadata();
			
			if(clientModule == null) {
				s_log.trace("The package doesn't contain a client module");
				return;
			}
			
			if(clientModule.getCapability() == null) {
				// Configuration files without a declared capability are ignored, with only a debug
				// log.
				if(clientModule.getConfigurationFiles().size() > 0) {
					s_log.debug("Found package with configuration files but without declared capability");
				}
				
				return;
			}
			
			List<ClientModuleConfigurationFile> configFiles = clientModule.getConfigurationFiles();
			
			if(configFiles.isEmpty()) {
				s_log.trace("The package doesn't contain any configuration files");
				return;
			}
			
			is = packageZipFile.getInputStream();

			ConfigurationClientModuleMetadata metadata = new ConfigurationClientModuleMetadata();
			// A new id is made on each call and used as both the configuration id and its name.
			Guid configId = new Guid();
			metadata.setId(configId);
			metadata.setName(configId.toString());
			metadata.setVersion(clientModule.getVersion());
			metadata.setIntendedClient(clientModule.getIntendedClient());
			metadata.setCapability(clientModule.getCapability());
			metadata.setConfigurationFiles(configFiles);
			metadata.setWebPlayerContentFolder(clientModule.getWebPlayerContentFolder());
			metadata.setPackageId(clientModule.getId());

			DeploymentContent configZipFile = createConfigBundle(configFiles, metadata, is);
			
			InputStream configIs = null;
			try {
				configIs = configZipFile.getInputStream();
				m_serviceConfigurationManager.importDefaultConfiguration(configId, clientModule.getCapability(), clientModule.getVersion(), clientModule.getId(),	configIs);
			} finally {
				StreamUtil.close(configIs);
				// The temporary configuration bundle is destroyed after import, whether the import
				// succeeded or not.
				configZipFile.destroy();
			}
			
		} catch (ServiceConfigurationException | IOException | JAXBException e) {
			s_log.warn("An error occured", e);
			// Any import, I/O or XML failure aborts the whole deploy, unlike license failures.
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR, "Unable to deploy default service configuration", e);
		} finally {
			StreamUtil.close(is);
		}
	}

	/**
	 * Copies every entry under ConfigurationFiles/ from the package zip into a new stored zip with
	 * the prefix removed. It then checks that the copied names match the declared module paths and
	 * appends module.xml. Closing both streams at the end also closes the input stream passed in.
	 */
	private DeploymentContent createConfigBundle(List<ClientModuleConfigurationFile> configFiles, ConfigurationClientModuleMetadata metadata, InputStream is)
			throws IOException, ClientDeploymentException, JAXBException {
		ZipInputStream zis = null;
	    ZipOutputStream zos = null;

	    try {
	    	DeploymentContent configZip = m_contentStorage.create();
		    zis = new ZipInputStream(is);
		    zos = new ZipOutputStream(configZip.getOutputStream());
		    ZipEntry zipEntry = null;

		    // Copy configuration files to new package
		    HashSet<String> actualFiles = new HashSet<String>();
		    final String cfgDir = "ConfigurationFiles/";
		    while((zipEntry = zis.getNextEntry()) != null) {
		    	if (zipEntry.getName().startsWith(cfgDir)) {
		    		String fileName = zipEntry.getName().substring(cfgDir.length());
		    		// Comparison key: lower case with forward slashes turned into backslashes.
		    		// "ConfigurationFiles/Sub/A.xml" gives "sub\a.xml". Declared module paths are
		    		// only lowercased, so they must already use backslashes to match.
		    		actualFiles.add(fileName.toLowerCase(Locale.ENGLISH).replaceAll("/", "\\\\"));
		    		// The entry in the new zip keeps the original name after the prefix,
		    		// separators unchanged.
		    		zos.putNextEntry(new ZipEntry(fileName));
		    		StreamPumper.pumpWithoutClosing(zis, zos);
		    	}
		    }
		    // Make sure there are no extra or missing files in the upload
		    HashSet<String> expectedFiles = new HashSet<String>();
		    for (ClientModuleConfigurationFile configFile : configFiles) {
		    	expectedFiles.add(configFile.getModulePath().toLowerCase(Locale.ENGLISH));
		    }
		    // Comparing sets means any extra or missing file fails the bundle, while case
		    // differences do not.
		    if(!actualFiles.equals(expectedFiles)) {
		    	throw new ClientDeploymentException(ClientDeploymentException.Keys.INVALID_FILE,
		    			"The expected set of configuration files does not match the actual set of configuration files found in the package");
		    }
	    	
		    // Write metadata file to new package 
	    	zos.putNextEntry(new ZipEntry("module.xml"));
			// module.xml is written only after the file check passes, as the last entry.
			JAXBTool.serialize(metadata, zos);

			return configZip;
	    }
		finally {
			StreamUtil.close(zis);
			StreamUtil.close(zos);
		}
	}
	
	// Getters and setters
	String getArea() {
		return m_area;
	}
	
	void setArea(String area) {
		m_area = area;
	}
	
	LightweightDistribution getLightweightDistribution() throws DatatypeConfigurationException {
		// A new lightweight view built from the current distribution and area on each call.
		return new LightweightDistribution(m_distribution, m_area);
	}
	
	public Distribution getDistribution() {
		return m_distribution;
	}
	
	/**
	 * Returns true when every package is REMOVED, and also when there are no packages.
	 */
	boolean isEmpty() {
		for (Package p : m_distribution.getPackages()) {
			if (p.getDeploymentState() != DeploymentState.REMOVED) {
				return false;
			}
		}
		
		return true;
	}
	
	boolean removePackage(Guid seriesId) {
		return m_distribution.removePackage(seriesId);
	}
	
	void removeAllPackages() {
		m_distribution.removeAllPackages();
	}
	
	void revertPackage(Guid seriesId) {
		m_distribution.revertPackage(seriesId);
	}
	
	List<DeploymentWarning> validate() throws ClientDeploymentException, DeploymentException {
		// Package metadata must be populated before the checks below read client modules and
		// assemblies.
		m_distribution.ensureMetadataPopulated(false);
		List<DeploymentWarning> result = new ArrayList<DeploymentWarning>();
		List<ClientModuleMetadata> clientModules = new ArrayList<ClientModuleMetadata>();
		boolean setupLauncherFound = false;
		boolean loaderFound = false;
		boolean starterFound = false;

		Iterable<Package> packages = m_distribution.getPackages();
		
		Map<ClientModuleResource, String> publicResourceIdentifierToModule = new HashMap<ClientModuleResource, String>();
		
		// Only packages in these states take part in validation. Removed or otherwise changed
		// packages are ignored.
		EnumSet<DeploymentState> states = EnumSet.of(DeploymentState.ADDED, DeploymentState.MODIFIED_NEW, DeploymentState.UNCHANGED);
		for (Package p : packages) {
			if (states.contains(p.getDeploymentState())) {
				// Verify that various client packages are present
				if (p.getSeriesId().equals(SETUP_LAUNCHER_SERIES_ID)) {
					setupLauncherFound = true;
				}
				if(p.getSeriesId().equals(LOADER_SERIES_ID)) {
					loaderFound = true;
				}
				if (p.getSeriesId().equals(STARTER_SERIES_ID)) {
					starterFound = true;
				}
					
				// Verify that no resources are declared by more than one module
				if (p.hasClientModule()) {
					ClientModuleMetadata clientModule = p.getClientModuleMetadata();
					clientModules.add(clientModule);
					for (ClientModuleResource resource : clientModule.getResources()) {
						// The first module that declares a resource keeps it. Each later
						// declaration adds a warning naming both modules.
						if (publicResourceIdentifierToModule.containsKey(resource)) {
							String moduleRegisteredResource = publicResourceIdentifierToModule.get(resource);
							result.add(DeploymentWarning.createDuplicateResourceDeclarationWarning(resource.getName(), clientModule.getName(), moduleRegisteredResource));
						} else {
							publicResourceIdentifierToModule.put(resource, clientModule.getName());
						}
					}
				}
			}
		}
		
		if(!setupLauncherFound) {
			result.add(DeploymentWarning.createMissingSetupLauncherWarning());
		}
		if(!loaderFound) {
			result.add(DeploymentWarning.createMissingLoaderWarning());
		}
		if (!starterFound) {
			result.add(DeploymentWarning.createMissingStarterWarning());
		}

		// Verify references
		for(Package p : packages) {
			if (states.contains(p.getDeploymentState()) && p.hasClientModule()) {
				for (AssemblyMetadata a : p.getAssemblies()) {
					for (AssemblyReference assemblyReference : a.getAssemblyReferences()) {
						String referencedAssemblyFullName = assemblyReference.getAssemblyName();
						// A non-assembly reference must be found inside the same package.
						if (assemblyReference.isNonAssemblyReference()) {
							if (!p.contains(referencedAssemblyFullName)) {
								result.add(DeploymentWarning.createUnresolvedReferenceWarning(p.getSeriesId().toString(), p.getName(), referencedAssemblyFullName, a
										.getTargetRelativePath()));
							}
						} else if (!assemblyReference.isReferencedAssemblyInGAC()) {
							AssemblyName assemblyName = new AssemblyName(assemblyReference.getAssemblyFullName());
							if(!isKnownAssembly(assemblyName, clientModules)) {
								result.add(DeploymentWarning.createUnresolvedReferenceWarning(p.getSeriesId().toString(), p.getName(), referencedAssemblyFullName, assemblyName
									.getVersion().toString(), a.getTargetRelativePath()));
							}
						}
					}
				}
			}
		}
			
		return result;
	}
	
	
	/**
	 * Linear scan that stops at the first compatible assembly. With no client modules, it returns
	 * false.
	 */
	private static boolean isKnownAssembly(AssemblyName assemblyName, List<ClientModuleMetadata> clientModules) {
		for (ClientModuleMetadata clientModule : clientModules) {
			for (ClientModuleAssemblyMetadata assembly : clientModule.getAssemblies()) {
				if (assembly.isCompatibleWith(assemblyName)) {
					return true;
				}
			}
		}
		return false;
	}
}
