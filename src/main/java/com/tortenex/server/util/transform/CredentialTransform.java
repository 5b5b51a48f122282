package com.tortenex.server.util.transform;

import java.io.InputStream;
import java.util.Properties;

/**
 * A transform with plain-text properties for optionally encrypt and decrypt credentials passed to
 * persistence
 */
public interface CredentialTransform {
  /**
   * Initializes the transform with the given configuration properties.
   */
  void initialize(Properties properties) throws CredentialTransformInitializationException;
  
  /**
   * Encrypts the given credential.
   */
  char[] encrypt(char[] credential);
  
  /**
   * Encrypts the given credential.
   */
  String encrypt(String credential);

  /**
   * Decrypts the given credential.
   */
  char[] decrypt(char[] encryptedCredential);

  /**
   * Decrypts the given credential.
   */
  String decrypt(String encryptedCredential);

  /**
   * Encrypts the given InputStream.
   */
  InputStream getEncryptedStream(InputStream inputStream);
  
  /**
   * Decrypts the given InputStream.
   */
  InputStream getDecryptedStream(InputStream inputStream);
}
