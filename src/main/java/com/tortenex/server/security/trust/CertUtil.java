/*
 * Static helpers for an X.509 certificate authority: checking a three-level signature chain,
 * decoding Base64 certificates, reading and building Subject Alternative Names, turning an encoded
 * public key into an RSA key, and logging key store entries. No state is shared apart from the
 * class logger. logKeyStoreContents passes each store entry to logCert, which uses
 * parseGeneralNameType to label each SAN entry. Comparison helpers treat a null GeneralNames and
 * one with no names the same way.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Base64;
import com.tortenex.server.util.CollectionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralNamesBuilder;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.IPAddress;

public final class CertUtil {
	private static final Logger s_log = LogManager.getLogger(CertUtil.class.getName());

	private CertUtil() {
		// Not to be instantiated
	}

	/**
	 * Checks three signatures in order: the end entity against the signing CA key, then the
	 * signing CA against the root key, then the root against its own key. The first failure throws
	 * CAException naming the subject whose signature failed. Only signatures are checked here;
	 * validity periods and issuer-to-subject name matching are not examined.
	 */
	public static void validateCertificateChain(X509Certificate endEntityCertificate, X509Certificate signingCACertificate, X509Certificate rootCACertificate) throws CAException {
		try {
			endEntityCertificate.verify(signingCACertificate.getPublicKey());
		} catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new CAException("Invalid end-entity certificate signature for subject " + X500Util.toString(endEntityCertificate.getSubjectX500Principal()), e);
		}

		try {
			signingCACertificate.verify(rootCACertificate.getPublicKey());
		} catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new CAException("Invalid signing CA certificate signature for subject " + X500Util.toString(signingCACertificate.getSubjectX500Principal()), e);
		}

		try {
			// A root must be self-signed, so it is verified with its own public key.
			rootCACertificate.verify(rootCACertificate.getPublicKey());
		} catch (InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
			throw new CAException("Invalid root CA certificate signature for subject " + X500Util.toString(rootCACertificate.getSubjectX500Principal()), e);
		}
	}

	public static X509Certificate decodeCertificate(byte[] base64EncodedCertificate) throws CertificateException {
		// The input is Base64 text as bytes, not DER. It is decoded first, then parsed by a new
		// BouncyCastle provider created on each call. The cast relies on the "X.509" factory
		// returning X509Certificate.
		return (X509Certificate) CertificateFactory.getInstance("X.509", new BouncyCastleProvider()).generateCertificate(new ByteArrayInputStream(Base64.decode(base64EncodedCertificate)));
	}

	/**
	 * Walks the extensionRequest attributes and returns the SAN from the first value that parses
	 * as Extensions. Later values are not examined, even when that first Extensions has no SAN
	 * entry. Returns null when no attribute value is found.
	 */
	public static GeneralNames getSubjectAlternativeNames(PKCS10CertificationRequest csr) throws CAException {
		try {
			Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
			s_log.trace("CSR attributes: #" + attributes.length);
			for (Attribute attribute : attributes) {
				s_log.trace("CSR attribute: " + attribute);
				ASN1Encodable[] attributeValues = attribute.getAttributeValues();
				if (attributeValues != null) {
					s_log.trace("CSR attribute values: #" + attributeValues.length);
					for (ASN1Encodable attributeValue : attributeValues) {
						// A value with another ASN.1 structure makes getInstance throw a
						// RuntimeException. The catch below wraps it in a CAException.
						Extensions extensions = Extensions.getInstance(attributeValue);
						if (extensions != null) {
							s_log.debug("CSR attribute value is an instance of Extensions");
							return GeneralNames.fromExtensions(extensions, Extension.subjectAlternativeName);
						}
					}
				}
			}
			return null;
		} catch (RuntimeException e) {
			throw new CAException("Error extracting X.509 extensions from CSR", e);
		}
	}

	public static GeneralNames getSubjectAlternativeNames(X509Certificate certificate) throws CAException {
		try {
			// Re-encodes the JCA certificate into a BouncyCastle holder so that the same
			// fromExtensions lookup as the CSR path can be used.
			return GeneralNames.fromExtensions(new X509CertificateHolder(certificate.getEncoded()).getExtensions(), Extension.subjectAlternativeName);
		} catch (CertificateEncodingException | IOException e) {
			throw new CAException("Error extracting Subject Alternative Names from certificate", e);
		}
	}

	public static GeneralNames convertSubjectAlternativeNames(String[] subjectAlternativeNames) {
		GeneralNamesBuilder generalNamesBuilder = new GeneralNamesBuilder();
		for (String subjectAlternativeName : subjectAlternativeNames) {
			if (subjectAlternativeName.indexOf("@") >= 0) {
				s_log.debug("Adding subjectAlternativeName of type rfc822Name: '" + subjectAlternativeName + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.rfc822Name, subjectAlternativeName));
			} else if (IPAddress.isValidIPv4(subjectAlternativeName)) {
				s_log.debug("Adding subjectAlternativeName of type iPAddress: '" + subjectAlternativeName + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.iPAddress, subjectAlternativeName));
				s_log.debug("Adding subjectAlternativeName of type dNSName: '" + subjectAlternativeName + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, subjectAlternativeName));
			} else if (IPAddress.isValidIPv6(subjectAlternativeName)) {
				s_log.debug("Adding subjectAlternativeName of type iPAddress: '" + subjectAlternativeName + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.iPAddress, subjectAlternativeName));
				// The bracketed form matches how an IPv6 literal appears as a URI host, so it is
				// added as a dNSName next to the iPAddress entry.
				String ipv6UriHost = "[" + subjectAlternativeName + "]";
				s_log.debug("Adding subjectAlternativeName of type dNSName: '" + ipv6UriHost + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, ipv6UriHost));
				String normalizedIpv6UriHost = "[" + IPv6Util.normalizeIPv6(subjectAlternativeName) + "]";
				// The normalized form is added only when it differs from the raw bracketed text,
				// which avoids a duplicate dNSName.
				if (!ipv6UriHost.equals(normalizedIpv6UriHost)) {
					s_log.debug("Adding subjectAlternativeName of type dNSName: '" + normalizedIpv6UriHost + "'");
					generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, normalizedIpv6UriHost));
				}
			} else {
				s_log.debug("Adding subjectAlternativeName of type dNSName: '" + subjectAlternativeName + "'");
				generalNamesBuilder.addName(new GeneralName(GeneralName.dNSName, subjectAlternativeName));
			}
		}
		return generalNamesBuilder.build();
	}

	/**
	 * The DER SubjectPublicKeyInfo bytes are exactly an X.509 encoded key spec. Because the
	 * factory is fixed to RSA, any other key algorithm fails with InvalidKeySpecException, which
	 * is wrapped in CAException.
	 */
	public static PublicKey getPublicKey(SubjectPublicKeyInfo subjectPublicKeyInfo) throws CAException {
		try {
			byte[] encodedPublicKeyBytes = subjectPublicKeyInfo.getEncoded();
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encodedPublicKeyBytes));
		} catch (InvalidKeySpecException | NoSuchAlgorithmException | IOException e) {
			throw new CAException("Error extracting public key from CSR", e);
		}
	}

	/**
	 * An empty store is reported at debug level. Otherwise every alias is logged at info through
	 * logCert. A KeyStoreException is logged as a warning and not rethrown, so callers never see a
	 * failure from this method.
	 */
	public static void logKeyStoreContents(final KeyStore keyStore, final File location) {
		try {
			if (keyStore.size() == 0) {
				s_log.debug("The internal key store (" + location.getAbsolutePath() + ") is empty");
			} else {
				s_log.info("Contents of the internal key store (" + location.getAbsolutePath() + "):");

				Enumeration<String> aliases = keyStore.aliases();

				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					// For a private key entry, getCertificate returns the first certificate of
					// that entry's chain.
					X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

					logCert(alias, cert, s_log);
				}
			}
		} catch (KeyStoreException e) {
			s_log.warn("Unable to log the contents of the internal key store", e);
		}
	}

	/**
	 * Writes to the caller's logger, but parse and encoding failures go to this class's logger.
	 * The lines written before a failure stay in the log.
	 */
	public static void logCert(String alias, X509Certificate certificate, Logger log) {
		try {
			log.info("Alias name : " + alias);
			log.info("\tVersion : " + certificate.getVersion());
			log.info("\tSubject : " + certificate.getSubjectDN());
			log.info("\tIssued by : " + certificate.getIssuerDN());
			// The serial number is written in base 16; for example, serial 255 is logged as "ff".
			log.info("\tSerial number : " + certificate.getSerialNumber().toString(16));
			log.info("\tValid from : " + certificate.getNotBefore());
			log.info("\tValid until : " + certificate.getNotAfter());

			Collection<List<?>> sans = certificate.getSubjectAlternativeNames();
			if (sans != null) {
				sans.stream().filter(n -> n != null)
						.forEach(c -> log.info("\tSubject Alternative Name : " + parseGeneralNameType(((Integer) c.get(0)).intValue()) + ": " + c.get(1)));
			}

			// Both fingerprints are lowercase hex digests over the certificate's full DER
			// encoding.
			log.info("\tFingerprint (SHA1) : " + DigestUtils.sha1Hex(certificate.getEncoded()));
			log.info("\tFingerprint (SHA256) : " + DigestUtils.sha256Hex(certificate.getEncoded()));
			log.info("\tSignature Algorithm : " + certificate.getSigAlgName());
		} catch (CertificateParsingException | CertificateEncodingException e) {
			s_log.warn("Could not parse certificate", e);
		}
	}

	public static X500Name createSubjectName(String commonName) {
		// Builds a DN such as "CN=web01,O=Tortenex" from commonName "web01"; the organization is
		// always fixed.
		return X500Util.toX500Name("CN=" + commonName + "," + "O=Tortenex");
	}

	/**
	 * Null and empty are treated as equal, and neither equals a non-empty set of names. Non-empty
	 * arrays are compared as sets, so order and repeats do not count: [a, b, a] equals [b, a].
	 */
	public static boolean equals(GeneralNames gn1, GeneralNames gn2) {
		GeneralName[] gns1 = gn1 == null ? null : gn1.getNames();
		GeneralName[] gns2 = gn2 == null ? null : gn2.getNames();

		if (CollectionUtil.isEmpty(gns1) && CollectionUtil.isEmpty(gns2)) {
			s_log.trace("Both GeneralNames are null or empty");
			return true;
		} else if (CollectionUtil.isEmpty(gns1) && !CollectionUtil.isEmpty(gns2)) {
			s_log.trace("The first GeneralNames is null or empty but the second isn't");
			return false;
		} else if (!CollectionUtil.isEmpty(gns1) && CollectionUtil.isEmpty(gns2)) {
			s_log.trace("The second GeneralNames is null or empty but the first isn't");
			return false;
		}

		return new HashSet<GeneralName>(Arrays.asList(gns1)).equals(new HashSet<GeneralName>(Arrays.asList(gns2)));
	}

	/**
	 * Unlike equals, two empty or null inputs give false here, because there is no name they can
	 * share.
	 */
	public static boolean hasAtLeastOneInCommon(GeneralNames gn1, GeneralNames gn2) {
		GeneralName[] gns1 = gn1 == null ? null : gn1.getNames();
		GeneralName[] gns2 = gn2 == null ? null : gn2.getNames();

		if (CollectionUtil.isEmpty(gns1) && CollectionUtil.isEmpty(gns2)) {
			s_log.trace("Both GeneralNames are null or empty");
			return false;
		} else if (CollectionUtil.isEmpty(gns1) && !CollectionUtil.isEmpty(gns2)) {
			s_log.trace("The first GeneralNames is null or empty but the second isn't");
			return false;
		} else if (!CollectionUtil.isEmpty(gns1) && CollectionUtil.isEmpty(gns2)) {
			s_log.trace("The second GeneralNames is null or empty but the first isn't");
			return false;
		}

		// Compares every pair of names and returns on the first match. The cost is the product of
		// the two array lengths.
		for (int i = 0; i < gns1.length; i++) {
			for (int j = 0; j < gns2.length; j++) {
				if (gns1[i].equals(gns2[j])) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Tags 0 to 8 follow the GeneralName CHOICE order in X.509. Any other tag throws
	 * AssertionError, an Error that logCert's catch does not handle.
	 */
	private static String parseGeneralNameType(int type) {
		switch (type) {
			case 0:
				return "otherName";
			case 1:
				return "rfc822Name";
			case 2:
				return "dNSName";
			case 3:
				return "x400Address";
			case 4:
				return "directoryName";
			case 5:
				return "ediPartyName";
			case 6:
				return "uniformResourceIdentifier";
			case 7:
				return "iPAddress";
			case 8:
				return "registeredID";
			default:
				throw new AssertionError("Unknown type of general name: " + type);
		}
	}
}
