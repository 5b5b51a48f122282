/*
 * Rejects certificates during PKIX path validation unless the internal CA's certificate index
 * records them as valid. For each certificate, check looks up its serial number through TortenexCA
 * and maps the entry's status either to a pass or to a CertPathValidatorException with a matching
 * reason. Lookup errors become an undetermined status. No state is kept between certificates.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;

import java.math.BigInteger;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorException.BasicReason;
import java.security.cert.Certificate;
import java.security.cert.CertificateRevokedException;
import java.security.cert.Extension;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Checks if a certificate is valid (not revoked) using the internal CA's certificate index.
 */
public class RevocationChecker extends PKIXCertPathChecker {

	private static final Logger s_log = LogManager.getLogger(RevocationChecker.class.getName());
	private final TortenexCA m_tortenexCA;

	public RevocationChecker(TortenexCA tortenexCA) {
		m_tortenexCA = tortenexCA;
	}

	@Override
	public void check(Certificate cert, Collection<String> unresolvedCritExts)
			throws CertPathValidatorException {
		// Saves the caller's thread-specific log tag so the finally block can restore it after
		// this check's log lines.
		String tsi = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*RevocationChecker*");

		try {
			// A non-X.509 certificate fails this cast, and the RuntimeException catch reports that
			// as an undetermined status.
			BigInteger serialNumber = ((X509Certificate) cert).getSerialNumber();
			CertificateEntry certEntry = m_tortenexCA.getCertificateEntry(serialNumber);
	
			if (certEntry == null) {
				if (s_log.isDebugEnabled())
					s_log.debug("Certificate is unknown: " + serialNumber.toString(16));
	
				throw new CertPathValidatorException("Certificate unknown", null, null, -1,
						BasicReason.UNDETERMINED_REVOCATION_STATUS);
			}
	
			CertificateEntry.Status certificateStatus = certEntry.getStatus();
	
			switch (certificateStatus) {
			case VALID:
				if (s_log.isTraceEnabled())
					s_log.trace("Certificate is valid: " + serialNumber.toString(16));
				break;
	
			case REVOKED:
				if (s_log.isDebugEnabled())
					s_log.debug("Certificate is revoked: " + serialNumber.toString(16));

				Map<String,Extension> extensions = Collections.emptyMap();
				
				// The date and reason from the index, with the signing CA's subject as issuer,
				// travel to callers as the cause.
				CertificateRevokedException e = new CertificateRevokedException(certEntry
						.getRevocationDate(), certEntry.getRevocationReason(), m_tortenexCA
						.getSigningCaCertificate().getSubjectX500Principal(), extensions);
				throw new CertPathValidatorException(e.getMessage(), e, null, -1, BasicReason.REVOKED);
	
			case PENDING:
				s_log.warn("Revocation check for certificate that has not yet been issued: "
						+ serialNumber.toString(16));
				throw new CertPathValidatorException("Certificate has not yet been issued", null,
						null, -1, BasicReason.UNSPECIFIED);
	
			default:
				s_log.error("Unexpected certificate status: " + certificateStatus);
				throw new CertPathValidatorException("Unable to determine revocation status", null,
						null, -1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
			}
		} catch (CAException | RuntimeException e) {
			s_log.error("Error while checking revocation status", e);
	
			// CertPathValidatorExceptions thrown above are checked exceptions and pass through
			// unchanged. Only index errors and runtime failures land here, such as
			// getSigningCaCertificate on an unbootstrapped CA.
			throw new CertPathValidatorException("Error while checking revocation status", e, null,
					-1, BasicReason.UNDETERMINED_REVOCATION_STATUS);
		} finally {
			LogManager.setThreadSpecificInfo(tsi);
		}
	}

	@Override
	public Set<String> getSupportedExtensions() {
		// Null tells the validator that no critical extensions are handled here.
		return null;
	}

	@Override
	public void init(boolean forward) throws CertPathValidatorException {
	}

	@Override
	public boolean isForwardCheckingSupported() {
		// Each certificate is judged on its own, so the validator may present the path in either
		// direction.
		return true;
	}
}
