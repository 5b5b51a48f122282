package com.tortenex.server.util.transform;

import com.tortenex.server.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.logging.log4j.Logger;

public abstract class AbstractSymmetricJceCredentialTransform extends AbstractCredentialTransform {
  private final Logger m_log;
  private Cipher m_cipher;
  private AlgorithmParameterSpec m_cipherParams;
  private Key m_key;
  private boolean m_applyBase64 = false;

  protected AbstractSymmetricJceCredentialTransform(Logger logger) {
    m_log = logger;
  }

  @Override
  public synchronized char[] encrypt(char[] credential) {
    if (credential != null) {
      Exception caughtException = null;

      try {
        if (m_cipherParams == null) {
          m_cipher.init(Cipher.ENCRYPT_MODE, m_key);
        } else {
          m_cipher.init(Cipher.ENCRYPT_MODE, m_key, m_cipherParams);
        }

        // Convert from char[] to byte[]
        byte[] plainBytes = charArray2ByteArray(credential);

        // Encrypt the data
        byte[] encryptedBytes = m_cipher.doFinal(plainBytes);

        // Check if we should Base64 encode the data
        if (m_applyBase64) {
          // Encode the bytes
          byte[] base64 = Base64.encode(encryptedBytes);

          // Copy it to a char[] and return encrypted data
          char[] result = new char[base64.length];
          for (int i = 0; i < base64.length; i++) {
            result[i] = (char)base64[i];
          }

          return result;
        } else {
          return byteArray2CharArray(encryptedBytes);
        }
      } catch (InvalidKeyException e) {
        caughtException = e;
      } catch (IllegalBlockSizeException e) {
        caughtException = e;
      } catch (BadPaddingException e) {
        caughtException = e;
      } catch (InvalidAlgorithmParameterException e) {
        caughtException = e;
      }

      if (m_log != null) {
        m_log.debug("Encryption failed:", caughtException);
        m_log.warn("Unable to encrypt data");
      }
    }
    return null;
  }

  @Override
  public synchronized char[] decrypt(char[] encryptedCredential) {
    if (encryptedCredential != null) {
      Exception caughtException = null;

      try {
        if (m_cipherParams == null) {
          m_cipher.init(Cipher.DECRYPT_MODE, m_key);
        } else {
          m_cipher.init(Cipher.DECRYPT_MODE, m_key, m_cipherParams);
        }

        byte[] encryptedBytes;

        // Check if we should Base64 decode the data
        if (m_applyBase64) {
          // Convert from char[] to byte[]
          byte[] base64 = new byte[encryptedCredential.length];
          for (int i = 0; i < encryptedCredential.length; i++) {
            base64[i] = (byte)((0xff) & encryptedCredential[i]);
          }

          // Decode the bytes using Base64
          encryptedBytes = Base64.decode(base64);
        } else {
          encryptedBytes = charArray2ByteArray(encryptedCredential);
        }

        // Decrypt the data
        byte[] decryptedBytes = m_cipher.doFinal(encryptedBytes);

        // Copy it to a char[] and return decrypted data
        return byteArray2CharArray(decryptedBytes);
      } catch (InvalidKeyException e) {
        caughtException = e;
      } catch (IllegalBlockSizeException e) {
        caughtException = e;
      } catch (BadPaddingException e) {
        caughtException = e;
      } catch (InvalidAlgorithmParameterException e) {
        caughtException = e;
      }

      if (m_log != null) {
        m_log.debug("Decryption failed:", caughtException);
        m_log.warn("Unable to decrypt data");
      }
    }
    return null;
  }

  /**
   * Enables Base64 transform on the data.
   */
  public void applyBase64Transform(boolean flag) {
    m_applyBase64 = flag;
  }

  /**
   * Set the symmetric key to use in encryption and decryption
   */
  protected final void setKey(final Key key) {
    m_key = key;
  }

  /**
   * Set the JCE algorithm parameter spec to use
   *
   * @param params
   *          null if none
   */
  protected final void setParameter(final AlgorithmParameterSpec params) {
    m_cipherParams = params;
  }

  /**
   * Create an instance of the cipher used for the encryption and decryption routines.
   */
  protected final void createCipher(String transformation) throws NoSuchAlgorithmException, NoSuchPaddingException {
    m_cipher = Cipher.getInstance(transformation);
  }

  private byte[] charArray2ByteArray(char[] chars) {
    byte[] bytes = new byte[chars.length * 2];
    for (int i = 0, j = 0; i < chars.length; i++, j += 2) {
      bytes[j] = (byte)(0xFF & chars[i]);
      bytes[j + 1] = (byte)(0xFF & (chars[i] >> 8));
    }
    return bytes;
  }

  private char[] byteArray2CharArray(byte[] bytes) {
    char[] chars = new char[bytes.length / 2];
    for (int i = 0, j = 0; i < chars.length; i++, j += 2) {
      chars[i] = (char)((0xFF & bytes[j]) | (0xFF00 & (bytes[j + 1] << 8)));
    }
    return chars;
  }
}
