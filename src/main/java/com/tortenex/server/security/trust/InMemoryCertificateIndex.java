/*
 * Keeps per-node trust in a map on top of the inherited index: a certificate whose subject CN is a
 * GUID marks that node trusted, revoking marks it untrusted, and unknown nodes count as untrusted.
 */
package com.tortenex.server.security.trust;

import com.tortenex.server.util.Guid;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * In-memory certificate index that keeps node trust in a map and never saves the index.
 */
class InMemoryCertificateIndex extends FileCertificateIndex {

    private final Map<Guid, Boolean> trustMap = new HashMap<Guid, Boolean>();

    @Override
    public void revokeAllCertificatesForNode(Guid nodeID) throws CAException {
        // Stores false rather than removing the entry, so only a later certificate add for this
        // node makes it trusted again.
        trustMap.put(nodeID, Boolean.FALSE);
    }

    @Override
    public void addCertificate(X509Certificate certificate) throws CAException {
        // Runs first, so if the parent add throws, the trust map is left unchanged.
        super.addCertificate(certificate);

        X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
        String subjectCN = X500Util.extractCN(subjectName);
        String nodeID = Guid.isGuid(subjectCN) ? subjectCN : null;

        if (nodeID != null) {
            trustMap.put(new Guid(nodeID), Boolean.TRUE);
        }
    }

    @Override
    protected void saveIndex() throws CAException {
    }

    @Override
    public boolean isTrusted(Guid nodeID) throws CAException {
        return trustMap.getOrDefault(nodeID, Boolean.FALSE);
    }
}
