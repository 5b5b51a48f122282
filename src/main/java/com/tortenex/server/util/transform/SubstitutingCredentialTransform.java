/*
 * Implements CredentialTransform by replacing any non-null password with one fixed substitute
 * string, in either direction and in String or char[] form. A null input stays null. initialize
 * must run before any non-null password is transformed, because it sets the substitute that the
 * other methods return.
 */
package com.tortenex.server.util.transform;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class will substitute all passwords with a substition key
 * ("REDACTED" by default, configurable) without trying to encrypt or decrypt 
 * them.
 * 
 */
public class SubstitutingCredentialTransform implements CredentialTransform
{
	/**
	 * Set by initialize and shared by all four transform methods.
	 */
	private String m_substitution;
	@Override
	public void initialize(Properties p) throws CredentialTransformInitializationException
	{
		// Falls back to "REDACTED" when the substituting.substitute key is absent.
		m_substitution = p.getProperty("substituting.substitute", "REDACTED");
	}

	@Override
	public String encrypt(String password)
	{
		if (password == null)
		{
			return null;
		}
		
		return m_substitution;
	}

	@Override
	public String decrypt(String encryptedPassword)
	{
		if (encryptedPassword == null)
		{
			return null;
		}
		
		return m_substitution;
	}

	@Override
	public char[] encrypt(char[] password)
	{
		if (password == null)
		{
			return null;
		}
		
		// toCharArray builds a new array on each call, so a caller may clear the returned array
		// without affecting later results.
		return m_substitution.toCharArray();
	}

	@Override
	public char[] decrypt(char[] encryptedPassword)
	{
		if (encryptedPassword == null)
		{
			return null;
		}
		
		return m_substitution.toCharArray();
	}

	/**
	 * Stream transforms always throw UnsupportedOperationException, as in the nulling transform.
	 */
	@Override
	public InputStream getEncryptedStream(InputStream plainTextStream)
	{
		throw new UnsupportedOperationException("This method is not supported");
	}

	@Override
	public InputStream getDecryptedStream(InputStream cipherTextStream)
	{
		throw new UnsupportedOperationException("This method is not supported");
	}
	

}
