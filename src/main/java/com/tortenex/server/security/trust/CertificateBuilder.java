package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Builds X.509 certificates.
 */
public class CertificateBuilder {

    private static final Logger s_log = LogManager.getLogger(CertificateBuilder.class.getName());

    /**
     * Enforced only when the periods come from configuration, where values below this are rejected
     * with an IllegalArgumentException.
     */
    private static final int MIN_CERT_VALIDITY_PERIOD_DAYS = 30;

    /**
     * Day counts that are multiples of 365 are applied as whole calendar years, so 3650 gives
     * exactly ten years and leap days do not shorten the period.
     */
    public static final int DEFAULT_VALIDITY_PERIOD_CA_CERTS_DAYS = 3650; // 10 years
    public static final int DEFAULT_VALIDITY_PERIOD_END_ENTITY_CERTS_DAYS = 365; // 1 year

    /**
     * JCA algorithm name. It drives both the signature and, through its digest, the hash used for
     * key identifiers.
     */
    private static final String DEFAULT_CERT_SIGNATURE_ALGORITHM = "SHA256withRSA";

    private static final int BUFFER = -1;

    private final int m_validityPeriodCaCertsDays;
    private final int m_validityPeriodEndEntityCertsDays;
    private final String m_signatureAlgorithm;

    /**
     * Bound to the "BC" provider once in the constructor and reused for every conversion.
     */
    private JcaX509CertificateConverter m_converter;

    /**
     * Constructs a certificate builder instance with certificate validity periods and signature algorithm taken
     * from the configuration.
     * 
     * @param configProps configuration properties. The following configuration properties are expected:
     *                    <ul>
     *                    <li>security.ca.validity-period-ca-certs</li>
     *                    <li>security.ca.validity-period-end-entity-certs</li>
     *                    <li>security.ca.cert-signature-algorithm</li>
     *                    </ul>
     *                    If any of these properties is not defined, a default value of 10 years, 1 year and
     *                    SHA-256 with RSA encryption will be used, respectively.
     * @throws IllegalArgumentException if any of the validity time periods are less than
     *                                  {@value #MIN_CERT_VALIDITY_PERIOD_DAYS} days
     */
    public CertificateBuilder(ConfigurationProperties configProps) {
        // Both validity periods are read and checked against the 30-day minimum before the
        // delegating constructor runs. A missing property falls back to its default.
        this(extractValidityPeriodCACerts(configProps), extractValidityPeriodEndEntityCerts(configProps),
                configProps.getString("security.ca.cert-signature-algorithm", DEFAULT_CERT_SIGNATURE_ALGORITHM));
    }

    /**
     * Constructs a certificate builder instance with specified values for certificate validity periods and with
     * SHA-256 with RSA encryption signature algorithm for signing certificates.
     * 
     * @param validityPeriodCaCertsDays          validity period in days for CA certificates. Values that are
     *                                           multiples of 365 days will create certificates with validity
     *                                           periods of that many years. For example, a value of
     *                                           {@value #DEFAULT_VALIDITY_PERIOD_CA_CERTS_DAYS} days
     *                                           will create certificates with a validity period of 10
     *                                           years.
     * @param validityPeriodEndEntityCertsDays validity period in days for end-entity certificates. Values that
     *                                           are multiples of 365 days will create certificates with
     *                                           validity periods of that many years. For example, a value of
     *                                           {@value #DEFAULT_VALIDITY_PERIOD_END_ENTITY_CERTS_DAYS}
     *                                           will create certificates with a validity period of 1 year.
     */
    public CertificateBuilder(int validityPeriodCaCertsDays, int validityPeriodEndEntityCertsDays) {
        this(validityPeriodCaCertsDays, validityPeriodEndEntityCertsDays, DEFAULT_CERT_SIGNATURE_ALGORITHM);
    }

    /**
     * Constructs a certificate builder instance with specified values for certificate validity periods and with
     * specified signature algorithm for signing certificates.
     * 
     * @param validityPeriodCaCertsDays          validity period in days for CA certificates. Values that are
     *                                           multiples of 365 days will create certificates with validity
     *                                           periods of that many years. For example, a value of
     *                                           {@value #DEFAULT_VALIDITY_PERIOD_CA_CERTS_DAYS} days
     *                                           will create certificates with a validity period of 10
     *                                           years.
     * @param validityPeriodEndEntityCertsDays validity period in days for end-entity certificates. Values that
     *                                           are multiples of 365 days will create certificates with
     *                                           validity periods of that many years. For example, a value of
     *                                           {@value #DEFAULT_VALIDITY_PERIOD_END_ENTITY_CERTS_DAYS}
     *                                           will create certificates with a validity period of 1 year.
     * @param signatureAlgorithm                 signature algorithm to use when signing certificates
     */
    public CertificateBuilder(int validityPeriodCaCertsDays, int validityPeriodEndEntityCertsDays,
            String signatureAlgorithm) {

        s_log.debug("Creating a " + getClass().getSimpleName() + " instance");

        m_validityPeriodCaCertsDays = validityPeriodCaCertsDays;
        m_validityPeriodEndEntityCertsDays = validityPeriodEndEntityCertsDays;
        m_signatureAlgorithm = signatureAlgorithm;

        m_converter = new JcaX509CertificateConverter();
        // The provider is looked up by name, so the BouncyCastle provider must be registered as
        // "BC" before certificates are converted.
        m_converter.setProvider("BC");
    }

    /**
     * Creates a signer for the configured algorithm on the "BC" provider. An algorithm the
     * provider does not offer, or a key that does not match it, surfaces as CAException.
     */
    private ContentSigner createContentSigner(PrivateKey privateKey) throws CAException {
        try {
            return new JcaContentSignerBuilder(m_signatureAlgorithm).setProvider("BC")
                    .build(privateKey);
        } catch (OperatorCreationException e) {
            throw new CAException("Error creating content signer", e);
        }
    }

    /**
     * Derives the digest from the signature algorithm, e.g. SHA256withRSA gives SHA-256, so key
     * identifiers are hashed with the signature's own digest.
     */
    private DigestCalculator createDigestCalculator() throws CAException {
        AlgorithmIdentifier signatureAlgorithmId = new DefaultSignatureAlgorithmIdentifierFinder()
                .find(m_signatureAlgorithm);
        AlgorithmIdentifier digestAlgorithmId = new DefaultDigestAlgorithmIdentifierFinder()
                .find(signatureAlgorithmId);
        try {
            DigestCalculator digestCalculator = new BcDigestCalculatorProvider().get(digestAlgorithmId);
            return digestCalculator;
        } catch (OperatorCreationException e) {
            throw new CAException("Error creating digest calculator", e);
        }
    }

    /**
     * Create a {@link java.security.cert.X509Certificate} instance from the provided certificate holder.
     * 
     * @param certificateHolder certificate holder to convert
     * @return {@link java.security.cert.X509Certificate} instance created from the holder
     * @throws CAException if a conversion error occurs
     */
    public X509Certificate convertToCertificate(X509CertificateHolder certificateHolder) throws CAException {
        // Wraps CertificateException so callers only have to handle CAException.
        try {
            return m_converter.getCertificate(certificateHolder);
        } catch (CertificateException e) {
            throw new CAException("Error converting certificate holder to certificate", e);
        }
    }

    /**
     * Creates a root CA certificate.
     * 
     * @param subjectName       subject name
     * @param subjectRsaKeyPair RSA key pair for the root CA entity. The certificate will be signed with the
     *                          private key and will contain the public key.
     * @param serialNumber      serial number of the certificate
     * @return certificate holder for the created certificate
     * @throws CAException if an error occurs
     */
    public X509CertificateHolder createRootCaCertificate(X500Name subjectName, KeyPair subjectRsaKeyPair,
            BigInteger serialNumber) throws CAException {

        String subjectDN = X500Util.toString(subjectName);
        s_log.debug("Creating a root CA certificate for entity with X500 name '" + subjectName + "' and with subject DN '"
                + subjectDN + "'");

        // Create validity period
        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Cloned so the end date starts from the same instant and UTC zone as the start date and
        // is then shifted forward.
        Calendar endDate = (Calendar) startDate.clone();
        // Examples: 730 days adds 2 calendar years, while 400 days adds exactly 400 days. Adding
        // years keeps the same day and month.
        if (m_validityPeriodCaCertsDays % 365 == 0) {
            endDate.add(Calendar.YEAR, m_validityPeriodCaCertsDays / 365);
        } else {
            endDate.add(Calendar.DAY_OF_YEAR, m_validityPeriodCaCertsDays);
        }

        // Create new certificate builder
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(subjectName, serialNumber,
                startDate.getTime(), endDate.getTime(), subjectName, subjectRsaKeyPair.getPublic());

        // Create digest calculator
        DigestCalculator digestCalculator = createDigestCalculator();

        // Create extension utils
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils(digestCalculator);

        // Add X.509 v3 certificate extensions
        try {
            // Self-signed: issuer and subject are both subjectName and the subject's own private
            // key signs. No authority key identifier is added, because the subject key identifier
            // already names the signing key.
            SubjectKeyIdentifier subjectKeyIdentifier = extUtils
                    .createSubjectKeyIdentifier(subjectRsaKeyPair.getPublic());
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // Path length 1 lets this root sign one level of CA below it; such a signing CA (path
            // length 0) may then sign only end-entity certificates. Marked critical, so a verifier
            // that cannot process it must reject the certificate.
            BasicConstraints basicConstraints = new BasicConstraints(1);
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

            // Signing certificates is the only key use granted to this CA key.
            KeyUsage keyUsage = new KeyUsage(KeyUsage.keyCertSign);
            certBuilder.addExtension(Extension.keyUsage, true, keyUsage);
        } catch (CertIOException e) {
            throw new CAException("Error adding X.509 certificate v3 extensions", e);
        }

        // Create a content signer
        ContentSigner contentSigner = createContentSigner(subjectRsaKeyPair.getPrivate());

        // Build the certificate
        X509CertificateHolder certHolder = certBuilder.build(contentSigner);

        return certHolder;
    }

    /**
     * Creates a signing CA (an intermediate CA) certificate.
     * 
     * @param subjectName       subject name
     * @param subjectPublicKey  public key
     * @param serialNumber      serial number of the certificate
     * @param issuerCertificate issuer (parent CA) certificate
     * @param issuerPrivateKey  issuer (parent CA) private key
     * @return certificate holder for the created certificate
     * @throws CAException if an error occurs
     */
    public X509CertificateHolder createSigningCaCertificate(X500Name subjectName, PublicKey subjectPublicKey,
            BigInteger serialNumber, X509CertificateHolder issuerCertificate, PrivateKey issuerPrivateKey)
            throws CAException {

        String subjectDN = X500Util.toString(subjectName);
        s_log.debug("Creating a signing CA certificate for entity with X500 name '" + subjectName + "' and with subject DN '"
                + subjectDN + "'");

        // Create validity period
        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Uses the same CA validity period and the same whole-year rule as the root certificate.
        Calendar endDate = (Calendar) startDate.clone();
        if (m_validityPeriodCaCertsDays % 365 == 0) {
            endDate.add(Calendar.YEAR, m_validityPeriodCaCertsDays / 365);
        } else {
            endDate.add(Calendar.DAY_OF_YEAR, m_validityPeriodCaCertsDays);
        }

        // Create new certificate builder
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuerCertificate.getSubject(),
                serialNumber, startDate.getTime(), endDate.getTime(), subjectName, subjectPublicKey);

        // Create digest calculator
        DigestCalculator digestCalculator = createDigestCalculator();

        // Create extension utils
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils(digestCalculator);

        // Add X.509 v3 certificate extensions
        try {
            // The issuer name and this identifier both come from issuerCertificate, so
            // issuerPrivateKey must be that certificate's key. Otherwise the signature cannot be
            // verified against the named issuer.
            AuthorityKeyIdentifier authorityKeyIdentifier = extUtils.createAuthorityKeyIdentifier(issuerCertificate);
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjectPublicKey);
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // Path length 0: this CA may issue end-entity certificates but no further CA
            // certificates.
            BasicConstraints basicConstraints = new BasicConstraints(0);
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

            KeyUsage keyUsage = new KeyUsage(KeyUsage.keyCertSign);
            certBuilder.addExtension(Extension.keyUsage, true, keyUsage);
        } catch (CertIOException e) {
            throw new CAException("Error adding X.509 certificate v3 extensions", e);
        }

        // Create a content signer
        ContentSigner contentSigner = createContentSigner(issuerPrivateKey);

        // Build the certificate
        X509CertificateHolder certHolder = certBuilder.build(contentSigner);

        return certHolder;
    }

    /**
     * Creates an end-entity certificate (client and server) for the provided Certificate Signing Request.
     * 
     * @param csr               certificate signing request
     * @param serialNumber      serial number of the certificate
     * @param issuerCertificate issuer (CA) certificate
     * @param issuerPrivateKey  issuer (CA) private key
     * @return certificate holder for the created certificate
     * @throws CAException if an error occurs
     */
    public X509CertificateHolder createEndEntityCertificate(PKCS10CertificationRequest csr, BigInteger serialNumber,
            X509CertificateHolder issuerCertificate, PrivateKey issuerPrivateKey) throws CAException {

        // Grants both the clientAuth and serverAuth purposes.
        return createEndEntityCertificate(csr, serialNumber, issuerCertificate, issuerPrivateKey, true, true);
    }

    /**
     * Creates an end-entity certificate for the provided Certificate Signing Request.
     * 
     * @param csr                    certificate signing request
     * @param serialNumber           serial number of the certificate
     * @param issuerCertificate      issuer (CA) certificate
     * @param issuerPrivateKey       issuer (CA) private key
     * @param clientAuthKeyPurpose   if true, specifies that the certificate can be used to authenticate the client
     *                               identified by the subject name in TLS
     * @param serverAuthKeyPurpose   if true, specifies that the certificate can be used to authenticate the server
     *                               identified by the subject name in TLS
     * @return certificate holder for the created certificate
     * @throws CAException if an error occurs
     */
    public X509CertificateHolder createEndEntityCertificate(PKCS10CertificationRequest csr, BigInteger serialNumber,
            X509CertificateHolder issuerCertificate, PrivateKey issuerPrivateKey, boolean clientAuthKeyPurpose,
            boolean serverAuthKeyPurpose) throws CAException {

        // The subject name and public key are taken from the CSR unchanged.
        X500Name subjectName = csr.getSubject();
        String subjectDN = X500Util.toString(subjectName);

        PublicKey subjectPublicKey = CertUtil.getPublicKey(csr.getSubjectPublicKeyInfo());

        s_log.debug("Creating an end-entity certificate for entity with X500 name '" + subjectName
                + "' and subject DN '" + subjectDN + "'");

        // Verify the signature on the certificate signing request
        // to make sure that the sender owns the private key
        CSRBuilder.validateCertificateSigningRequest(csr);

        // Create validity period
        Calendar startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Backdated one hour so that a relying party whose clock runs slightly behind still sees
        // the certificate as valid. The end is computed from this backdated start, so a 365-day
        // period ends one hour before the same time next year.
        startDate.add(Calendar.HOUR, -1);
        Calendar endDate = (Calendar) startDate.clone();
        if (m_validityPeriodEndEntityCertsDays % 365 == 0) {
            endDate.add(Calendar.YEAR, m_validityPeriodEndEntityCertsDays / 365);
        } else {
            endDate.add(Calendar.DAY_OF_YEAR, m_validityPeriodEndEntityCertsDays);
        }

        // Create new certificate builder
        X509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(issuerCertificate.getSubject(),
                serialNumber, startDate.getTime(), endDate.getTime(), subjectName, subjectPublicKey);

        // Create digest calculator
        DigestCalculator digestCalculator = createDigestCalculator();

        // Create extension utils
        JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils(digestCalculator);

        // Add X.509 v3 certificate extensions
        try {
            AuthorityKeyIdentifier authorityKeyIdentifier = extUtils.createAuthorityKeyIdentifier(issuerCertificate);
            certBuilder.addExtension(Extension.authorityKeyIdentifier, false, authorityKeyIdentifier);

            SubjectKeyIdentifier subjectKeyIdentifier = extUtils.createSubjectKeyIdentifier(subjectPublicKey);
            certBuilder.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);

            // Not a CA, so the key may not be used to sign certificates.
            BasicConstraints basicConstraints = new BasicConstraints(false);
            certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

            // digitalSignature covers signature-based TLS handshakes, and keyEncipherment covers
            // RSA key transport.
            KeyUsage keyUsage = new KeyUsage(
                    KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
            certBuilder.addExtension(Extension.keyUsage, true, keyUsage);

            ArrayList<KeyPurposeId> keyPurposeList = new ArrayList<KeyPurposeId>();

            if (clientAuthKeyPurpose) {
                keyPurposeList.add(KeyPurposeId.id_kp_clientAuth);
            }
            if (serverAuthKeyPurpose) {
                keyPurposeList.add(KeyPurposeId.id_kp_serverAuth);
            }

            // With both flags false, the extension is left out entirely, because an
            // ExtendedKeyUsage must list at least one purpose. Key usage alone then limits the
            // key.
            if (keyPurposeList.size() > 0) {
                KeyPurposeId[] keyPurposes = keyPurposeList.toArray(new KeyPurposeId[keyPurposeList.size()]);
                ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage(keyPurposes);
                // Critical: a verifier must honour the listed purposes or reject the certificate.
                certBuilder.addExtension(Extension.extendedKeyUsage, true, extendedKeyUsage);
            }

            // Alternative names are copied only when the CSR requests them; null means there are
            // none.
            GeneralNames generalNames = CertUtil.getSubjectAlternativeNames(csr);
            if (generalNames != null) {
                certBuilder.addExtension(Extension.subjectAlternativeName, false, generalNames);
            }

        } catch (CertIOException e) {
            throw new CAException("Error adding X.509 certificate v3 extensions", e);
        }

        // Create a content signer
        ContentSigner contentSigner = createContentSigner(issuerPrivateKey);

        // Build the certificate
        X509CertificateHolder certHolder = certBuilder.build(contentSigner);

        return certHolder;
    }

    /**
     * Rejects values below 30 days. A missing property yields the 3650-day default.
     */
    private static int extractValidityPeriodCACerts(ConfigurationProperties configProps) {
        int validityDays = configProps.getInteger("security.ca.validity-period-ca-certs",
                CertificateBuilder.DEFAULT_VALIDITY_PERIOD_CA_CERTS_DAYS);
        if (validityDays < CertificateBuilder.MIN_CERT_VALIDITY_PERIOD_DAYS) {
            throw new IllegalArgumentException(
                    "The CA certificate validity period cannot be less than " + CertificateBuilder.MIN_CERT_VALIDITY_PERIOD_DAYS + " days");
        }
        return validityDays;
    }

    /**
     * Rejects values below 30 days. A missing property yields the 365-day default.
     */
    private static int extractValidityPeriodEndEntityCerts(ConfigurationProperties configProps) {
        int validityDays = configProps.getInteger("security.ca.validity-period-end-entity-certs",
                CertificateBuilder.DEFAULT_VALIDITY_PERIOD_END_ENTITY_CERTS_DAYS);
        if (validityDays < CertificateBuilder.MIN_CERT_VALIDITY_PERIOD_DAYS) {
            throw new IllegalArgumentException(
                    "The end-entity certificate validity period cannot be less than " + CertificateBuilder.MIN_CERT_VALIDITY_PERIOD_DAYS + " days");
        }
        return validityDays;
    }
}
