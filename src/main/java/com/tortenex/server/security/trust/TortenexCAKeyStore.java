package com.tortenex.server.security.trust;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;

/**
 * Holds the CA's private keys and certificates, looked up by subject name. TortenexCA reads
 * entries by the root and signing CA DNs, and both getters return null when nothing is stored for
 * a subject.
 */
public interface TortenexCAKeyStore {
	/**
	 * Get the RSA private key for a particular subject from the key store.
	 *
	 * @param x500Name The subject
	 *
	 * @return The RSA private key, or null if it isn't found
	 *
	 * @throws CAException If there is an error retrieving the private key
	 */
	PrivateKey getPrivateKey(X500Name x500Name) throws CAException;

	/**
	 * Get an X.509 certificate for a specified subject from the key store.
	 *
	 * @param x500Name The subject
	 *
	 * @return The X.509 certificate, or null if it isn't found
	 *
	 * @throws CAException If there is an error retrieving the certificate
	 */
	X509Certificate getCertificate(X500Name x500Name) throws CAException;

	/**
	 * Add an RSA key pair to the key store.
	 *
	 * @param key The RSA private key
	 * @param cert The X.509 certificate
	 *
	 * @throws CAException If there is an error adding the certificate and key to the key store
	 */
	void addKeyEntry(PrivateKey key, X509Certificate cert) throws CAException;
}
