package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Two-level internal CA: a root CA signs a signing CA, which signs end-entity certificates. Keys
 * are kept in the key store and status in the certificate index. The CA fields stay null until
 * they are loaded or bootstrapped.
 */
public final class TortenexCA {
	private static final Logger s_log = LogManager.getLogger(TortenexCA.class.getName());

	protected static final String DEFAULT_BASE_DN = "O=Tortenex";
	static final String DEFAULT_CA_NAME = "TIBCO Tortenex";
	static final String ROOT_CA_ALIAS = "Root CA";
	static final String SIGNING_CA_ALIAS = "Signing CA";

	/**
	 * Bit length used for every serial number this CA generates: root, signing and end-entity
	 * alike.
	 */
	static final int CERT_SERIAL_NUMBER_BITS = 160;

	private final RSAKeyPairFactory m_keyPairFactory;
	private final CertificateBuilder m_certificateBuilder;
	private final CertificateIndex m_certificateIndex;
	private final TortenexCAKeyStore m_internalKeyStore;
	private final OCSPResponder m_ocspResponder;

	private final String m_rootCaDn;
	private final String m_signingCaDn;
	private final String m_baseDn;

	/**
	 * The holder and m_signingCaCertificate describe the same certificate. The builder signs with
	 * the holder, while callers receive the X509Certificate.
	 */
	private X509CertificateHolder m_signingCaCertificateHolder;

	private X509Certificate m_rootCaCertificate;
	private X509Certificate m_signingCaCertificate;
	private PrivateKey m_signingCaPrivateKey;

	public TortenexCA(ConfigurationProperties configProps, RSAKeyPairFactory keyPairFactory,
		CertificateBuilder certificateBuilder,
		CertificateIndex certificateIndex, TortenexCAKeyStore internalKeyStore,
		OCSPResponder ocspResponder)
			throws ConfigurationException, CAException {

		m_keyPairFactory = keyPairFactory;
		m_certificateBuilder = certificateBuilder;
		m_certificateIndex = certificateIndex;
		m_internalKeyStore = internalKeyStore;
		m_ocspResponder = ocspResponder;

		m_baseDn = getBaseDN(configProps);
		m_rootCaDn = getRootDN(configProps);
		m_signingCaDn = getSigningDN(configProps);

		s_log.debug("Retrieving the CA certificates and keys from the internal key store");

		// After loading, the CA may still not be bootstrapped (no root, or a root that is not
		// VALID). Loading throws only when the root is valid but the signing CA's certificate or
		// key is not usable.
		loadFromKeyStore();
	}

	/**
	 * Checks if the internal CA is bootstrapped.
	 *
	 * @return true is the internal CA is bootstrapped, otherwise false
	 */
	public synchronized boolean isBootstrapped() {
		// The signing CA certificate is the last field set in both bootstrapCA and
		// loadFromKeyStore, so true implies the key and holder are also present.
		return m_signingCaCertificate != null;
	}

	/**
	 * Creates the root and signing certificates.
	 *
	 * @throws CAException
	 *                if the root and signing certificates couldn't be created
	 */
	public synchronized void bootstrapCA() throws CAException {
		// Calling this a second time throws rather than replacing an existing CA.
		if (isBootstrapped())
			throw new IllegalStateException("The internal CA is already bootstrapped");

		// These are declared outside the try so the catch blocks know which serial numbers were
		// reserved. Null means that step was never reached.
		BigInteger rootCaSerialNumber = null;
		BigInteger signingCaSerialNumber = null;

		try {
			s_log.debug("Creating the root CA");

			X500Name rootCaName = X500Util.toX500Name(m_rootCaDn);

			rootCaSerialNumber = m_certificateIndex.generateSerialNumber(CERT_SERIAL_NUMBER_BITS,
					rootCaName, true);

			KeyPair rootCaKeyPair = m_keyPairFactory.createRSAKeyPair();

			X509CertificateHolder rootCaCertificateHolder = m_certificateBuilder.createRootCaCertificate(rootCaName, rootCaKeyPair,
					rootCaSerialNumber);
			m_rootCaCertificate =
					m_certificateBuilder.convertToCertificate(rootCaCertificateHolder);
			// The index entry is written before the key store entry, so a key store failure leaves
			// an index entry that the catch block revokes.
			m_certificateIndex.addCertificate(m_rootCaCertificate);
			m_internalKeyStore.addKeyEntry(rootCaKeyPair.getPrivate(), m_rootCaCertificate);

			s_log.debug("Creating the signing CA");

			X500Name signingCaName = X500Util.toX500Name(m_signingCaDn);
			signingCaSerialNumber = m_certificateIndex.generateSerialNumber(
					CERT_SERIAL_NUMBER_BITS,
					signingCaName, true);

			KeyPair signingCaKeyPair = m_keyPairFactory.createRSAKeyPair();

			m_signingCaPrivateKey = signingCaKeyPair.getPrivate();

			m_signingCaCertificateHolder =
					m_certificateBuilder.createSigningCaCertificate(signingCaName, signingCaKeyPair.getPublic(),
							signingCaSerialNumber, rootCaCertificateHolder, rootCaKeyPair.getPrivate());

			// The field is assigned after the key and holder exist and the certificate is stored,
			// so isBootstrapped becomes true only once all of these have succeeded.
			X509Certificate signingCaCertificate = m_certificateBuilder.convertToCertificate(
					m_signingCaCertificateHolder);
			m_certificateIndex.addCertificate(signingCaCertificate);
			m_internalKeyStore.addKeyEntry(m_signingCaPrivateKey, signingCaCertificate);
			m_signingCaCertificate = signingCaCertificate;

			s_log.debug("The internal CA was successfully bootstrapped");
		} catch (DuplicateSubjectException e) {
			// Another server instance already holds a CA certificate for this subject.
			s_log.debug("There is already a (valid or pending) CA certificate in the database",
					e);

			// Our own root reservation is given up before checking whether the other instance
			// finished.
			tryRevoke(rootCaSerialNumber);

			// If the other instance has completed, its certificates can now be read from the
			// shared key store and index.
			loadFromKeyStore();

			if (isBootstrapped()) {
				s_log.debug("The internal CA was boostrapped by some other server instance");
				return;
			}

			// The other instance is still mid-bootstrap or has stopped; this fails instead of
			// waiting.
			String msg = "Unable to bootstrap the internal CA since some other server instance "
					+ "has already started bootstrapping. Try restarting the server, and if that " +
					"doesn't help - resetting the internal CA using the 'reset-trust' command";
			s_log.error(msg);
			throw new CAException(msg);
		} catch (CAException e) {
			// Serial numbers reserved before the failure are revoked. tryRevoke skips nulls and
			// swallows errors, so the original exception is the one rethrown.
			tryRevoke(rootCaSerialNumber);
			tryRevoke(signingCaSerialNumber);
			throw e;
		}
	}

	/**
	 * Revokes all the certificates.
	 *
	 * @throws CAException
	 */
	public void revokeAllCertificates() throws CAException {
		m_certificateIndex.revokeAllCertificates();
	}

	/**
	 * Delete all the certificates.
	 *
	 * @throws CAException
	 */
	public void deleteAllCertificates() throws CAException {
		m_certificateIndex.deleteAllCertificates();
	}

	/**
	 * Return the root CA's certificate.
	 *
	 * @return the root CA's certificate
	 * @throws IllegalStateException
	 *                 If the CA isn't yet bootstrapped
	 */
	public synchronized X509Certificate getRootCaCertificate() throws CAException {
		if (!isBootstrapped())
			throw new IllegalStateException("The internal CA is not yet bootstrapped");

		return m_rootCaCertificate;
	}

	/**
	 * Return the signing CA's certificate.
	 *
	 * @return the signing CA's certificate
	 * @throws IllegalStateException
	 *                 If the CA isn't yet bootstrapped
	 */
	public synchronized X509Certificate getSigningCaCertificate() throws CAException {
		if (!isBootstrapped())
			throw new IllegalStateException("The internal CA is not yet bootstrapped");

		return m_signingCaCertificate;
	}

	/**
	 * Create a new certificate based on a certification signing request.
	 * <P>
	 * The new certificate will be added to the certificate index.
	 *
	 * @param csr
	 *                Certification signing request
	 * @return new certificate
	 * @throws CAException
	 */
	public X509Certificate createEndEntityCertificate(PKCS10CertificationRequest csr)
			throws CAException {
		// Defaults to allowing both client and server authentication.
		return createEndEntityCertificate(csr, true, true);
	}

	/**
	 * Create a new certificate based on a certification signing request.
	 * <P>
	 * The new certificate will be added to the certificate index.
	 *
	 * @param csr
	 *                Certification signing request
	 * @param clientAuthKeyPurpose
	 *                Whether the new certificate can be used by the client for
	 *                client authentication
	 * @param serverAuthKeyPurpose
	 *                Whether the new certificate can be used by the server to
	 *                prove its identity to the client
	 * @return new certificate
	 * @throws CAException
	 */
	public X509Certificate createEndEntityCertificate(PKCS10CertificationRequest csr,
			boolean clientAuthKeyPurpose, boolean serverAuthKeyPurpose) throws CAException {
		X500Name subjectName = csr.getSubject();
		String subjectDN = X500Util.toString(subjectName);

		s_log.debug("Creating an end-entity certificate for subject DN '" + subjectDN + "'");

		BigInteger serialNumber =
				m_certificateIndex.generateSerialNumber(CERT_SERIAL_NUMBER_BITS, subjectName, false);

		X509CertificateHolder endEntityCertHolder = m_certificateBuilder.createEndEntityCertificate(csr, serialNumber,
				getSigningCertificateHolder(), getSigningCertificatePrivateKey(), clientAuthKeyPurpose, serverAuthKeyPurpose);

		X509Certificate endEntityCertificate = m_certificateBuilder.convertToCertificate(
				endEntityCertHolder);

		m_certificateIndex.addCertificate(endEntityCertificate);

		return endEntityCertificate;
	}

	/**
	 * Set the revocation status of a certificate to 'revoked'.
	 *
	 * @param serialNumber
	 *                Serial number of the certificate to revoke
	 * @throws CAException
	 */
	public void revokeCertificate(BigInteger serialNumber) throws CAException {
		m_certificateIndex.revokeCertificate(serialNumber);
	}

	/**
	 * Set the revocation status of all the certificates belonging to a node
	 * to 'revoked'.
	 *
	 * @param nodeID
	 *                ID of the node whose certificates will be revoked
	 * @throws CAException
	 */
	public void revokeAllCertificatesForNode(Guid nodeID) throws CAException {
		m_certificateIndex.revokeAllCertificatesForNode(nodeID);
	}

	/**
	 * Get information about all the certificates.
	 *
	 * @return entries about all the certificates in the certificate index
	 * @throws CAException
	 */
	public Set<CertificateEntry> getCertificateEntries() throws CAException {
		return m_certificateIndex.getCertificateEntries();
	}

	public CertificateEntry getCertificateEntry(BigInteger serialNumber) throws CAException {
		return m_certificateIndex.getCertificateEntry(serialNumber);
	}

	/**
	 * Generate response for OCSP request.
	 *
	 * @param request
	 *                OCSP request
	 * @return response for OCSP request
	 * @throws CAException
	 */
	public OCSPResp generateOCSPResponse(OCSPReq request) throws CAException {
		// Requires a bootstrapped CA; otherwise getSigningCaCertificate throws
		// IllegalStateException.
		return m_ocspResponder.generateResponse(request, getSigningCaCertificate(),
				getSigningCertificatePrivateKey());
	}

	/**
	 * Generate distinguished name for a hostname.
	 *
	 * @param hostname
	 *                Hostname
	 * @return distinguished name
	 */
	public String getHostnameSubjectDN(String hostname) {
		return getHostnameSubjectDN(hostname, m_baseDn);
	}

	/**
	 * Checks if a node is trusted.
	 *
	 * @param nodeID ID of the node
	 *
	 * @return true if the node is trusted, otherwise false
	 *
	 * @throws CAException
	 */
	public boolean isTrusted(Guid nodeID) throws CAException {
		return m_certificateIndex.isTrusted(nodeID);
	}

	/**
	 * Get the signing CA's certificate private key.
	 *
	 * @return the signing CA's certificate private key
	 */
	private synchronized PrivateKey getSigningCertificatePrivateKey() {
		return m_signingCaPrivateKey;
	}

	/**
	 * Get the signing CA's certificate holder.
	 *
	 * @return the signing CA's certificate holder
	 */
	private synchronized X509CertificateHolder getSigningCertificateHolder() {
		return m_signingCaCertificateHolder;
	}

	/**
	 * Retrieve the root CA and signing CA certificates from the key store.
	 *
	 * @throws CAException
	 */
	private synchronized void loadFromKeyStore() throws CAException {
		try {
			// No root certificate in the store means not yet bootstrapped; it is not an error.
			m_rootCaCertificate = m_internalKeyStore.getCertificate(X500Util.toX500Name(m_rootCaDn));

			if (m_rootCaCertificate == null)
				return;

			CertificateEntry entry = getCertificateEntry(m_rootCaCertificate.getSerialNumber());
			// A missing or non-VALID root entry (for example after revokeAllCertificates) also
			// counts as not bootstrapped, which lets bootstrapCA create a fresh CA.
			if (entry == null || entry.getStatus() != CertificateEntry.Status.VALID) {
				s_log.debug("The root CA's certificate is revoked");

				m_rootCaCertificate = null;
				return;
			}

			m_signingCaCertificate =
					m_internalKeyStore.getCertificate(X500Util.toX500Name(m_signingCaDn));

			// A root with no signing CA is inconsistent. The fields are cleared so isBootstrapped
			// stays false, and the failure is reported.
			if (m_signingCaCertificate == null) {
				m_rootCaCertificate = null;
				throw new CAException(
						"The intermediate signing CA's certificate is not available");
			}

			entry = getCertificateEntry(m_signingCaCertificate.getSerialNumber());
			if (entry == null || entry.getStatus() != CertificateEntry.Status.VALID) {
				m_rootCaCertificate = null;
				m_signingCaCertificate = null;
				throw new CAException("The intermediate signing CA's certificate is revoked");
			}

			// The certificate is re-encoded as a Bouncy Castle holder because the builder signs
			// end-entity certificates from the holder form.
			m_signingCaCertificateHolder =
					new X509CertificateHolder(m_signingCaCertificate.getEncoded());

			// The key is loaded last; each failure path clears every field set before it.
			m_signingCaPrivateKey =
					m_internalKeyStore.getPrivateKey(X500Util.toX500Name(m_signingCaDn));

			if (m_signingCaPrivateKey == null) {
				m_rootCaCertificate = null;
				m_signingCaCertificate = null;
				m_signingCaCertificateHolder = null;
				throw new CAException("The intermediate signing CA's private key is not available");
			}

		} catch (IOException | CertificateEncodingException e) {
			throw new CAException(
					"Error retrieving the certificates and keys from the internal key store", e);
		}
	}

	/**
	 * Tries to revoke the certificate with a specified serial number.
	 *
	 * @param serialNumber
	 *                Serial number of the certificate to revoke
	 */
	private void tryRevoke(BigInteger serialNumber) {
		// Null means this serial number was never reserved.
		if (serialNumber != null) {
			try {
				revokeCertificate(serialNumber);

			} catch (CAException e) {
				// Failures are only logged because this is called from catch blocks whose original
				// exception must be the one thrown.
				s_log.debug("Unable to revoke the certificate with serial number "
						+ serialNumber.toString(16), e);
			}
		}
	}

	/**
	 * Generates a subject distinguished name for a hostname.
	 *
	 * @param hostname
	 *                Name of the host
	 * @param baseDN
	 *                Base DN
	 * @return subject distinguished name
	 */
	private static String getHostnameSubjectDN(String hostname, String baseDN) {
		// This is plain concatenation with no escaping. For example, "node1" with base
		// "O=Tortenex" gives "CN=node1,O=Tortenex".
		return "CN=" + hostname + "," + baseDN;
	}

	/**
	 * Create the root ca alias.
	 *
	 * @param configProps
	 *                Configuration properties
	 * @return alias for the root ca
	 */
	private static String getRootCaAlias(ConfigurationProperties configProps) {
		// The root and signing aliases use the same ca-name property, so the two DNs differ only
		// in the alias suffix.
		String caName = configProps.getString("security.ca.ca-name", DEFAULT_CA_NAME);
		return caName + " " + ROOT_CA_ALIAS;
	}

	/**
	 * Create the signing ca alias.
	 *
	 * @param configProps
	 *                Configuration properties
	 * @return alias for the signing ca
	 */
	private static String getSigningCaAlias(ConfigurationProperties configProps) {
		String caName = configProps.getString("security.ca.ca-name", DEFAULT_CA_NAME);
		return caName + " " + SIGNING_CA_ALIAS;
	}

	/**
	 * Fetch the ca base DN from the configuration properties.
	 *
	 * @param configProps
	 *                Configuration properties
	 * @return base DN
	 */
	private static String getBaseDN(ConfigurationProperties configProps) {
		return configProps.getString("security.ca.base-dn", DEFAULT_BASE_DN);
	}

	/**
	 * Generate the root DN.
	 *
	 * @param configProps
	 *                Configuration properties
	 * @return root DN
	 */
	public static String getRootDN(ConfigurationProperties configProps) {
		String rootCaAlias = getRootCaAlias(configProps);
		String baseDN = getBaseDN(configProps);

		// The round trip through X500Name writes the DN in the same RFC 4519 string form that
		// X500Util.toString produces, for example "CN=<ca-name> Root CA,O=Tortenex".
		return X500Util.toString(X500Util.toX500Name(getHostnameSubjectDN(rootCaAlias, baseDN)));
	}

	/**
	 * Generate the signing DN.
	 *
	 * @param configProps
	 *                Configuration properties
	 * @return signing DN
	 */
	public static String getSigningDN(ConfigurationProperties configProps) {
		String signingCaAlias = getSigningCaAlias(configProps);
		String baseDN = getBaseDN(configProps);

		return X500Util
				.toString(X500Util.toX500Name(getHostnameSubjectDN(signingCaAlias, baseDN)));
	}
}
