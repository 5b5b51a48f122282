/*
 * Keeps an in-memory map from serial number to certificate entry and mirrors it in the
 * tab-separated file ca.db. The configuration constructor makes sure the directory exists, then
 * either loads the file or creates it empty. Each change replaces the map entry with a new
 * CertificateEntry and rewrites the whole file through saveIndex. Entries move from PENDING,
 * reserved by generateSerialNumber, to VALID in addCertificate, and from PENDING or VALID to
 * REVOKED in revokeCertificate. The four node-wide and bulk operations throw
 * UnsupportedOperationException.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * Class that implements a simple file-based certificate index for the Tortenex internal CA.
 * <p>
 * The certificate index is a file named "ca.db" in the configured CA directory. Each line in this
 * index file contains, tab-separated, the serial number of a certificate (hex), the certificate
 * subject DN, the current status, the expiration date (hex milliseconds) and the revocation date
 * (hex milliseconds, or "null").
 */
public class FileCertificateIndex implements CertificateIndex {

	private static final Logger s_log = LogManager.getLogger(FileCertificateIndex.class.getName());

	/**
	 * This is used when the configuration has no CA directory, and it is package-visible so that
	 * FileKeyStore falls back to the same directory.
	 */
	static final String DEFAULT_CA_INDEX_DIR = "C:/TMP/InternalCa"; 
	
	private final File m_caIndexDir;

	private final File m_caIndexFile;
	
	/** Map serial number to index entry. */
	private final HashMap<BigInteger, CertificateEntry> m_serialNumberToCertificateEntryMap = new HashMap<>();
	
	/** Creates an instance without an index directory or index file. */
	protected FileCertificateIndex() {
		// Nothing is read from disk here, and the map starts empty.
		m_caIndexDir = null;
		m_caIndexFile = null;
	}

	/**
	 * Constructor that accepts configuration properties.
	 *  
	 * @param configProps the configuration properties
	 * @throws CAException if an error occurs
	 */
	public FileCertificateIndex(ConfigurationProperties configProps) throws CAException {

		s_log.debug("Creating a " + this.getClass().getSimpleName() + " instance");

		String caIndexDirPath = configProps.getString("security.ca.certificate-authority-dir", DEFAULT_CA_INDEX_DIR);
		m_caIndexDir = new File(caIndexDirPath);
		// An existing path that is not a directory is an error; a missing path is created with its
		// parent directories, and failure to create it is also an error.
		if (!m_caIndexDir.isDirectory()) {
			if (m_caIndexDir.exists()) {
				throw new CAException("The configured CA directory exists, but is not a directory: " + caIndexDirPath);
			} else if (!m_caIndexDir.mkdirs()) {
				throw new CAException("Unable to create the configured CA directory: " + caIndexDirPath);
			}
		}
		
		m_caIndexFile = new File(m_caIndexDir, "ca.db");
		// An existing file fills the map; otherwise an empty file is created and the map stays
		// empty until the first save.
		if (m_caIndexFile.isFile()) {
			loadIndex();
		} else {
			try {
				m_caIndexFile.createNewFile();
			} catch (IOException e) {
				throw new CAException("Error creating new certificate authority index file", e);
			}
		}
	}
	
	private void loadIndex() throws CAException {
		try {
			// Each line becomes one entry, and a later line with the same serial replaces an
			// earlier one. A blank line splits into one field, so parseDatabaseRow throws and
			// loading fails.
			List<String> lines = Files.readAllLines(m_caIndexFile.toPath(), Charset.forName("UTF-8"));
			for (String line : lines) {
				CertificateEntry certificateEntry = parseDatabaseRow(line);
				m_serialNumberToCertificateEntryMap.put(certificateEntry.getSerialNumber(), certificateEntry);
			}
		} catch (IOException e) {
			throw new CAException("Error loading the certificate authority index file");
		}
	}

	/**
	 * Saves the file to the file system.
	 * 
	 * @throws CAException if an error occurs
	 */
	protected void saveIndex() throws CAException {
		// The file is truncated and rewritten from the map, with rows in HashMap iteration order.
		// Closing the writer in try-with-resources flushes the buffered rows.
		try (PrintWriter out = new PrintWriter(
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_caIndexFile), "UTF-8")))) {
			for (CertificateEntry certificateEntry : m_serialNumberToCertificateEntryMap.values()) {
				out.println(formatDatabaseRow(certificateEntry));
			}
		} catch (IOException e) {
			throw new CAException("Error saving the certificate authority index", e);
		}
	}

	@Override
	public BigInteger generateSerialNumber(int numberOfBits, X500Name subjectName, boolean ensureUniqueSubject) throws CAException {
		
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Generating serial number for certificate for entity with X500 name '" + subjectName + "' and subject DN '"
				+ subjectDN + "'");

        BigInteger serialNumber = null;
		SecureRandom secureRandom = new SecureRandom();

		// Randomly generate numbers until we find one that is not currently used
		while (serialNumber == null) {
			// Candidates are drawn until one is not in the map, so a collision only causes another
			// draw.
			BigInteger serialNumberCandidate = generateNonZeroBigInteger(numberOfBits, secureRandom);
			
			// Ensure the serial number is not already in use
			if (getCertificateEntry(serialNumberCandidate) == null) {
				serialNumber = serialNumberCandidate;
				
				// The reservation has expiration time 0 and no revocation date, so it is saved as
				// a row such as "1f\tCN=x\tPENDING\t0\tnull".
				CertificateEntry certificateEntry = new CertificateEntry(
																		serialNumber, 
																		subjectDN,
																		CertificateEntry.Status.PENDING, 
																		new Date(0),
																		null);
				m_serialNumberToCertificateEntryMap.put(serialNumber, certificateEntry);
				// The flag is only logged, and no check for an existing entry with the same
				// subject takes place.
				if (ensureUniqueSubject) {
					s_log.debug("'ensureUniqueSubject' is unsupported");
				}
				// The reservation is written to disk immediately, so it survives a restart before
				// addCertificate runs.
				saveIndex();
			}
		}
		return serialNumber;
	}
	
	private BigInteger generateNonZeroBigInteger(int numberOfBits, SecureRandom secureRandom) {
		BigInteger bi;
		// Loop until we generate a non-zero block of bits
		do {
			// The BigInteger is uniform in 0 to 2^n - 1, so 64 bits gives at most 2^64 - 1. Zero
			// is redrawn unless numberOfBits is 0, where zero is the only possible value and the
			// loop has to stop.
			bi = new BigInteger(numberOfBits, secureRandom);
		} while (bi.signum() == 0 && numberOfBits > 0);
		return bi;
	}

	@Override
	public Set<CertificateEntry> getCertificateEntries() throws CAException {
		// A new set is returned, so adding to or removing from it does not change the index, but
		// the entries themselves are shared.
		return new HashSet<CertificateEntry>(m_serialNumberToCertificateEntryMap.values());
	}

	@Override
	public CertificateEntry getCertificateEntry(BigInteger serialNumber) throws CAException {
		return m_serialNumberToCertificateEntryMap.get(serialNumber);
	}

	@Override
	public void addCertificate(X509Certificate certificate) throws CAException {
		
		BigInteger serialNumber = certificate.getSerialNumber();
		X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
		String subjectDN = X500Util.toString(subjectName);
		
		s_log.debug("Adding certificate with serial number " + serialNumber.toString(16) + " for entity with X500 name '" + subjectName
				+ "' and with subject DN '" + subjectDN + "' to the certificate index");

		// The checks run in order: the serial must be reserved, the DN must match the reservation,
		// and the entry must still be PENDING.
		CertificateEntry certificateEntry = m_serialNumberToCertificateEntryMap.get(serialNumber);
		if (certificateEntry == null) {
			throw new CAException("Cannot add certificate for subject '" + subjectDN
						+ "', because its serial number does not exist in the certificate index");
		}
		if (!subjectDN.equals(certificateEntry.getSubjectDN())) {
			throw new CAException("Cannot add certificate for subject '" + subjectDN
						+ "', because its subject DN does not match the reserved entry in the certificate index: '"
						+ certificateEntry.getSubjectDN() + "'");
		}
		if (certificateEntry.getStatus() != CertificateEntry.Status.PENDING) {
			throw new CAException("Cannot add certificate for subject '" + subjectDN
						+ "', because it is not in PENDING state in the reserved entry in the certificate index: '"
						+ "the state is " + certificateEntry.getStatus() + "'");
		}
		
		// The expiration comes from the certificate's notAfter, which replaces the 0 written at
		// reservation.
		CertificateEntry newCertificateEntry = new CertificateEntry(
																serialNumber, 
																certificateEntry.getSubjectDN(),
																CertificateEntry.Status.VALID,
																certificate.getNotAfter(), 
																null);		
		m_serialNumberToCertificateEntryMap.put(serialNumber, newCertificateEntry);
		saveIndex();
	}

	@Override
	public void revokeCertificate(BigInteger serialNumber) throws CAException {
		CertificateEntry certificateEntry = m_serialNumberToCertificateEntryMap.get(serialNumber);

		if (certificateEntry == null) {
			throw new CAException("Error revoking certificate, the specified serial number is unknown: " + serialNumber.toString(16));
		}
		
		// Only REVOKED is rejected, so both PENDING and VALID entries can be revoked.
		if (certificateEntry.getStatus() == CertificateEntry.Status.REVOKED) {
			throw new CAException("Revoking already revoked certificate: " + serialNumber.toString(16));
		}

		// The expiration is kept and the revocation time is the current time, which is stored as
		// hex milliseconds.
		CertificateEntry newCertificateEntry = new CertificateEntry(
																	serialNumber, 
																	certificateEntry.getSubjectDN(),
																	CertificateEntry.Status.REVOKED,
																	certificateEntry.getExpirationDate(),
																	new Date());
		
		m_serialNumberToCertificateEntryMap.put(serialNumber, newCertificateEntry);
		saveIndex();
	}

	@Override
	public void revokeAllCertificatesForNode(Guid nodeID) throws CAException {
		throw new UnsupportedOperationException();
	}


	@Override
	public void revokeAllCertificates() throws CAException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void deleteAllCertificates() throws CAException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isTrusted(Guid nodeID) throws CAException {
		throw new UnsupportedOperationException();
	}

	static String formatDatabaseRow(CertificateEntry certificateEntry) {
		StringBuilder sb = new StringBuilder();
		// For example, serial 255, expiration 1000 ms and no revocation give
		// "ff\tDN\tSTATUS\t3e8\tnull". A subject DN that contains a tab would add fields and make
		// the row unreadable.
		sb.append(certificateEntry.getSerialNumber().toString(16));
		sb.append("\t");
		sb.append(certificateEntry.getSubjectDN());
		sb.append("\t");
		sb.append(certificateEntry.getStatus());
		sb.append("\t");
		sb.append(Long.toHexString(certificateEntry.getExpirationDate().getTime()));
		sb.append("\t");
		if (certificateEntry.getRevocationDate() == null) {
			sb.append("null");
		} else {
			sb.append(Long.toHexString(certificateEntry.getRevocationDate().getTime()));
		}
		return sb.toString();
	}

	static CertificateEntry parseDatabaseRow(String row) throws IOException {
		
		// String.split drops trailing empty fields, and exactly five fields are required.
		String[] parts = row.split("\t");
		if (parts.length != 5) {
			throw new IOException("Error parsing a row of certificate data in the certificate store index file: " + row);
		}
		
		BigInteger serialNumber = new BigInteger(parts[0], 16);
		String subjectDN = parts[1];
		// valueOf accepts only an exact constant name and otherwise throws
		// IllegalArgumentException, which is not caught here.
		CertificateEntry.Status status = CertificateEntry.Status.valueOf(parts[2]);
		Date expirationDate = new Date(Long.parseLong(parts[3], 16));
		// The literal text "null" stands for no revocation date, and any other value is read as
		// hex milliseconds.
		Date revocationDate = "null".equals(parts[4]) ? null : new Date(Long.parseLong(parts[4], 16));
		
		CertificateEntry certificateEntry = new CertificateEntry(
																serialNumber, 
																subjectDN, 
																status, 
																expirationDate, 
																revocationDate); 	
		return certificateEntry;
	}

}
