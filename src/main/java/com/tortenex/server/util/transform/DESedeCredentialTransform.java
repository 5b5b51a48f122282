/*
 * Triple-DES transform in CBC mode with PKCS5 padding, built on the symmetric JCE base class.
 * initialize must run first: it creates the cipher, sets the fixed initialization vector, derives
 * a 24-byte key from the "key" property and chooses whether output is Base64 text. The base
 * class's encrypt and decrypt then reuse that cipher, key and parameter.
 */
package com.tortenex.server.util.transform;

import com.tortenex.logging.LogManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Logger;

public final class DESedeCredentialTransform extends AbstractSymmetricJceCredentialTransform {
  private static final String NAME = "DESede";
  private static final String TRANSFORMATION = NAME + "/CBC/PKCS5Padding";
  private static final byte[] INIT_VECT = new byte[] { 12, 34, 56, 78, 90, 87, 65, 43 };

  private static final Logger s_log = LogManager.getLogger(DESedeCredentialTransform.class.getName());

  public DESedeCredentialTransform() {
    super(s_log);
  }

  @Override
  public void initialize(Properties parameters) throws CredentialTransformInitializationException {
    String k = parameters.getProperty("key");
    // Rejecting an empty key also keeps useKey's modulo from dividing by a zero length.
    if (k == null || k.length() < 1) {
      throw new CredentialTransformInitializationException("Illegal key: " + k);
    }
    byte[] key = null;
    try {
      createCipher(TRANSFORMATION);
      setParameter(new IvParameterSpec(INIT_VECT));

      // Generate a DESede key by expanding the key bytes
      key = k.getBytes("ISO-8859-1");
      useKey(key);
    } catch (UnsupportedEncodingException e) {
      throw new CredentialTransformInitializationException("Unable to generate 3DES secret key", e);
    } catch (NoSuchAlgorithmException e) {
      throw new CredentialTransformInitializationException("Unable to create cipher for " + TRANSFORMATION, e);
    } catch (NoSuchPaddingException e) {
      throw new CredentialTransformInitializationException("Unable to create cipher for " + TRANSFORMATION, e);
    } finally {
      // Zeroes the key bytes whether or not key setup succeeded.
      if (key != null) {
        // Reset each byte in key
        for (int i = 0; i < key.length; i++) {
          key[i] &= 0;
        }
      }
    }
    // Do we use base 64?
    String base64 = parameters.getProperty("base64", "true").toLowerCase();
    applyBase64Transform(!base64.equals("false"));
  }

  private void useKey(byte[] key) throws CredentialTransformInitializationException {
    // Repeats the key bytes cyclically to fill 24 bytes. For example, a 5-byte key k0..k4 fills
    // positions 0-19 with four copies and ends with k0..k3 at 20-23. A key longer than 24 bytes is
    // truncated.
    byte[] k = new byte[24];
    try {
      for (int i = 0; i < k.length; i++) {
        k[i] = key[i % key.length];
      }

      // Generate a secret key based on the DESede spec
      SecretKeyFactory factory = SecretKeyFactory.getInstance(NAME);
      SecretKey keySpec = factory.generateSecret(new DESedeKeySpec(k));
      setKey(keySpec);
    } catch (InvalidKeyException e) {
      throw new CredentialTransformInitializationException("Unable to generate 3DES secret key", e);
    } catch (InvalidKeySpecException e) {
      throw new CredentialTransformInitializationException("Unable to generate 3DES secret key", e);
    } catch (NoSuchAlgorithmException e) {
      throw new CredentialTransformInitializationException("Unable to generate 3DES secret key", e);
    } finally {
      // Reset each byte in key
      for (int i = 0; i < k.length; i++) {
        k[i] &= 0;
      }
    }
  }
}
