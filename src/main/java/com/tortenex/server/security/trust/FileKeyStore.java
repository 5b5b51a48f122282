package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.transform.CredentialTransformXmlAdapter;

import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Class that implements the TortenexCAKeyStore interface, storing the keys
 * in P12 files in the file system.
 * <p>
 * See the TortenexCAKeyStore interface for more information.
 */
public class FileKeyStore implements TortenexCAKeyStore {

	private static final Logger s_log = LogManager.getLogger(FileKeyStore.class.getName());

	private static final String ROOT_CA_KEYSTORE_FILE = "root-ca.p12";
	private static final String SIGNING_CA_KEYSTORE_FILE = "signing-ca.p12";

	/** The alias to use for the single private key entry in an individual keystore. */
	private static final String KEY_ALIAS = "tortenex";
	
	/** The distinguished name of the certificate contained in the root CA keystore. */
	private final String m_rootCaDn;

	/** The distinguished name of the certificate contained in the signing CA keystore. */
	private final String m_signingCaDn;

	/** The password to use for keystores, read from the configuration. */
	private final String m_keyStorePassword;

	/** The directory used to store our keystores. */
	private final File m_caIndexDir;
	
	/** The keystores holding the root CA and signing CA certificates and private keys. */
	private final Map<String, KeyStore> m_keyStores = new HashMap<String, KeyStore>();
	
	/**
	 * Constructor that accepts configuration properties.
	 * 
	 * @param configProps the configuration properties
	 * @throws CAException if an error occurs
	 */
	public FileKeyStore(ConfigurationProperties configProps) throws CAException {

		s_log.debug("Creating a " + this.getClass().getSimpleName() + " instance");

		CredentialTransformXmlAdapter adapter = new CredentialTransformXmlAdapter();
		// The password is read through the credential adapter and used for both keystores and
		// their keys.
		m_keyStorePassword = configProps.getValue("security.ca.keystore-password", String.class, adapter);
		
		// Uses the same property and default as FileCertificateIndex, so keystores sit beside
		// ca.db.
		String caIndexDirPath = configProps.getString("security.ca.certificate-authority-dir", FileCertificateIndex.DEFAULT_CA_INDEX_DIR);
		m_caIndexDir = new File(caIndexDirPath);
		
		m_rootCaDn = TortenexCA.getRootDN(configProps);
		m_signingCaDn = TortenexCA.getSigningDN(configProps);

		s_log.debug("Creating keystore for subject DN '" + m_rootCaDn + "'");
		KeyStore rootCaKeyStore = loadRootCAKeyStore();
		// Keystores are keyed by DN string. If the root and signing DNs are equal, the signing
		// keystore replaces the root one.
		m_keyStores.put(m_rootCaDn, rootCaKeyStore);

		s_log.debug("Creating keystore for subject DN '" + m_signingCaDn + "'");
		KeyStore signingCaKeyStore = loadSigningCAKeyStore();
		m_keyStores.put(m_signingCaDn, signingCaKeyStore);
	}

	@Override
	public PrivateKey getPrivateKey(X500Name subjectName) throws CAException {
		
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Retrieving private key for entity with X500 name '" + subjectName + "' and subject DN '"
			+ subjectDN + "' from keystore");

		// Find the keystore that corresponds to the specified subject
		KeyStore keyStore = m_keyStores.get(subjectDN);
		// Only the root and signing CA DNs have keystores; any other subject gets null instead of
		// an exception.
		if (keyStore == null) {
			return null;
		}
		
		try {
			return (PrivateKey)keyStore.getKey(KEY_ALIAS, m_keyStorePassword.toCharArray());
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			throw new CAException("Error retrieving private key for entity with subject DN '" + subjectDN + "' from keystore", e);
		}
	}

	@Override
	public X509Certificate getCertificate(X500Name subjectName) throws CAException {
		
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Retrieving certificate for entity with X500 name '" + subjectName + "' and subject DN '"
			+ subjectDN + "' from keystore");

		// Find the keystore that corresponds to the specified subject
		KeyStore keyStore = m_keyStores.get(subjectDN);
		if (keyStore == null) {
			return null;
		}
		
		try {
			return (X509Certificate)keyStore.getCertificate(KEY_ALIAS);
		} catch (KeyStoreException e) {
			throw new CAException("Error retrieving certificate for entity with X500 name '" + subjectName + "' and subject DN '"
						+ subjectDN + "' from keystore", e);
		}
	}

	@Override
	public void addKeyEntry(PrivateKey privateKey, X509Certificate certificate) throws CAException {
		
		X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
		String subjectDN = X500Util.toString(subjectName);

		s_log.debug("Adding new private key for entity with X500 name '" + subjectName + "' and subject DN '"
					+ subjectDN + "'");

		// Find the keystore that corresponds to the specified subject
		KeyStore keyStore = m_keyStores.get(subjectDN);
		// Unknown subjects are ignored without an error.
		if (keyStore == null) {
			s_log.debug("No keystore associated with subject DN '" + subjectDN + "'");
			return;
		}
		
		if (!m_rootCaDn.equals(subjectDN) && !m_signingCaDn.equals(subjectDN)) {
			s_log.debug("The subject DN '" + subjectDN + "' does not refer to a root CA or signing CA");
			return;
		}
		
		// Both the cached keystore and its file are updated, so later lookups on this instance see
		// the new entry.
		KeyStoreUtil.addToKeyStore(keyStore, KEY_ALIAS, privateKey, m_keyStorePassword, certificate, (X509Certificate[])null);
		saveKeyStore(subjectDN, keyStore);
	}

	/**
	 * Maps the DN to its fixed file name; any DN other than the root or signing CA DN is rejected.
	 */
	protected void saveKeyStore(String subjectDN, KeyStore keyStore) throws CAException {
		
		File keyStoreFile = null;
		if (m_rootCaDn.equals(subjectDN)) {
			keyStoreFile = new File(m_caIndexDir, ROOT_CA_KEYSTORE_FILE);
		} else if (m_signingCaDn.equals(subjectDN)) {
			keyStoreFile = new File(m_caIndexDir, SIGNING_CA_KEYSTORE_FILE);
		} else {
			throw new CAException("Unexpected subject DN: " + subjectDN);
		}
		
		s_log.debug("Saving keystore to file " + keyStoreFile.getAbsolutePath());
		KeyStoreUtil.saveKeyStore(keyStoreFile, keyStore, m_keyStorePassword);
	}

	protected KeyStore loadRootCAKeyStore() throws CAException {
		// The directory is not created here; it must already exist.
		if (!m_caIndexDir.isDirectory()) {
			throw new CAException("The configured CA index directory does not exist: " + m_caIndexDir.getPath());
		}

		File rootCaKeyStoreFile = new File(m_caIndexDir, ROOT_CA_KEYSTORE_FILE);
		
		return loadKeyStore(rootCaKeyStoreFile);
	}

	protected KeyStore loadSigningCAKeyStore() throws CAException {
		if (!m_caIndexDir.isDirectory()) {
			throw new CAException("The configured CA index directory does not exist: " + m_caIndexDir.getPath());
		}

		File signingCaKeyStoreFile = new File(m_caIndexDir, SIGNING_CA_KEYSTORE_FILE);
		
		return loadKeyStore(signingCaKeyStoreFile);
	}

	/**
	 * A missing file yields an empty keystore, so lookups for that CA return null until a key is
	 * added.
	 */
	private KeyStore loadKeyStore(File keyStoreFile) throws CAException {
		if (keyStoreFile.isFile()) {
			return KeyStoreUtil.loadKeyStore(keyStoreFile, m_keyStorePassword);
		} else {
			return KeyStoreUtil.createEmptyKeyStore();
		}
	}

}
