package com.tortenex.server.util.transform;

import java.util.Arrays;
import java.util.Properties;

/**
 * This {@link CredentialTransform} performs no transformation. Data is returned as it was passed.
 */
public final class IdentityTransform extends AbstractCredentialTransform implements CredentialTransform {
  /**
   * No parameters supported
   */
  @Override
  public void initialize(Properties parameters) throws CredentialTransformInitializationException {
  }

  @Override
  public char[] encrypt(char[] credential) {
    if (credential != null) {
      return Arrays.copyOf(credential, credential.length);
    }
    return null;
  }

  @Override
  public char[] decrypt(char[] encryptedCredential) {
    if (encryptedCredential != null) {
      return Arrays.copyOf(encryptedCredential, encryptedCredential.length);
    }
    return null;
  }
}
