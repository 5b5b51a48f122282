package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Helper class for creating/handling RSA CSRs (Certificate Signing Requests).
 */
public final class CSRBuilder {

    /** Minimum length we will accept when validating created sign requests. */
    private static final int MINIMUM_RSA_KEY_STRENGTH = 2048;

    /**
     * Must match the key type. Only RSA private keys can be signed with this algorithm.
     */
    private static final String CSR_SIGNATURE_ALGORITHM = "SHA256withRSA";

    /** Instantiate a logger */
    private static final Logger s_log = LogManager.getLogger(CSRBuilder.class.getName());


    // Disable constructor (static helper class)
    private CSRBuilder() {
    }

    /**
     * Creates a certificate signing request (CSR) for the given common name, signed with the given key pair.
     * <p>
     * String subjectAlternativeNames - an optional array of entries to include for certificate SANs. If null
     * (or empty) no SANs are added.
     */
    public static PKCS10CertificationRequest createCertificateSigningRequest(KeyPair subjectRsaKeyPair,
                                                                             String commonName,
                                                                             String[] subjectAlternativeNames) throws CAException {
        X500Name subjectName = CertUtil.createSubjectName(commonName);
        return createCertificateSigningRequest(subjectRsaKeyPair, subjectName, subjectAlternativeNames);
    }

    /**
     * Creates a certificate signing request (CSR) for the given subject name, signed with the given key pair.
     * <p>
     * String subjectAlternativeNames - an optional array of entries to include for certificate SANs. If null
     * (or empty) no SANs are added.
     */
    public static PKCS10CertificationRequest createCertificateSigningRequest(KeyPair subjectRsaKeyPair,
                                                                             X500Name subjectName,
                                                                             String[] subjectAlternativeNames) throws CAException {
        // Only used in the debug message below.
        String sn = X500Util.toString(subjectName);
        s_log.debug("Creating a certificate signing request for entity with X500 name '" + subjectName + "' and subject DN '" + sn + "'");

        // Assemble the structure
        PKCS10CertificationRequestBuilder csrBuilder = new JcaPKCS10CertificationRequestBuilder(subjectName, subjectRsaKeyPair.getPublic());

        // Check if the Subject Alternative Names have been specified
        if (!CollectionUtil.isEmpty(subjectAlternativeNames)) {
            // Runs only for a non-null, non-empty array.
            GeneralNames generalNames = CertUtil.convertSubjectAlternativeNames(subjectAlternativeNames);

            // Add the SANs to the extensions
            try {
                ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
                // The SAN extension is requested as critical.
                extensionsGenerator.addExtension(Extension.subjectAlternativeName, true, generalNames);
                // Extensions travel in a PKCS#10 request inside the PKCS#9 extensionRequest
                // attribute.
                csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
            } catch (IOException e) {
                throw new CAException("Error adding subject alternative names to the CSR", e);
            }
        }

        // Generate the final signed request
        ContentSigner signer = createContentSigner(subjectRsaKeyPair.getPrivate());
        // The request is signed with the subject's own private key, which proves possession of the
        // key pair.
        return csrBuilder.build(signer);
    }

    /**
     * Validate a certificate signing request (CSR).
     */
    public static void validateCertificateSigningRequest(PKCS10CertificationRequest csr) throws CAException {

         // First check the signature
        s_log.debug("Verifying the signed CSR");
        // Uses the public key embedded in the CSR itself. This proves possession of the matching
        // private key, not who the requester is.
        ContentVerifierProvider contentVerifierProvider = createContentVerifier(csr.getSubjectPublicKeyInfo());
        try {
            if (!csr.isSignatureValid(contentVerifierProvider))
                throw new CAException("The specified CSR does not have a valid signature");
        } catch (PKCSException e) {
            throw new CAException("Error verifying the signature of the CSR", e);
        }

        // Now check that the requested public key is long enough.
        // We just assume the key type to be RSA.
        try {
            // A non-RSA key makes generatePublic throw InvalidKeySpecException, which is reported
            // below as a validation error.
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(csr.getSubjectPublicKeyInfo().getEncoded());
            RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKeySpec);
            // The bit length of the modulus is checked. A 2048-bit key passes and a 2047-bit
            // modulus is rejected.
            if (publicKey.getModulus().bitLength() < MINIMUM_RSA_KEY_STRENGTH) {
                throw new CAException("The length of the public key in the CSR, " + publicKey.getModulus().bitLength() +
                                      ", doesn't meet the minimum requirement: " + MINIMUM_RSA_KEY_STRENGTH);
            }
        } catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException e) {
            throw new CAException("Error validating the length of the public key", e);
        }        
    }

    /**
     * Returns an array of the subject alternative names to use on certs for this host. If existing user-configured
     * values exist they are used, otherwise the local host names/ip addresses are used.
     */
    public static String[] getSubjectAlternativeNamesForThisHost(String configuredNames) throws CAException {
        // A null or empty string gives an empty array, which selects the automatic SANs.
        String[] configuredSANs = parseSubjectAlternativeNames(configuredNames);
        return getSubjectAlternativeNamesForThisHost(configuredSANs);
    }

    /**
     * Returns an array of the subject alternative names to use on certs for this host. If existing user-configured
     * values exist they are used, otherwise the local host names/ip addresses are used.
     */
    public static String[] getSubjectAlternativeNamesForThisHost(String[] configuredNames) throws CAException {

        // configuredNames must not be null. An empty array selects the automatic SANs.
        if (configuredNames.length > 0) {
            // Use the configured values, but first check for basic sanity
            s_log.debug("Using the configured values for Subject Alternative Names: " + Arrays.toString(configuredNames));

            // See if the configured addresses make sense
            int potentiallyInvalidSANs = 0;
            for (String configuredSAN : configuredNames) {
                // Check if there is an exact match (filtered for excluded addresses as link local,...) to
                // one the automatically generated SANs.
                List<String> localAddresses = AddressUtil.lookupLocalAddresses(true);
                // An exact string match against lower-cased local names with link-local excluded.
                // Callers of this overload must pass lower-case names to avoid spurious warnings.
                // The lookup is repeated for each configured name.
                if (!localAddresses.contains(configuredSAN)) {
                    s_log.warn("The configured address '" + configuredSAN + "' doesn't seem to resolve to this host");
                    ++potentiallyInvalidSANs;
                }
            }
            // Only a warning: the configured names are returned unchanged even if none match.
            if (potentiallyInvalidSANs == configuredNames.length)
                s_log.warn("NONE of the configured addresses seem to resolve to this host (but note that this may simply be due to a failure to look up the addresses");

            return configuredNames;
        } else {
            // Use all of the local host names/IPs as the SANs
            List<String> localAddresses = AddressUtil.lookupLocalAddresses(false);
            // Unlike the check above, this lookup includes link-local addresses. An empty lookup
            // is an error.
            if (localAddresses.isEmpty())
                throw new CAException("Unable to determine any values for Subject Alternative Names");
            String[] automaticallyDeterminedSANs = localAddresses.toArray(new String[localAddresses.size()]);
            s_log.debug("Using the automatically determined values for Subject Alternative Names: " + Arrays.toString(automaticallyDeterminedSANs));

            return automaticallyDeterminedSANs;
        }
    }

    public static String calculateFingerprint(PKCS10CertificationRequest csr) throws CAException {
        try {
            // SHA-256 of the DER encoding, as 64 lower-case hex characters (32 bytes).
            return DigestUtils.sha256Hex(csr.getEncoded());
        } catch (IOException e) {
            throw new CAException("Unable to calculate a fingerprint for the given CSR", e);
        }
    }

    /**
     * Returns an array of parsed subject alternative names suitable for passing to one of the CertUtil classes.
     * <p/>
     * Note that this method extracts what _should_ be a comma delimited list.
     */
    private static String[] parseSubjectAlternativeNames(String subjectAlternativeNames) {
        if (StringUtil.isEmpty(subjectAlternativeNames)) {
            return new String[] {};
        } else {
            // Steps run in this order: trim, lower-case, remove duplicates, drop empties. For
            // example, "a, A ,,b" gives ["a", "b"].
            return Arrays.asList(subjectAlternativeNames.split(",")).stream()
                                                                    .map(s -> s.trim())
                                                                    .map(s -> s.toLowerCase(Locale.ENGLISH)) // ... downcase
                                                                    .distinct() // ... remove duplicates
                                                                    .filter(s -> !s.isEmpty()) // ... don't include empty entries
                                                                    .collect(Collectors.toList())
                                                                    .toArray(new String[0]);
        }
    }

    /**
     * Create a ContentSigner with the SHA256 signature algorithm.
     */
    private static ContentSigner createContentSigner(PrivateKey privateKey) throws CAException {
        try {
            // Requires the Bouncy Castle provider to be registered under the name "BC".
            return new JcaContentSignerBuilder(CSR_SIGNATURE_ALGORITHM).setProvider("BC").build(privateKey);
        } catch (OperatorCreationException e) {
            throw new CAException("Error creating content signer", e);
        }
    }

    /**
     * Create a ContentVerifierProvider
     */
    private static ContentVerifierProvider createContentVerifier(SubjectPublicKeyInfo publicKeyInfo) throws CAException {
        try {
            // Also resolved through the "BC" provider.
            return new JcaContentVerifierProviderBuilder().setProvider("BC").build(publicKeyInfo);
        } catch (OperatorCreationException e) {
            throw new CAException("Error creating content verifier", e);
        }
    }
}
