/*
 * Adapts the String encrypt and decrypt calls onto the char[] overloads that subclasses implement.
 * Both stream methods throw UnsupportedOperationException unless a subclass overrides them.
 */
package com.tortenex.server.util.transform;

import java.io.InputStream;

public abstract class AbstractCredentialTransform implements CredentialTransform {
  protected AbstractCredentialTransform() {
  }

  @Override
  public String encrypt(String credential) {
    // A null credential yields null. So does a null result from the char[] overload, which marks
    // failure, instead of producing a string.
    if (credential != null) {
      char[] encryptedData = encrypt(credential.toCharArray());
      if (encryptedData == null) {
        return null;
      }
      return new String(encryptedData);
    }
    return null;
  }

  @Override
  public String decrypt(String encryptedCredential) {
    if (encryptedCredential != null) {
      char[] decryptedData = decrypt(encryptedCredential.toCharArray());
      if (decryptedData == null) {
        return null;
      }
      return String.valueOf(decryptedData);
    }
    return null;
  }
  
  @Override
  public InputStream getEncryptedStream(InputStream plainTextStream) {
    throw new UnsupportedOperationException("This method is not supported");
  }
  
  @Override
  public InputStream getDecryptedStream(InputStream cipherTextStream) {
    throw new UnsupportedOperationException("This method is not supported");
  }
}
