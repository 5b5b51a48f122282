/*
 * Keeps an editable workspace view of a distribution: a set of packages, each tagged with a
 * deployment state, plus a map from package instance id to its downloaded content. Add, remove and
 * revert move packages through the states ADDED, UNCHANGED, REMOVED, MODIFIED_NEW and
 * MODIFIED_OLD. In the two MODIFIED states the old and new versions of one series are linked
 * through getOtherVersion. Whenever a package leaves the set, its content is removed from the map
 * and destroyed, so the set and the map must be changed together. ensureMetadataPopulated fetches
 * content from the deployment manager into the content storage, and therefore needs both to be set
 * first.
 */
package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.deployment.DeploymentException;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DistributionInfo;
import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.Version;

import java.io.Closeable;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Distribution")
@XmlRootElement(name = "Distribution")
public class Distribution extends Metadata {
    private final static Logger s_log = LogManager.getLogger(Distribution.class.getName());

    /**
     * Each member is written as a repeated Package element; packages in one series share a series
     * id and differ by instance id.
     */
    @XmlElement(name = "Package")
    private Set<Package> m_packages;

    @XmlAttribute(name = "Id", required = true)
    private Guid m_id;

    /**
     * Not serialized. It maps a package instance id to content that this object owns and must
     * destroy when the package is dropped.
     */
    @XmlTransient
    private final Map<Guid, DeploymentContent> m_packageContents = new HashMap<>();

    @XmlTransient
    private DeploymentManager m_deploymentManager;

    @XmlTransient
    private DeploymentContentStorage m_contentStorage;

    /**
     * JAXB entry point. Manager and storage start as null, so setDeploymentManager must run before
     * ensureMetadataPopulated can fetch anything.
     */
    public Distribution() {
        this(null, null);
    }

    public Distribution(final DeploymentManager deploymentManager, final DeploymentContentStorage contentStorage) {
        m_deploymentManager = deploymentManager;
        m_contentStorage = contentStorage;
        m_packages = new HashSet<>();
        m_id = new Guid();
    }

    /**
     * Copy constructor. It gets a fresh id instead of the source's id, and it adds the source's
     * Package objects themselves to a new set, so package state changes show in both
     * distributions. Package content is not copied.
     */
    Distribution(final DeploymentManager deploymentManager, final DeploymentContentStorage contentStorage, final Distribution distribution) throws DatatypeConfigurationException {
        m_deploymentManager = deploymentManager;
        m_contentStorage = contentStorage;
        setDescription(distribution.getDescription());
        setName(distribution.getName());
        setSchemaVersion(distribution.getSchemaVersion());
        setLastModified(distribution.getLastModified());
        setVersion(distribution.getVersion());
        m_id = new Guid();
        m_packages = new HashSet<>();
        for (final Package p : distribution.getPackages()) {
            m_packages.add(p);
        }
    }

    Distribution(final DeploymentManager deploymentManager, final DeploymentContentStorage contentStorage, final DistributionInfo distribution) throws ClientDeploymentException {
        this(deploymentManager, contentStorage, distribution, null);
    }

    /**
     * Builds from server-side info, keeping the server's distribution id and always stamping
     * schema version 2.0. A null package list gives an empty set.
     */
    Distribution(
            final DeploymentManager deploymentManager, 
            final DeploymentContentStorage contentStorage,
            final DistributionInfo distribution,
            final List<PackageInfo> packages) throws ClientDeploymentException {
        m_deploymentManager = deploymentManager;
        m_contentStorage = contentStorage;
        try {
            setDescription(distribution.getDescription());
            setName(distribution.getName());
            setSchemaVersion("2.0");
            setLastModified(distribution.getModifiedDate());
            setVersion(distribution.getVersion());
            m_id = new Guid(distribution.getDistributionID());
            m_packages = new HashSet<>();
            if (packages != null) {
                for (final PackageInfo packageInfo : packages) {
                    m_packages.add(new Package(packageInfo));
                }
            }
        } catch (ParseException ex) {
            s_log.warn("Unable to parse the 'last modified' timestamp.", ex);
            throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
        } catch (DatatypeConfigurationException ex) {
            s_log.warn("An internal error occured.", ex);
            throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Destroys every held content and empties the map, but leaves the package set as it is.
     */
    void destroy() {
        for (final DeploymentContent packageContent : m_packageContents.values()) {
            packageContent.destroy();
        }
        m_packageContents.clear();
    }

    Guid getId() {
        return m_id;
    }

    public Set<Package> getPackages() {
        return m_packages;
    }

    /**
     * Takes packages out of the set no matter what their deployment state is, unlike
     * removePackage. A package with no content entry is only logged, and the rest of the list is
     * still processed.
     */
    void removePackages(final Collection<Package> packages) {
        m_packages.removeAll(packages);
        for (final Package p : packages) {
            final DeploymentContent packageContent = m_packageContents.get(p.getInstanceId());
            if (packageContent == null) {
                s_log.error("Remove packages: Package " + p.getName() + "(" + p.getInstanceId() + ") has no content");
            } else {
                packageContent.destroy();
                m_packageContents.remove(p.getInstanceId());
            }
        }
    }

    void removeAllPackages() {
        // Iterate over a copy, removePackage may modify m_packages
        for (final Package p : new HashSet<>(m_packages)) {
            removePackage(p);
        } 
    }

    /**
     * Outcome by state. An ADDED package disappears with its content. An UNCHANGED package is kept
     * but marked REMOVED so the removal can later be reverted. For a MODIFIED pair the new version
     * is dropped with its content and the old version becomes REMOVED. A package already in
     * REMOVED matches no branch and is left alone.
     */
    void removePackage(final Package toBeRemoved) {
        if (s_log.isDebugEnabled()) {
            s_log.debug("[Deployment] Removing package '" + toBeRemoved.toString() + "' from the workspace, current state: " + toBeRemoved.getDeploymentState());
        }
        final DeploymentState currentDeploymentState = toBeRemoved.getDeploymentState();
        if (currentDeploymentState == DeploymentState.ADDED) {
            m_packages.remove(toBeRemoved);
            destroyContent(toBeRemoved);
        } else if (currentDeploymentState == DeploymentState.UNCHANGED) {
            toBeRemoved.setDeploymentState(DeploymentState.REMOVED);
        } else if (currentDeploymentState == DeploymentState.MODIFIED_NEW) {
            toBeRemoved.getOtherVersion().setDeploymentState(DeploymentState.REMOVED);
            m_packages.remove(toBeRemoved);
            destroyContent(toBeRemoved);
        } else if (currentDeploymentState == DeploymentState.MODIFIED_OLD) {
            m_packages.remove(toBeRemoved.getOtherVersion());
            destroyContent(toBeRemoved.getOtherVersion());
            toBeRemoved.setDeploymentState(DeploymentState.REMOVED);
        }
    }

    /**
     * Returns true when a package with the series id was found and handed to removePackage, even
     * if its state made that call change nothing.
     */
    boolean removePackage(final Guid seriesId) {
        final Package toBeRemoved = getPackage(seriesId);
        if (toBeRemoved != null) {
            removePackage(toBeRemoved);
            
            return true;
        } else if (s_log.isDebugEnabled()) {
            s_log.debug("[Deployment] The package being removed does not exist in this workspace, ignoring the package.");
        }
        
        return false;
    }

    /**
     * Linear scan that returns the first series match in HashSet order. When a MODIFIED pair
     * shares the id, either half may be returned, which is why removePackage and revertPackage
     * handle both MODIFIED_NEW and MODIFIED_OLD.
     */
    private Package getPackage(final Guid seriesId) {
        for (final Package p : m_packages) {
            if (p.getSeriesId().equals(seriesId)) {
                return p;
            }
        }
        
        return null;
    }

    /**
     * Undoes any pending change for the series. An added package is dropped, a removed package
     * becomes UNCHANGED again, and a modified pair shrinks back to the old version in state
     * UNCHANGED, destroying the new version's content.
     */
    void revertPackage(final Guid seriesId) {
        final Package toBeReverted = getPackage(seriesId);
        if (toBeReverted != null) {
            if (s_log.isDebugEnabled()) {
                s_log.debug("[Deployment] Reverting changes to package '" + toBeReverted.toString() + "', current state: " + toBeReverted.getDeploymentState());
            }
            final DeploymentState currentDeploymentState = toBeReverted.getDeploymentState();
            if (currentDeploymentState == DeploymentState.ADDED) {
                m_packages.remove(toBeReverted);
                destroyContent(toBeReverted);
            } else if (currentDeploymentState == DeploymentState.REMOVED) {
                toBeReverted.setDeploymentState(DeploymentState.UNCHANGED);
            } else if (currentDeploymentState == DeploymentState.MODIFIED_NEW) {
                toBeReverted.getOtherVersion().setDeploymentState(DeploymentState.UNCHANGED);
                m_packages.remove(toBeReverted);
                destroyContent(toBeReverted);
            } else if (currentDeploymentState == DeploymentState.MODIFIED_OLD) {
                m_packages.remove(toBeReverted.getOtherVersion());
                destroyContent(toBeReverted.getOtherVersion());
                toBeReverted.setDeploymentState(DeploymentState.UNCHANGED);
            } else if (currentDeploymentState == DeploymentState.UNCHANGED) {
            }
        } else if (s_log.isDebugEnabled()) {
            s_log.debug("[Deployment] The package being reverted does not exist in this workspace, ignoring the package.");
        }
    }

    /**
     * Looks up the current package of the same series. The MODIFIED_OLD half is skipped so that,
     * during a modification, the new half is compared and replaced.
     */
    void addPackage(final Package p, final DeploymentContent packageContent) {
        Package oldPackage = null;
        for (final Package pp : m_packages) {
            if (p.getSeriesId().equals(pp.getSeriesId())
                    && pp.getDeploymentState() != DeploymentState.MODIFIED_OLD) {

                oldPackage = pp;
                break;
            }
        }

        if (s_log.isDebugEnabled()) {
            String message = "[Deployment] Adding package '" + p.toString() + "' to the workspace";
            if (oldPackage == null) {
                message += ".";
            } else {
                message += ", replacing an existing package '" + oldPackage.toString() + "'"; 
            }
            s_log.debug(message);
        }

        final ClientModuleMetadata cmm = p.getClientModuleMetadata();
        // Packages named with the _OBSOLETE suffix, or whose client module metadata is flagged
        // obsolete, are not stored. They only cause the current package of their series to be
        // taken out of the set.
        if (!p.getName().endsWith("_OBSOLETE") && !(cmm != null && cmm.isObsolete())) {
        
            if (oldPackage == null) {
                s_log.debug("Package added in deployment state ADDED");
                p.setDeploymentState(DeploymentState.ADDED);
                m_packages.add(p);
                m_packageContents.put(p.getInstanceId(), packageContent);
            } else {
                final Version newVersion = new Version(p.getVersion());

                final Version oldVersion = new Version(oldPackage.getVersion());

                // Same version, for example "1.2.0" both times. The incoming package and its
                // content are not stored; the only effect is that an old package marked REMOVED is
                // restored to UNCHANGED.
                if (newVersion.equals(oldVersion)) {
                    final DeploymentState oldPackageState = oldPackage.getDeploymentState();

                    if (oldPackageState == DeploymentState.REMOVED) {
                        s_log.debug("Old package was in state REMOVED");

                        oldPackage.setDeploymentState(DeploymentState.UNCHANGED);
                    }
                } else {
                    final DeploymentState oldPackageState = oldPackage.getDeploymentState();

                    // An UNCHANGED old package becomes the old half of a new modification pair,
                    // and p becomes the new half.
                    if (oldPackageState == DeploymentState.UNCHANGED) {
                        s_log.debug("Old package was in state UNCHANGED");

                        oldPackage.setDeploymentStateOld(p);
                        p.setDeploymentStateNew(oldPackage);
                    } else if (oldPackageState == DeploymentState.ADDED) {
                        s_log.debug("Old package was in state ADDED");

                        m_packages.remove(oldPackage);
                        destroyContent(oldPackage);
                        p.setDeploymentState(DeploymentState.ADDED);
                    } else if (oldPackageState == DeploymentState.MODIFIED_NEW) {
                        s_log.debug("Old package was in state MODIFIED_NEW");

                        m_packages.remove(oldPackage);
                        destroyContent(oldPackage);
                        final Package original = oldPackage.getOtherVersion();
                        p.setDeploymentStateNew(original);
                        original.setDeploymentStateOld(p);
                    } else if (oldPackageState == DeploymentState.REMOVED) {
                        s_log.debug("Old package was in state REMOVED");

                        oldPackage.setDeploymentStateOld(p);
                        p.setDeploymentStateNew(oldPackage);
                    }

                    // Reached for every version change. p and its content are stored even when the
                    // old state matched no branch above.
                    m_packages.add(p);
                    m_packageContents.put(p.getInstanceId(), packageContent);
                }
            }
        } else {
            s_log.debug("Found an obsolete package (i.e. a package which superseeds and old): " + p.getName());
            if (oldPackage != null) {
                s_log.debug("Removing obsoleted package: " + oldPackage.getName());
                m_packages.remove(oldPackage);
            }
        }
    }

    @Override
    void addToWorkspace(final ClientDeploymentWorkspace workspace, final DeploymentContent content) throws ClientDeploymentException, IOException, JAXBException, DatatypeConfigurationException, SAXException {
        workspace.addDistribution(this, content);
    }

    /**
     * Replaces UNCHANGED packages that have no content yet by fresh copies deserialized from the
     * content fetched from the manager. Fetching happens when loadPackageContent is true or the
     * package lacks full metadata. All other packages are carried over as they are.
     */
    void ensureMetadataPopulated(final boolean loadPackageContent) throws ClientDeploymentException, DeploymentException {
        DeploymentContent c = null;

        try {
            // The new set is assigned only after the loop finishes, so a failure part way leaves
            // m_packages as it was, although content already stored in the map stays there.
            final Set<Package> existingPackages = m_packages;
            final Set<Package> newPackages = new HashSet<>();
            for (final Package p : existingPackages) {
                ZipInputStream packageZipStream = null;
                try {
                    
                    if (p.getDeploymentState() == DeploymentState.UNCHANGED && !m_packageContents.containsKey(p.getInstanceId()))  {
                        if (loadPackageContent || !p.hasAllmetadata()) {
                            c = m_deploymentManager.copyPackageToContentStorage(p.getInstanceId().toString(), m_contentStorage);

                            packageZipStream = new ZipInputStream(c.getInputStream());

                            final Package newPackage = MetadataSerializer.deserialize(packageZipStream, Package.class);
                            newPackage.setDeploymentState(p.getDeploymentState()); // Same deployment state as before
                            newPackages.add(newPackage);
                            m_packageContents.put(newPackage.getInstanceId(), c);
                            // Clearing c hands ownership to the map. Only content fetched but not
                            // yet stored is destroyed by the outer finally when deserialization
                            // fails.
                            c = null;
                        } else {
                            newPackages.add(p);
                        }
                    } else {
                        newPackages.add(p);
                    }
                } finally {
                    closeStream(packageZipStream);
                }
            }
            m_packages = newPackages;
        } catch (IOException | JAXBException | SAXException ex) {
            s_log.warn("An error occurred", ex);
            throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
        } finally {
            if (c != null) {
                c.destroy();
            }
        }
    }

    DeploymentContent getPackageContent(final Guid instanceId) {
        return m_packageContents.get(instanceId);
    }

    /**
     * Copies only non-empty text attributes, so blank values never overwrite existing ones. The
     * last-modified date is always copied, even when it is null.
     */
    void replaceAttributes(Distribution distribution) throws DatatypeConfigurationException {
        final String desc = distribution.getDescription();
        final String name = distribution.getName();
        final String schemaVersion = distribution.getSchemaVersion();
        final Date lastModified = distribution.getLastModified();
        final String version = distribution.getVersion();

        if (!StringUtil.isEmpty(desc)) {
            setDescription(desc);
        }
        if (!StringUtil.isEmpty(name)) {
            setName(name);
        }
        if (!StringUtil.isEmpty(schemaVersion)) {
            setSchemaVersion(schemaVersion);
        }
        setLastModified(lastModified);
        if (!StringUtil.isEmpty(version)) {
            setVersion(version);
        }
    }

    /**
     * Rebuilds the package set from server info. It first destroys all held content, then forces
     * content loading for the packages ensureMetadataPopulated selects.
     */
    void setPackages(final List<PackageInfo> packages) throws ClientDeploymentException, DeploymentException {
        try {
            for (final DeploymentContent packageContent : m_packageContents.values()) {
                packageContent.destroy();
            }
            m_packageContents.clear();
            m_packages = new HashSet<>();
            for (final PackageInfo pi : packages) {
                m_packages.add(new Package(pi));
            }
            ensureMetadataPopulated(true);
        } catch (ParseException ex) {
            s_log.warn("Unable to parse the 'last modified' timestamp.", ex);
            throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
        } catch (DatatypeConfigurationException ex) {
            s_log.warn("An error occurred", ex);
            throw new ClientDeploymentException(ClientDeploymentException.Keys.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Replaces the set without touching the content map, so any content for packages that are no
     * longer present stays in the map.
     */
    void setPackages(final Set<Package> packages) {
        m_packages = packages;
    }

    /**
     * Removing from the map before destroying means a package with no content is a no-op and the
     * same content cannot be destroyed twice through this path.
     */
    private void destroyContent(final Package p) {
        final DeploymentContent packageContent = m_packageContents.remove(p.getInstanceId());
        if (packageContent != null) {
            packageContent.destroy();
        }
    }

    void setDeploymentManager(final DeploymentManager deploymentManager) {
        m_deploymentManager = deploymentManager;
    }
    
    /**
     * A close failure is logged and swallowed, so it cannot hide the exception that is already
     * propagating from the try block.
     */
    private static void closeStream(final Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                s_log.error("Unable to close stream", ex);
            }
        }
    }
}
