package com.tortenex.server.security.trust;

import com.tortenex.server.util.Guid;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Certificate index.
 */
public interface CertificateIndex {

    /**
     * For the given certificate subject name, creates a serial number for the next certificate issued
     * with the provided subject name.
     * 
     * @param numBytes number of bytes for the serial number
     * @param subjectName the subject name
     * @param includeTimestamp true to include timestamp in the serial number; false otherwise
     * @return serial number for the next certificate issued for the given subject
     * @throws CAException if an error occurs
     */
    BigInteger generateSerialNumber(int numBytes, X500Name subjectName, boolean includeTimestamp) throws CAException;

    /**
     * Finds and returns a certificate entry for the given certificate serial number.
     * 
     * @param serialNumber serial number of the certificate
     * @return certificate entry or null if no corresponding entry exists in the index
     * @throws CAException if an error occurs
     */
    CertificateEntry getCertificateEntry(BigInteger serialNumber) throws CAException;

    /**
     * Adds a new certificate to the index.
     * 
     * @param certificate certificate to add
     * @throws CAException if an error occurs
     */
    void addCertificate(X509Certificate certificate) throws CAException;

    /**
     * Marks the certificate with the given serial number as revoked in the index.
     * 
     * @param serialNumber serial number of the certificate to revoke
     * @throws CAException if an error occurs
     */
    void revokeCertificate(BigInteger serialNumber) throws CAException;

    /**
     * Marks all certificates for the given node ID in the index as revoked.
     * 
     * @param nodeID ID of the node whose certificates are to be revoked
     * @throws CAException if an error occurs
     */
    void revokeAllCertificatesForNode(Guid nodeID) throws CAException;

    /**
     * Marks all certificates in the index as revoked.
     * 
     * @throws CAException if an error occurs
     */
    void revokeAllCertificates() throws CAException;

    /**
     * Deletes all certificates from the index.
     * 
     * @throws CAException if an error occurs
     */
    void deleteAllCertificates() throws CAException;

    /**
     * Returns certificate entries in the index.
     * 
     * @return set of certificate entries
     * @throws CAException if an error occurs
     */
    Set<CertificateEntry> getCertificateEntries() throws CAException;

    /**
     * Checks if the node with the specified node ID is trusted.
     * 
     * @param nodeID ID of the node to check
     * @return true if the node is trusted; false otherwise
     * @throws CAException if an error occurs
     */
    boolean isTrusted(Guid nodeID) throws CAException;
}
