/*
 * Exercises the certificate authority end to end against a fresh test database: it bootstraps the
 * CA, issues a certificate for a new CSR, finds it in the CA's entry list and asks the OCSP
 * responder about it before and after revocation. A second test makes the key store fail partway
 * through bootstrap and checks that the CA stays unbootstrapped. The CA and its OCSP responder are
 * given the same index, so a revocation made through the CA shows up in OCSP answers. A small IPv6
 * normalization check rides along.
 */
package com.tortenex.server.security.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's certificate authority as context/security.xml builds it (tortenexCa): keys and
 * certificates in the server database, certificates issued for CSRs, listed, answered by the OCSP
 * responder and revoked.
 */
public class TortenexCATest {

	/**
	 * Gives each test its own folder for the configuration file; the rule deletes it after the
	 * test.
	 */
	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	/**
	 * Builds a one-entry OCSP request for the serial under the given issuer, using SHA-1 for the
	 * identifier hashes, and requires the CA to answer with a SUCCESSFUL response.
	 */
	private static CertificateEntry.Status ocspStatus(TortenexCA ca, X509Certificate issuer, BigInteger serial) throws Exception {
		CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuer), serial);
		OCSPResp response = ca.generateOCSPResponse(new OCSPReqBuilder().addRequest(id).build());
		assertEquals(OCSPResp.SUCCESSFUL, response.getStatus());
		Object status = ((BasicOCSPResp) response.getResponseObject()).getResponses()[0].getCertStatus();
		// BouncyCastle reports a good status as null, so null maps to VALID and a RevokedStatus to
		// REVOKED; any other status, such as unknown, maps to null, which makes the caller's
		// assertEquals fail.
		return status == null ? CertificateEntry.Status.VALID : status instanceof RevokedStatus ? CertificateEntry.Status.REVOKED : null;
	}

	/**
	 * Holds only an empty configuration element, read back through the file provider.
	 */
	private ConfigurationProperties configuration() throws Exception {
		File file = m_dir.newFile("configuration.xml");
		Files.write(file.toPath(), "<configuration/>".getBytes("UTF-8"));
		return new ConfigurationPropertiesImpl(new FileConfigurationProvider(file));
	}

	@Test
	public void issuedCertificatesAreListedAnsweredAndRevoked() throws Exception {
		ConfigurationProperties config = configuration();
		// try-with-resources stops the database server only after the inner finally has destroyed
		// the pool.
		try (TestDatabase db = TestDatabase.start()) {
			PoolingDataSource dataSource = db.dataSource("ca");
			try {
				CertificateIndex index = new DatabaseCertificateIndex(dataSource, config);
				// The OCSP responder reads the same index object the CA writes to.
				TortenexCA ca = new TortenexCA(config, new RSAKeyPairFactory(config), new CertificateBuilder(config), index,
						new DatabaseKeyStore(config, dataSource), new OCSPResponder(index, config));
				ca.bootstrapCA();
				assertTrue(ca.isBootstrapped());

				// The CSR comes from a fresh RSA key pair for node1.example.com. verify throws if
				// the certificate was not signed with the signing CA's key.
				X509Certificate certificate = ca.createEndEntityCertificate(
						CSRBuilder.createCertificateSigningRequest(new RSAKeyPairFactory(config).createRSAKeyPair(), "node1.example.com", null));
				certificate.verify(ca.getSigningCaCertificate().getPublicKey());
				BigInteger serial = certificate.getSerialNumber();
				CertificateEntry entry = null;
				// If no listed entry carries the serial, entry stays null and the status check
				// below fails with a NullPointerException.
				for (CertificateEntry e : ca.getCertificateEntries()) {
					if (e.getSerialNumber().equals(serial))
						entry = e;
				}
				assertEquals(CertificateEntry.Status.VALID, entry.getStatus());
				assertEquals(CertificateEntry.Status.VALID, ocspStatus(ca, ca.getSigningCaCertificate(), serial));

				ca.revokeCertificate(serial);
				assertEquals(CertificateEntry.Status.REVOKED, ocspStatus(ca, ca.getSigningCaCertificate(), serial));
				// a certificate the CA never issued is answered as revoked
				assertEquals(CertificateEntry.Status.REVOKED, ocspStatus(ca, ca.getSigningCaCertificate(), BigInteger.valueOf(4711)));
			} finally {
				dataSource.destroy();
			}
		}
	}

	@Test
	public void bootstrapFailingToStoreTheSigningKeyLeavesTheCaUnbootstrapped() throws Exception {
		ConfigurationProperties config = configuration();
		try (TestDatabase db = TestDatabase.start()) {
			PoolingDataSource dataSource = db.dataSource("ca");
			try {
				CertificateIndex index = new DatabaseCertificateIndex(dataSource, config);
				// the root key is stored, the signing CA key is not
				DatabaseKeyStore keyStore = new DatabaseKeyStore(config, dataSource) {
					// Counts addKeyEntry calls on this store only; the pre-increment makes the
					// second call throw before anything is stored.
					private int m_added;

					@Override
					public void addKeyEntry(PrivateKey key, X509Certificate cert) throws CAException {
						if (++m_added == 2)
							throw new CAException("The key store is full");
						super.addKeyEntry(key, cert);
					}
				};
				TortenexCA ca = new TortenexCA(config, new RSAKeyPairFactory(config), new CertificateBuilder(config), index, keyStore,
						new OCSPResponder(index, config));
				// If bootstrapCA does not throw, the test goes on, so the isBootstrapped check
				// below is what must hold in either case.
				try {
					ca.bootstrapCA();
				} catch (CAException e) {
					assertEquals("The key store is full", e.getMessage());
				}
				assertFalse(ca.isBootstrapped());
			} finally {
				dataSource.destroy();
			}
		}
	}

	@Test
	public void ipv6LiteralsAreNormalized() {
		// An IPv4-mapped address keeps its dotted tail unchanged.
		assertEquals("::ffff:0.1.2.3", IPv6Util.normalizeIPv6("::ffff:0.1.2.3"));
		// The input expands to 2001:db8:0:1:0:0:0:1; the run of three zero groups is the longest,
		// so it becomes :: and the single zero group is written as 0.
		assertEquals("2001:db8:0:1::1", IPv6Util.normalizeIPv6("2001:db8::1:0:0:0:1"));
	}
}
