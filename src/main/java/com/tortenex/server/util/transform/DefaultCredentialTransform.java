/*
 * Delegates credential encryption to StoredCredential, keyed by a char[] password chosen once in
 * initialize. That password is the "password" property if present, otherwise a key derived from a
 * built-in constant. encrypt returns the StoredCredential's string form, decrypt parses that form
 * back before decrypting, and the stream methods do the same for InputStreams. Any
 * StoredCredentialException becomes a null return, logged at debug for encryption and at trace for
 * decryption.
 */
package com.tortenex.server.util.transform;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.StoredCredential;
import com.tortenex.server.util.sql.StoredCredentialException;

import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

public class DefaultCredentialTransform extends AbstractCredentialTransform {
  public static final String ENCRYPTION_CANARY = "tortenex";

  private final static Logger s_log = LogManager.getLogger(DefaultCredentialTransform.class.getName());

  private static final char[] ENCRYPTION_PASSWORD_BASE = "Ljava/lang/String;Z".toCharArray();

  /**
   * Null until initialize runs. Every encrypt and decrypt call passes it to StoredCredential.
   */
  private char[] m_key;

  @Override
  public void initialize(Properties properties) throws CredentialTransformInitializationException {
    // DefaultCredentialTransform uses the value of the "password" property
    // as the password for the encryption of the credentials.
    String k = properties.getProperty("password");
    if (StringUtil.isEmpty(k)) {
      m_key = getEncryptionKey();
    } else {
      m_key = k.toCharArray();
    }
  }

  @Override
  public char[] encrypt(char[] credential) {
    try {
      return new StoredCredential(credential, m_key).toString().toCharArray();
    } catch (StoredCredentialException e) {
      s_log.debug("Encryption failed", e);
      return null;
    }
  }

  @Override
  public char[] decrypt(char[] encryptedCredential) {
    try {
      StoredCredential storedCredential = new StoredCredential(new String(encryptedCredential));
      char[] decrypted = storedCredential.decrypt(m_key);
      return decrypted;
    } catch (StoredCredentialException e) {
      s_log.trace("Decryption failed", e);
    }
    return null;
  }

  @Override
  public InputStream getEncryptedStream(InputStream plainTextStream) {
    try {
      return new StoredCredential(plainTextStream, m_key).getEncryptedStream();
    } catch (StoredCredentialException e) {
      s_log.debug("Encryption failed", e);
      return null;
    }
  }

  @Override
  public InputStream getDecryptedStream(InputStream cipherTextStream) {
    try {
      StoredCredential storedCredential = new StoredCredential(cipherTextStream);
      return storedCredential.getDecryptedStream(m_key);
    } catch (StoredCredentialException e) {
      s_log.trace("Decryption failed", e);
    }
    return null;
  }

  private static char[] getEncryptionKey() {
    // Each output char is the matching constant char lowered by one code point, so the key has the
    // same length as the constant.
    char[] encryptionPassword = new char[ENCRYPTION_PASSWORD_BASE.length];
    for (int i = 0; i < encryptionPassword.length; i++) {
      encryptionPassword[i] = (char)(ENCRYPTION_PASSWORD_BASE[i] - 1);
    }
    return encryptionPassword;
  }
}
