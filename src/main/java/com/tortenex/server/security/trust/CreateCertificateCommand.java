/*
 * Issues one end-entity certificate for a given hostname from a file-backed certificate authority
 * in a base directory, creating that authority on first use, and writes key stores, certificate
 * and key files and a trust store there. run calls checkArguments, createCA and
 * createEndEntityCertificate in that order, and each step reads fields that the previous step
 * filled in. checkArguments resolves the base directory, asks for any missing passwords and
 * rejects an empty hostname. createCA builds the authority from an in-memory configuration,
 * bootstraps it if the directory holds none, and reads back both CA certificates.
 * createEndEntityCertificate builds a CSR, has the authority sign it, and writes every output file
 * named after the certificate serial or the short host name.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.tool.AbstractCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.config.tool.PromptUtil;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.io.File;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.jdom.Element;

/**
 * Command implementation that creates the CA certificates (if needed), the end-entity certificate, key stores and trust store.
 */
@Command(name = "create-cert", group = "https", hidden = true, properties = { "m_baseDir", "m_caName", "m_caPassword", "m_baseDN", "m_truststorePassword",
		"m_exportPassword", "m_caCertValidity", "m_endEntityCertValidity", "m_keySize", "m_clientAuthKeyPurpose", "m_serverAuthKeyPurpose", "m_subjectAlternativeNames", "m_signatureAlgorithm",
		"m_fullyQualifiedHostname" })
@CommandHelp(resourceBundle = "com.tortenex.server.security.trust.CreateCertificateCommand", sectionKeys = "examples")
public class CreateCertificateCommand extends AbstractCommand {

	private static Logger s_log = LogManager.getLogger(CreateCertificateCommand.class.getName());

	// When empty, checkArguments falls back to the current working directory.
	@CommandArgument(labels = { "-d", "--directory" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.base-directory")
	private String m_baseDir;
	@CommandArgument(labels = { "-n", "--ca-name" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ca-name")
	private String m_caName;
	@CommandArgument(labels = { "-p", "--ca-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ca-password")
	private String m_caPassword;
	@CommandArgument(labels = { "-b", "--base-dn" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.base-dn")
	private String m_baseDN;
	@CommandArgument(labels = { "-t", "--truststore-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.truststore-password")
	private String m_truststorePassword;
	@CommandArgument(labels = { "-e", "--export-password" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.export-password")
	private String m_exportPassword;
	// Number of days, handed to CertificateBuilder together with the end-entity validity and the
	// signature algorithm.
	@CommandArgument(labels = { "-C", "--ca-cert-validity" }, flag = true, required = false, defaultValue = "3650")
	@CommandArgumentHelp(sectionKey = "arg.ca-cert-validity")
	private int m_caCertValidity;
	@CommandArgument(labels = { "-E", "--end-entity-cert-validity" }, flag = true, required = false, defaultValue = "365")
	@CommandArgumentHelp(sectionKey = "arg.end-entity-cert-validity")
	private int m_endEntityCertValidity;
	@CommandArgument(labels = { "-k", "--key-size" }, flag = true, required = false, defaultValue = "2048")
	@CommandArgumentHelp(sectionKey = "arg.key-size")
	private int m_keySize;
	// Has no explicit value, so it is false unless given. It is passed to the CA alongside the
	// serverAuth flag when signing.
	@CommandArgument(labels = { "-c", "--client-auth" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.client-auth")
	private boolean m_clientAuthKeyPurpose;
	// Besides setting the key purpose, this flag makes createEndEntityCertificate add the hostname
	// to the subject alternative names.
	@CommandArgument(labels = {"-s", "--server-auth"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.server-auth")
	private boolean m_serverAuthKeyPurpose;
	// Starts as an empty list, and createEndEntityCertificate may append the hostname to it in
	// place.
	@CommandArgument(labels = "-S", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.subject-alternative-names")
	private List<String> m_subjectAlternativeNames = new ArrayList<String>();
	// A positional argument with no flag label. Besides the subject DN, its first dot-separated
	// label names the host key store.
	@CommandArgument(labels = "fully qualified hostname", required = true)
	@CommandArgumentHelp(sectionKey = "arg.hostname")
	private String m_fullyQualifiedHostname;
	@CommandArgument(labels = {"-a", "--signature-algorithm"}, flag = true, required = false, defaultValue = "SHA256withRSA")
	@CommandArgumentHelp(sectionKey = "arg.signature-algorithm")
	private String m_signatureAlgorithm;
	
	// Resolved by checkArguments and used both as the CA directory in the configuration and as the
	// output directory for all written files.
	private File m_baseDirFile;
	// The same factory instance built from the in-memory configuration creates the CA keys and the
	// end-entity key pair.
	private RSAKeyPairFactory m_keyPairFactory;
	private TortenexCA m_tortenexCA;
	// Set in createCA whether the CA was just bootstrapped or already existed, then placed in
	// every key store chain and in the trust store.
	private X509Certificate m_rootCaCertificate;
	private X509Certificate m_signingCaCertificate;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {

		// Reports only the name, base directory, hostname and alternative names, so none of the
		// passwords appear in the output.
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName());
		sb.append("[name=");
		sb.append(getName());
		sb.append(", baseDir=");
		sb.append(m_baseDir);
		sb.append(", fullyQualifiedHostname=");
		sb.append(m_fullyQualifiedHostname);
		sb.append(", subjectAlternativeNames=");
		sb.append(CollectionUtil.toString(m_subjectAlternativeNames));
		sb.append("]");

		return sb.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run() throws CommandException {
		// Must come first: it sets m_baseDirFile and fills in the passwords that createCA puts
		// into the configuration.
		checkArguments();
		// Sets m_keyPairFactory, m_tortenexCA and both CA certificates, all of which the
		// end-entity step dereferences.
		createCA();
		createEndEntityCertificate();
		System.out.println("Successfully created the certificate");
	}

	/**
	 * Tests that the provided command line arguments make sense, creates the base directory if needed, and prompts the user for passwords.
	 * 
	 * @throws CommandException if an argument is invalid or missing
	 */
	private void checkArguments() throws CommandException {
		// base directory
		if (StringUtil.isEmpty(m_baseDir)) {
			// This covers both an omitted option and an empty value.
			m_baseDirFile = new File(".");
		} else {
			m_baseDirFile = new File(m_baseDir);
		}
		// A path that exists but is not a directory is an error. A missing path is created with
		// mkdirs, including any missing parent directories.
		if (!m_baseDirFile.isDirectory()) {
			if (m_baseDirFile.exists()) {
				throw new CommandException("The specified base directory path refers to a file and not to a directory");
			}
			s_log.debug("Creating base directory " + m_baseDirFile.getAbsolutePath());
			if (!m_baseDirFile.mkdirs()) {
				throw new CommandException("Could not create the specified base directory " + m_baseDirFile.getAbsolutePath());
			}
		}
		// passwords
		if (StringUtil.isEmpty(m_caPassword)) {
			// The prompt appears only when the password was not supplied, and the entered value
			// replaces the field.
			m_caPassword = PromptUtil.promptForPassword("CA keystore password: ", true, "--ca-password");
		}
		if (StringUtil.isEmpty(m_truststorePassword)) {
			m_truststorePassword = PromptUtil.promptForPassword("Export truststore password: ", true, "--truststore-password");
		}
		if (StringUtil.isEmpty(m_exportPassword)) {
			m_exportPassword = PromptUtil.promptForPassword("Export keystore password: ", true, "--export-password");
		}
		// hostname
		if (StringUtil.isEmpty(m_fullyQualifiedHostname)) {
			// The value shown in this message is always empty, because this branch runs only for
			// an empty hostname.
			throw new CommandException("The specified hostname is not valid: '" + m_fullyQualifiedHostname + "'");
		}

		// Passwords are left out of the debug log.
		s_log.debug("Base directory: " + m_baseDirFile.getAbsolutePath());
		s_log.debug("CA name: " + m_caName);
		s_log.debug("CA base DN: " + m_baseDN);
		s_log.debug("Key size: " + m_keySize);
		s_log.debug("CA certificate validity period: " + m_caCertValidity + " days");
		s_log.debug("End-entity certificate validity period: " + m_endEntityCertValidity + " days");
		s_log.debug("Hostname: "  + m_fullyQualifiedHostname);
		s_log.debug("Subject alternative names: " + CollectionUtil.toString(m_subjectAlternativeNames));
		s_log.debug("Key purpose clientAuth: " + m_clientAuthKeyPurpose);
		s_log.debug("Key purpose serverAuth: " + m_serverAuthKeyPurpose);
	}

	/**
	 * Creates a Tortenex CA instance, and bootstrap the root certificate, signing certificate and their associated private keys if this is a new instance.
	 * 
	 * @throws CommandException if an error occurs
	 */
	private void createCA() throws CommandException {
		System.out.println("...creating the Tortenex CA instance");

		// build a mock configuration in memory
		Element configRootElement = new Element("configuration");
		// The CA components read their settings from this configuration, which exists only in
		// memory.
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(configRootElement);
		CredentialTransformXmlAdapter adapter = new CredentialTransformXmlAdapter();
		// Unlike the other properties, the CA password is stored through the credential adapter
		// rather than as a plain value.
		configProps.setProperty("security.ca.keystore-password", m_caPassword, adapter);
		configProps.setProperty("security.ca.certificate-authority-dir", m_baseDirFile.getAbsolutePath());
		configProps.setProperty("security.ca.rsa-key-strength", Integer.valueOf(m_keySize));
		// When the CA name or base DN is not given, the property stays unset.
		if (!StringUtil.isEmpty(m_caName)) {
			configProps.setProperty("security.ca.ca-name", m_caName);
		}
		if (!StringUtil.isEmpty(m_baseDN)) {
			configProps.setProperty("security.ca.base-dn", m_baseDN);
		}

		// tortenex ca instance
		CertificateBuilder certificateBuilder = null;
		CertificateIndex certificateIndex = null;
		TortenexCAKeyStore internalKeyStore = null;
		try {
			// Any runtime or CA failure during construction becomes a CommandException that keeps
			// the cause's message.
			m_keyPairFactory = new RSAKeyPairFactory(configProps);
			certificateBuilder = new CertificateBuilder(m_caCertValidity, m_endEntityCertValidity, m_signatureAlgorithm);
			certificateIndex = new FileCertificateIndex(configProps);
			internalKeyStore = new FileKeyStore(configProps);
			m_tortenexCA = new TortenexCA(configProps, m_keyPairFactory, certificateBuilder, certificateIndex, internalKeyStore, null);
		} catch (RuntimeException | CAException e) {
			throw new CommandException("Error creating the Tortenex CA instance: " + e.getMessage(), e);
		}

		// Set to true only when this run bootstraps a new CA, so reusing an existing CA never
		// writes the .cer files.
		boolean saveRootCertificate = false;
		// When the base directory already holds a bootstrapped CA, it is reused. Running the
		// command twice in one directory therefore issues two end-entity certificates from the
		// same root and signing CA.
		if (!m_tortenexCA.isBootstrapped()) {
			System.out.println("...creating the root and signing certificates");
			try {
				m_tortenexCA.bootstrapCA();
				saveRootCertificate = true;
			} catch (RuntimeException | CAException e) {
				throw new CommandException("Error creating the root and signing certificates", e);
			}
		}

		try {
			// Read in both cases, because the end-entity step needs both certificates for the key
			// store chains and the trust store.
			m_rootCaCertificate = m_tortenexCA.getRootCaCertificate();
			m_signingCaCertificate = m_tortenexCA.getSigningCaCertificate();
		} catch (RuntimeException | CAException e) {
			throw new CommandException("Error extracting the root and signing certificates from the Tortenex CA key store", e);
		}

		if (saveRootCertificate) {
			System.out.println("...saving the root and signing certificates");
			try {
				File rootCaFile = new File(m_baseDirFile, "root-ca.cer");
				// A file already present under either name is left as it is.
				if (!rootCaFile.isFile()) {
					KeyStoreUtil.writeCertificateToDerFile(rootCaFile, m_rootCaCertificate);	
				}
				
				File signingCaFile = new File(m_baseDirFile, "signing-ca.cer");
				if (!signingCaFile.isFile()) {
					KeyStoreUtil.writeCertificateToDerFile(signingCaFile, m_signingCaCertificate);
				}
			} catch (RuntimeException | CAException e) {
				throw new CommandException("Error saving the root certificates and/or creating the truststore", e);
			}
		}

	}

	/**
	 * Creates an end-entity certificate with the specified hostname and the CSR attributes, creates key stores and a trust store.
	 * 
	 * @throws CommandException if an error occurs
	 */
	private void createEndEntityCertificate() throws CommandException {
		System.out.println("...creating the end-entity certificate and a truststore");
		try {
			// CSR
			String subjectDN = m_tortenexCA.getHostnameSubjectDN(m_fullyQualifiedHostname);
			X500Name subjectName = X500Util.toX500Name(subjectDN);
			// A fresh key pair is generated on every run, even when the CA is reused.
			KeyPair keyPair = m_keyPairFactory.createRSAKeyPair();
			// The contains check prevents a duplicate entry. For example, host alpha.lan with -s
			// and no -S gives the list [alpha.lan], and the same host given again with -S still
			// gives a single entry.
			if (m_serverAuthKeyPurpose && !m_subjectAlternativeNames.contains(m_fullyQualifiedHostname)) {
				m_subjectAlternativeNames.add(m_fullyQualifiedHostname); // server certificates include the host name as subject alternative name
			}
			String[] subjectAlternativeNames = m_subjectAlternativeNames.toArray(new String[m_subjectAlternativeNames.size()]);
			PKCS10CertificationRequest csr = CSRBuilder.createCertificateSigningRequest(keyPair, subjectName, subjectAlternativeNames);
			// Both key purpose flags are passed as given, so leaving out -c and -s passes false
			// for each.
			X509Certificate certificate = m_tortenexCA.createEndEntityCertificate(csr, m_clientAuthKeyPurpose, m_serverAuthKeyPurpose);

			// key stores
			BigInteger serialNumber = certificate.getSerialNumber();
			// The serial number is written in lowercase hexadecimal, so serial 255 gives ff.p12.
			// The .jks, .cer and PEM files share this prefix.
			File keyStoreFile = new File(m_baseDirFile, serialNumber.toString(16) + ".p12");
			// The export password protects both the store and the key entry. The chain runs from
			// the end-entity certificate through the signing CA certificate to the root.
			KeyStoreUtil.createKeyStore(keyStoreFile, m_exportPassword, "certificate", keyPair.getPrivate(), m_exportPassword, certificate, m_signingCaCertificate, m_rootCaCertificate);
			File javaKeyStoreFile = new File(m_baseDirFile, serialNumber.toString(16) + ".jks");
			KeyStoreUtil.createJavaKeyStore(javaKeyStoreFile, m_exportPassword, "certificate", keyPair.getPrivate(), m_exportPassword, certificate, m_signingCaCertificate, m_rootCaCertificate);
			
			// end-entity certs
			File endEntityCertDerFile = new File(m_baseDirFile, serialNumber.toString(16) + ".cer"); // DER format
			KeyStoreUtil.writeCertificateToDerFile(endEntityCertDerFile, certificate);
			// The same certificate as the .cer file, written in PEM encoding and with a -cert
			// suffix.
			File endEntityCertPemFile = new File(m_baseDirFile, serialNumber.toString(16) + "-cert.pem");
			KeyStoreUtil.writeCertificateToPemFile(endEntityCertPemFile, certificate);
			File endEntityKeyFile = new File(m_baseDirFile, serialNumber.toString(16) + "-key.pem");
			// The key file is given the same export password as the key stores.
			KeyStoreUtil.writeKeyToPEMFile(endEntityKeyFile, keyPair.getPrivate(), m_exportPassword);
			
			// trust store
			File trustStoreFile = new File(m_baseDirFile, "truststore.jks");
			KeyStoreUtil.createTrustStore(trustStoreFile, m_truststorePassword, m_rootCaCertificate, m_signingCaCertificate);
			
			// key store with the trust path included, named after the short host name
			String hostName = m_fullyQualifiedHostname.split("\\.")[0];
			File javaKeyStoreWithTrustFile = new File(m_baseDirFile, hostName + ".jks");
			// Unlike the serial-named stores, this store and its key entry use the truststore
			// password, not the export password.
			KeyStoreUtil.createJavaKeyStoreWithTrust(javaKeyStoreWithTrustFile, m_truststorePassword, hostName,
					keyPair.getPrivate(), m_truststorePassword , certificate, m_signingCaCertificate, m_rootCaCertificate);
		} catch (RuntimeException | CAException e) {
			// The message of any runtime or CA failure from the steps above is carried into the
			// CommandException.
			throw new CommandException("Error creating the end-entity certificate and a truststore: " + e.getMessage(), e);
		}
	}
}
