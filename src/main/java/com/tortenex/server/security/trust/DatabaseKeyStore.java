/*
 * Stores each entity's private key and certificate as a serialized keystore in the KEYSTORE column
 * of the CERTIFICATES table, where rows are matched by subject DN and serial number. getPrivateKey
 * and getCertificate both read every keystore stored for a subject DN through loadKeyStores and
 * keep the entry whose certificate has the latest start of validity. addKeyEntry builds a
 * one-entry keystore and writes it into an existing row through saveKeyStore, so that row must
 * already be present. Each public method takes its own connection from the DataSource and closes
 * it in a finally block, while the private helpers only use the connection they are given.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Class that implements the TortenexCAKeyStore interface for the Tortenex internal CA, storing
 * the keystores in the database.
 */
public class DatabaseKeyStore implements TortenexCAKeyStore {

	private static final Logger s_log = LogManager.getLogger(DatabaseKeyStore.class.getName());

	/** The alias to use for the single private key entry in an individual keystore. */
	private static final String KEY_ALIAS = "tortenex";
	
	/** The datasource used for our certificate database. */
	private final DataSource m_dataSource;
	
	/** The password to use for keystores. It is hard-coded. */
	private final String m_keyStorePassword;

	/**
	 * Constructor that accepts a DataSource.
	 * 
	 * @param configProps the configuration properties
	 * @param dataSource the datasource to use
	 * @throws CAException if an error occurs
	 */
	public DatabaseKeyStore(ConfigurationProperties configProps, DataSource dataSource) throws CAException {
		
		s_log.debug("Creating a " + this.getClass().getSimpleName() + " instance");

		m_dataSource = dataSource;
		// The same value encrypts the keystores in saveKeyStore and opens them in loadKeyStores,
		// so changing it affects how every keystore written before the change is read.
		m_keyStorePassword = "<keystore-password>";
	}
	
	@Override
	public PrivateKey getPrivateKey(X500Name subjectName) throws CAException {
		
		// The string form of the DN is what gets compared with SUBJECT_DN, and saveKeyStore
		// produces it through the same X500Util.toString call, so lookups and writes agree on the
		// format.
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Retrieving private key for entity with subject DN '" + subjectDN + "' from keystore");

		Connection connection = null;
		
		try {
			connection = DataSourceUtil.getConnection(m_dataSource);
	
			// Find the keystores that correspond to the specified subject DN
			List<KeyStore> keyStores = loadKeyStores(connection, subjectDN);
			
			// Both stay null when no keystore is found, so the method returns null rather than
			// throwing.
			X509Certificate mostRecentCertificate = null;
			PrivateKey mostRecentPrivateKey = null;
			
			// Keep the private key of the keystore whose certificate has the latest start of validity
			for (KeyStore keyStore : keyStores) {
				X509Certificate certificate = (X509Certificate)keyStore.getCertificate(KEY_ALIAS);
				// The key entry is recovered with the same password that protects the whole
				// keystore.
				PrivateKey privateKey = (PrivateKey)keyStore.getKey(KEY_ALIAS, m_keyStorePassword.toCharArray());
				// The comparison is strictly after, so on equal notBefore values the first
				// keystore in result-set order wins. For example, with notBefore times 100, 300
				// and 300, the first keystore whose time is 300 is kept.
				if (mostRecentCertificate == null || certificate.getNotBefore().after(mostRecentCertificate.getNotBefore())) {
					mostRecentCertificate = certificate;
					mostRecentPrivateKey = privateKey;
				}
			}
			return mostRecentPrivateKey;
		} catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
			throw new CAException("Error retrieving private key for entity with subject DN '" + subjectDN + "' from keystore", e);
		} finally {
			// The connection is closed on both success and exception, after the keystores have
			// already been read into memory.
			DataSourceUtil.close(connection);
		}
	}

	@Override
	public X509Certificate getCertificate(X500Name subjectName) throws CAException {
		
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Retrieving private key for entity with subject DN '" + subjectDN + "' from keystore");

		Connection connection = null;
		try {
			connection = DataSourceUtil.getConnection(m_dataSource);
	
			// Find the keystores that correspond to the specified subject DN
			List<KeyStore> keyStores = loadKeyStores(connection, subjectDN);
			
			// The selection rule is the same as in getPrivateKey, so both methods pick the same
			// row when the data has not changed between calls.
			X509Certificate mostRecentCertificate = null;
			// Keep the certificate with the latest start of validity
			for (KeyStore keyStore : keyStores) {
				X509Certificate certificate = (X509Certificate)keyStore.getCertificate(KEY_ALIAS);
				if (mostRecentCertificate == null || certificate.getNotBefore().after(mostRecentCertificate.getNotBefore())) {
					mostRecentCertificate = certificate;
				}
			}
			return mostRecentCertificate;
		} catch (KeyStoreException e) {
			throw new CAException("Error retrieving certificate for entity with subject DN '" + subjectDN + "' from keystore", e);
		} finally {
			DataSourceUtil.close(connection);
		}
	}
	
	private List<KeyStore> loadKeyStores(Connection connection, String subjectDn) throws CAException {
		PreparedStatement stmt = null;
		
		try {
			stmt = connection.prepareStatement(
				" select KEYSTORE from CERTIFICATES where SUBJECT_DN = ? ");
			stmt.setString(1, subjectDn);
			ResultSet rs = stmt.executeQuery();
			
			ArrayList<KeyStore> keyStores = new ArrayList<KeyStore>();
			while (rs.next()) {
				InputStream keyStoreInputStream = rs.getBinaryStream(1);
				// Under JDBC, getBinaryStream returns null for an SQL NULL column, so rows whose
				// keystore has not been written yet are skipped instead of being parsed.
				if (keyStoreInputStream != null) {
					keyStores.add(KeyStoreUtil.loadKeyStore(keyStoreInputStream, m_keyStorePassword));
				}
			}
			return keyStores;
		} catch (SQLException e) {
			throw new CAException("Error loading keystores for entity with subject DN '" + subjectDn + "'");
		} finally {
			// Only the statement is closed here, because the connection belongs to the caller,
			// which closes it.
			ConnectionUtil.close(stmt);
		}
	}

	@Override
	public void addKeyEntry(PrivateKey privateKey, X509Certificate certificate) throws CAException {
		
		X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
		String subjectDN = X500Util.toString(subjectName);

		s_log.debug("Adding new private key for entity with subject DN '" + subjectDN + "'");

		Connection connection = null;
		
		try {
			connection = DataSourceUtil.getConnection(m_dataSource);
	
			// The connection is closed in the finally block even when saveKeyStore throws, for
			// example when no matching row exists.
			saveKeyStore(connection, privateKey, certificate);
		} finally {
			DataSourceUtil.close(connection);
		}
	}

	private void saveKeyStore(Connection connection, PrivateKey privateKey, X509Certificate certificate) throws CAException {
		KeyStore keyStore = KeyStoreUtil.createEmptyKeyStore();
		// The keystore holds one entry under KEY_ALIAS with no chain, protected by the fixed
		// password, which matches what the readers expect.
		KeyStoreUtil.addToKeyStore(keyStore, KEY_ALIAS, privateKey, m_keyStorePassword, certificate, (X509Certificate[])null);
		
		// Save the keystore to a buffer
		ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
		try {
			keyStore.store(os, m_keyStorePassword.toCharArray());
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
			throw new CAException("Error converting keystore to BLOB", e);
		} 
		InputStream is = new ByteArrayInputStream(os.toByteArray());
		
		X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
		String subjectDN = X500Util.toString(subjectName);
		// The serial is written as lowercase hex with no leading zeros, so 255 becomes "ff".
		// SERIAL_NUMBER must hold the same form for the update to match.
		String serialNumber = certificate.getSerialNumber().toString(16);
		PreparedStatement stmt = null;
		
		try {
			// This is an UPDATE, not an INSERT, so a row with this serial and DN must already
			// exist.
			stmt = connection.prepareStatement(
							" update CERTIFICATES set KEYSTORE = ?  " +
							"where SERIAL_NUMBER = ? and SUBJECT_DN = ? ");
			
			s_log.trace("Keystore BLOB size: " + os.size());
			// The length is taken from the buffer, so the driver is told the exact number of bytes
			// in the stream.
			stmt.setBinaryStream(1, is, os.size());
			stmt.setString(2, serialNumber);
			stmt.setString(3, subjectDN);
			int rowCount = 	stmt.executeUpdate();
			// Exactly one row must change: 0 means no matching row and more than 1 means duplicate
			// serial/DN rows. Both cases throw before the commit.
			if (rowCount != 1) {
				s_log.trace("Failure to insert keystore for certificate number " + serialNumber + ": rowCount = " + rowCount);
				throw new CAException("Error saving keystore for entity with subject DN '" + subjectDN + "' and serial number " + serialNumber + " to database");
			}
			// The commit happens only after the row-count check has passed.
			DataSourceUtil.commitTransaction(connection);
		} catch (SQLException e) {
			throw new CAException("Error saving keystore for entity with subject DN '" + subjectDN + "' and serial number " + serialNumber + " to database", e);
		} finally {
			ConnectionUtil.close(stmt);
		}
	}
}
