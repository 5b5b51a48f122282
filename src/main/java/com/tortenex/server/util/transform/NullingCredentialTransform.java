/*
 * Implements CredentialTransform so that every password comes out as null, in either char[] or
 * String form and in either direction. Both stream methods refuse to work.
 */
package com.tortenex.server.util.transform;

import java.io.InputStream;
import java.util.Properties;

/**
 * This class will nullify any passwords without trying to encrypt or decrypt
 * them.
 *
 */
public class NullingCredentialTransform implements CredentialTransform
{
	/**
	 * Reads no properties, so nothing in this class depends on initialization having run.
	 */
	@Override
	public void initialize(Properties p) throws CredentialTransformInitializationException
	{
		// do nothing
	}

	@Override
	public char[] encrypt(char[] password)
	{
		return null;
	}

	@Override
	public String encrypt(String password)
	{
		return null;
	}

	@Override
	public char[] decrypt(char[] encryptedPassword)
	{
		return null;
	}

	@Override
	public String decrypt(String encryptedPassword)
	{
		return null;
	}

	/**
	 * Both stream methods always throw UnsupportedOperationException, so callers cannot use
	 * stream-based transforms with this class.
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
