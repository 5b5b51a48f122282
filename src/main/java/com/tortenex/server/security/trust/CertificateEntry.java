package com.tortenex.server.security.trust;

import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

import java.math.BigInteger;
import java.security.cert.CRLReason;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Entry in the certificate index.
 */
public final class CertificateEntry {

    /**
     * REVOKED is reported in CRLs as a final revocation, and PENDING as a certificate hold.
     */
    public enum Status {
        /**
         * Valid.
         */
        VALID,

        /**
         * Permanently revoked.
         */
        REVOKED,

        /**
         * Temporarily revoked.
         */
        PENDING
    }

    private final BigInteger m_serialNumber;
    private final String m_subjectDN;
    private final Status m_status;
    private final Date m_expirationDate;
    private final Date m_revocationDate;
    /**
     * May be null when the issuing node is not known; it is printed as "unknown".
     */
    private final Guid m_nodeID;

    /**
     * Constructs a certificate entry.
     * 
     * @param serialNumber   serial number of the certificate
     * @param subjectDN      subject DN of the certificate
     * @param status         certificate status
     * @param expirationDate certificate expiration date
     * @param revocationDate certificate revocation date
     * @throws IllegalArgumentException if the provided argument values are inconsistent
     */
    public CertificateEntry(BigInteger serialNumber, String subjectDN, Status status, Date expirationDate,
            Date revocationDate) {
        this(serialNumber, subjectDN, status, expirationDate, revocationDate, null);
    }

    /**
     * Constructs a certificate entry.
     * 
     * @param serialNumber   serial number of the certificate
     * @param subjectDN      subject DN of the certificate
     * @param status         certificate status
     * @param expirationDate certificate expiration date
     * @param revocationDate certificate revocation date
     * @param nodeID         ID of the node for which the certificate was issued
     * @throws IllegalArgumentException if the provided argument values are inconsistent
     */
    public CertificateEntry(BigInteger serialNumber, String subjectDN, Status status, Date expirationDate,
            Date revocationDate, Guid nodeID) {

        Robustness.validateArgumentNotNull("serialNumber", serialNumber);
        Robustness.validateArgumentNotNullOrEmptyString("subjectDN", subjectDN);
        Robustness.validateArgumentNotNull("status", status);
        Robustness.validateArgumentNotNull("expirationDate", expirationDate);

        // Invariant: a revocation date is present exactly when the status is REVOKED. VALID and
        // PENDING entries never carry one.
        if (status == Status.REVOKED) {
            if (revocationDate == null) {
                throw new IllegalArgumentException("A revoked certificate must have a revocation date");
            }
        } else {
            if (revocationDate != null) {
                throw new IllegalArgumentException("A non-revoked certificate cannot have a revocation date");
            }
        }

        m_serialNumber = serialNumber;
        m_subjectDN = subjectDN;
        m_status = status;
        // Dates are copied because Date is mutable, so later changes to the caller's objects do
        // not alter this entry.
        m_expirationDate = expirationDate == null ? null : new Date(expirationDate.getTime());
        m_revocationDate = revocationDate == null ? null : new Date(revocationDate.getTime());
        m_nodeID = nodeID;
    }

    public BigInteger getSerialNumber() {
        return m_serialNumber;
    }

    public String getSubjectDN() {
        return m_subjectDN;
    }

    public Status getStatus() {
        return m_status;
    }

    public Date getExpirationDate() {
        // Returns a copy so callers cannot change the stored date.
        return (m_expirationDate == null) ? null : new Date(m_expirationDate.getTime());
    }

    public Date getRevocationDate() {
        return m_revocationDate == null ? null : new Date(m_revocationDate.getTime());
    }

    /**
     * Returns the corresponding code of the revocation reason, as needed for CRL entries.
     * 
     * @return the corresponding code of the revocation reason; or null if the certificate is not revoked
     */
    public CRLReason getRevocationReason() {
        // REVOKED maps to UNSPECIFIED, and PENDING maps to CERTIFICATE_HOLD, the CRL reason that
        // marks a revocation as reversible.
        switch (m_status) {
        case VALID:
            return null;
        case REVOKED:
            return CRLReason.UNSPECIFIED;
        case PENDING:
            return CRLReason.CERTIFICATE_HOLD;
        default:
            throw new IllegalStateException("Unexpected certificate status: " + m_status);
        }
    }

    public Guid getNodeID() {
        return m_nodeID;
    }

    /**
     * Returns a multi-line string representation of this certificate entry.
     * 
     * @param includeStatus if true, the certificate status will be included in the output
     * @param dtf           date-time formatter for formatting dates
     * @return multi-line string representation of this certificate entry
     */
    public String toString(boolean includeStatus, DateTimeFormatter dtf) {
        StringBuilder sb = new StringBuilder();
        sb.append("Subject: '");
        sb.append(m_subjectDN);
        sb.append("'\n   Serial number: ");
        // Hexadecimal without a prefix, e.g. 255 prints as "ff".
        sb.append(m_serialNumber.toString(16));
        sb.append("\n   Issued for node: ");
        // The cast gives the conditional the type Object, so append(Object) prints the node ID
        // through its toString.
        sb.append((m_nodeID == null) ? "unknown" : (Object) m_nodeID);
        if (includeStatus) {
            sb.append("\n   Status: ").append(m_status);
        }
        // PENDING entries are printed without an expiration date.
        if (m_status != Status.PENDING) {
            sb.append("\n   Expiration date: ");
            sb.append(dtf.format(m_expirationDate.toInstant()));
        }
        // The constructor guarantees a revocation date for REVOKED entries.
        if (m_status == Status.REVOKED) {
            sb.append("\n   Revocation date: ");
            sb.append(dtf.format(m_revocationDate.toInstant()));
        }
        return sb.toString();
    }
}
