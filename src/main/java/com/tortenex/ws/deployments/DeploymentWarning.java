/*
 * Models one warning from a deployment check as an XML-bound record that carries a readable
 * message, a warning category and, for some categories, structured details about the package and
 * reference involved. The public constructors make free-text warnings of category OTHER_ISSUE. The
 * static factories pick a category, and the private constructor builds the message from that
 * category's template. The factories then fill the matching detail fields through private setters,
 * so callers can read the details back but only the series id can be changed after creation.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DeploymentWarning", namespace = "http://tortenex.tibco.com/ws/2008/11/deployment.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
public class DeploymentWarning {
    /**
     * Each constant is written to and read from XML under its XmlEnumValue name, so renaming a
     * Java constant leaves the XML unchanged, while changing an XmlEnumValue string changes the
     * wire format.
     */
    @XmlType(name = "DeploymentWarningType")
    @XmlAccessorType(XmlAccessType.FIELD)
    public enum DeploymentWarningType {
        @XmlEnumValue("DuplicateDeclarationOfPublicResource") DUPLICATE_DECLARATION_OF_PUBLIC_RESOURCE,
        @XmlEnumValue("UnresolvedAssemblyReference") UNRESOLVED_ASSEMBLY_REFERENCE,
        @XmlEnumValue("UnresolvedNonAssemblyReference") UNRESOLVED_NON_ASSEMBLY_REFERENCE,
        @XmlEnumValue("MissingSetupLauncher") MISSING_SETUP_LAUNCHER,
        @XmlEnumValue("MissingLoader") MISSING_LOADER,
        @XmlEnumValue("MissingStarter") MISSING_STARTER,
        @XmlEnumValue("OtherIssue") OTHER_ISSUE,
    }

    /**
     * These String constants share their names with the enum constants. Inside this class an
     * unqualified name such as MISSING_LOADER refers to the String, while a switch case label over
     * the enum refers to the enum constant.
     */
    private static final String DUPLICATE_DECLARATION_OF_PUBLIC_RESOURCE =
        "Duplicate declaration of public resource: The resource '%s' is declared in both '%s' and '%s'.";
    private static final String UNRESOLVED_ASSEMBLY_REFERENCE =
        "Package '%s' has an unresolved assembly reference: '%s, version %s' is referenced by '%s'.";
    private static final String UNRESOLVED_NON_ASSEMBLY_REFERENCE =
        "Package '%s' has an unresolved assembly reference: '%s' is referenced by '%s'.";
    private static final String MISSING_SETUP_LAUNCHER =
        "The distribution does not contain the SetupLauncher package.";
    private static final String MISSING_LOADER =
        "The distribution does not contain the Loader package.";
    private static final String MISSING_STARTER =
        "The distribution does not contain the Starter package.";


    /**
     * Message and warning type are the only required elements; every other element may be absent
     * and then stays null after unmarshalling.
     */
    @XmlElement(name = "message", required = true)
    private String m_message;

    @XmlElement(name = "intendedClient", required = false)
    private IntendedClient m_intendedClient;

    @XmlElement(name = "warningType", required = true)
    private DeploymentWarningType m_warningType;

    @XmlElement(name = "packageName", required = false)
    private String m_packageName;

    @XmlElement(name = "referencedAssemblyFullName", required = false)
    private String m_referencedAssemblyFullName;

    @XmlElement(name = "referencedAssemblyVersion", required = false)
    private String m_referencedAssemblyVersion;

    @XmlElement(name = "referencedByTargetRelativePath", required = false)
    private String m_referencedByTargetRelativePath;

    /**
     * This field has no XmlElement annotation, unlike the other fields; only the
     * unresolved-reference factories and setSeriesId assign it.
     */
    private String m_seriesId;

    /**
     * No-argument constructor for JAXB unmarshalling; every field starts as null.
     */
    public DeploymentWarning() {
    }

    /**
     * Free-text warnings always get category OTHER_ISSUE and leave every structured detail field
     * null.
     */
    public DeploymentWarning(final String message) {
        m_warningType = DeploymentWarningType.OTHER_ISSUE;
        m_message = message;
        m_intendedClient = null;
    }

    public DeploymentWarning(final String message, final IntendedClient intendedClient) {
        m_warningType = DeploymentWarningType.OTHER_ISSUE;
        m_message = message;
        m_intendedClient = intendedClient;
    }

    /**
     * The args are used by position, and each category needs a fixed count. The duplicate and
     * non-assembly categories read three, and the assembly category reads four. Passing fewer
     * throws ArrayIndexOutOfBoundsException from the array access, and extra args are ignored.
     */
    private DeploymentWarning(final IntendedClient intendedClient, final DeploymentWarningType warningType, final Object... args) {
        m_warningType = warningType;
        m_intendedClient = intendedClient;

        switch (warningType) {
            case DUPLICATE_DECLARATION_OF_PUBLIC_RESOURCE:
                // Arguments fill the placeholders in order: resource, then the first and second
                // declaring module.
                m_message = String.format(DUPLICATE_DECLARATION_OF_PUBLIC_RESOURCE, args[0], args[1], args[2]);
                break;
            case UNRESOLVED_ASSEMBLY_REFERENCE:
                m_message = String.format(UNRESOLVED_ASSEMBLY_REFERENCE, args[0], args[1], args[2], args[3]);
                break;
            case UNRESOLVED_NON_ASSEMBLY_REFERENCE:
                m_message = String.format(UNRESOLVED_NON_ASSEMBLY_REFERENCE, args[0], args[1], args[2]);
                break;
            case MISSING_SETUP_LAUNCHER:
                m_message = MISSING_SETUP_LAUNCHER;
                break;
            case MISSING_LOADER:
                m_message = MISSING_LOADER;
                break;
            case MISSING_STARTER:
                m_message = MISSING_STARTER;
                break;

            // OTHER_ISSUE ends up here, since free-text warnings set their message through the
            // public constructors instead.
            default:
                m_message = "Unknown";
                break;
        }
    }

    public String getSeriesId() {
        return m_seriesId;
    }

    public IntendedClient getIntendedClient() {
        return m_intendedClient;
    }

    public String getMessage() {
        return m_message;
    }

    public String getPackageName() {
        return m_packageName;
    }

    public String getReferencedAssemblyFullName() {
        return m_referencedAssemblyFullName;
    }

    public String getReferencedAssemblyVersion() {
        return m_referencedAssemblyVersion;
    }

    public String getReferencedByTargetRelativePath() {
        return m_referencedByTargetRelativePath;
    }

    public DeploymentWarningType getWarningType() {
        return m_warningType;
    }

    public void setSeriesId(final String seriesId) {
        m_seriesId = seriesId;
    }

    private void setPackageName(final String packageName) {
        m_packageName = packageName;
    }

    private void setReferencedAssemblyFullName(final String referencedAssemblyFullName) {
        m_referencedAssemblyFullName = referencedAssemblyFullName;
    }

    private void setReferencedAssemblyVersion(final String referencedAssemblyVersion) {
        m_referencedAssemblyVersion = referencedAssemblyVersion;
    }

    private void setReferencedByTargetRelativePath(final String referencedByTargetRelativePath) {
        m_referencedByTargetRelativePath = referencedByTargetRelativePath;
    }

    /**
     * The resource name is stored in the referenced-assembly-full-name field as well as in the
     * message, and the intended client stays null.
     */
    public static DeploymentWarning createDuplicateResourceDeclarationWarning(
            final String resource,
            final String firstModule,
            final String secondModule) {

        final DeploymentWarning warning = new DeploymentWarning(null, DeploymentWarningType.DUPLICATE_DECLARATION_OF_PUBLIC_RESOURCE, resource, firstModule, secondModule);

        warning.setReferencedAssemblyFullName(resource);

        return warning;
    }

    /**
     * The missing-package factories pass no args, because their categories use fixed messages
     * without placeholders.
     */
    public static DeploymentWarning createMissingSetupLauncherWarning() {
        return new DeploymentWarning(null, DeploymentWarningType.MISSING_SETUP_LAUNCHER);
    }

    public static DeploymentWarning createMissingLoaderWarning() {
        return new DeploymentWarning(null, DeploymentWarningType.MISSING_LOADER);
    }

    public static DeploymentWarning createMissingStarterWarning() {
        return new DeploymentWarning(null, DeploymentWarningType.MISSING_STARTER);
    }

    /**
     * Example: packageName "Core", referencedAssemblyFullName "Lib" and path "bin/app" give the
     * message "Package 'Core' has an unresolved assembly reference: 'Lib' is referenced by
     * 'bin/app'."
     */
    public static DeploymentWarning createUnresolvedReferenceWarning(
            final String seriesId,
            final String packageName,
            final String referencedAssemblyFullName,
            final String referencedByRelativePath) {

        // The template's three placeholders take the package name, the referenced name and the
        // referencing path, in that order; the series id is not part of the message.
        final DeploymentWarning warning = new DeploymentWarning(null, DeploymentWarningType.UNRESOLVED_NON_ASSEMBLY_REFERENCE, packageName, referencedAssemblyFullName, referencedByRelativePath);
        warning.setSeriesId(seriesId);
        warning.setPackageName(packageName);
        warning.setReferencedAssemblyFullName(referencedAssemblyFullName);
        warning.setReferencedByTargetRelativePath(referencedByRelativePath);
        return warning;
    }

    /**
     * Versioned overload. Example: "Core", "Lib", "2.1", "bin/app" give "... 'Lib, version 2.1' is
     * referenced by 'bin/app'.", and unlike the other overload this one also stores the version
     * field.
     */
    public static DeploymentWarning createUnresolvedReferenceWarning(
            final String seriesId,
            final String packageName,
            final String referencedAssemblyFullName,
            final String referencedAssemblyVersion,
            final String referencedByRelativePath) {

        final DeploymentWarning warning = new DeploymentWarning(null, DeploymentWarningType.UNRESOLVED_ASSEMBLY_REFERENCE, packageName, referencedAssemblyFullName, referencedAssemblyVersion, referencedByRelativePath);
        warning.setSeriesId(seriesId);
        warning.setPackageName(packageName);
        warning.setReferencedAssemblyFullName(referencedAssemblyFullName);
        warning.setReferencedAssemblyVersion(referencedAssemblyVersion);
        warning.setReferencedByTargetRelativePath(referencedByRelativePath);
        return warning;
    }
}
