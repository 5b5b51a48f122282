/*
 * Produces RSA key pairs from one BouncyCastle generator that is set up once in the constructor
 * with a fixed key size and a single SecureRandom. Each createRSAKeyPair call returns a new pair
 * of that size. The size comes from the caller, from security.ca.rsa-key-strength, or from the
 * 2048-bit default.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Simplifies the creation of RSA key pairs. */
public class RSAKeyPairFactory 
{
	private static final Logger s_log = LogManager.getLogger(RSAKeyPairFactory.class.getName());
	
	public static final int DEFAULT_RSA_KEY_STRENGTH = 2048;
	
	private final KeyPairGenerator m_rsaKeyGen;
	private final SecureRandom m_secureRandom;
	
	public RSAKeyPairFactory() throws CAException 
	{
		this(DEFAULT_RSA_KEY_STRENGTH);
	}	

	public RSAKeyPairFactory(ConfigurationProperties configProps) throws CAException 
	{
		this(configProps.getInteger("security.ca.rsa-key-strength", DEFAULT_RSA_KEY_STRENGTH).intValue());
	}
	
	public RSAKeyPairFactory(int keyStrength) throws CAException 
	{
		s_log.debug("Creating a " + getClass().getSimpleName() + " instance");
        
        // Register the BouncyCastle provider if need be        
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
        {
        	// The provider is added only when absent, so creating several factories registers it
        	// once. The generator below asks for it by the name BC.
        	s_log.debug("Creating and registering the BouncyCastleProvider instance");
    		Security.addProvider(new BouncyCastleProvider());
        }

        try 
        {
        	s_log.debug("Creating a new RSA KeyPairGenerator");
			m_rsaKeyGen = KeyPairGenerator.getInstance("RSA", "BC");
			m_secureRandom = new SecureRandom();
			m_rsaKeyGen.initialize(keyStrength, m_secureRandom);
		}
        catch (NoSuchAlgorithmException | NoSuchProviderException e) 
		{
			// A missing RSA algorithm or missing BC provider is reported as a CAException.
			throw new CAException("Error creating the key pair generator", e);
		}        
	}
	
	public KeyPair createRSAKeyPair() 
	{
    	s_log.debug("Generating new RSA key pair");
		// Every call produces a new, independent key pair using the shared SecureRandom.
		return m_rsaKeyGen.generateKeyPair();
	}
}
