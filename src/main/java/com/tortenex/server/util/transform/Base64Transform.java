/*
 * Base64-encodes credentials through a configured charset. initialize picks the charset from the
 * "charset" property, falling back to the platform default, and encode and decode throw
 * IllegalStateException until that has run. Encoding turns chars into bytes with the configured
 * charset, Base64-encodes them and reads the result back as chars with the default charset.
 * Decoding reverses each step, so the two charsets swap roles between the directions.
 */
package com.tortenex.server.util.transform;

import com.tortenex.server.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Properties;

public class Base64Transform extends AbstractCredentialTransform implements CredentialTransform {
  private Charset m_charset;

  @Override
  public void initialize(Properties properties) throws CredentialTransformInitializationException {
    String param = properties.getProperty("charset");
    // On this path a failed validateCharset propagates as it is. Below, any exception, including
    // an unknown charset name or a failed validation, is wrapped in a new
    // CredentialTransformInitializationException.
    if (param == null || param.trim().length() <= 0) {
      m_charset = Charset.defaultCharset();
      validateCharset();
      return;
    }
    try {
      m_charset = Charset.forName(param);
      validateCharset();
    } catch (Exception e) {
      throw new CredentialTransformInitializationException(e);
    }
  }

  private void validateCharset() throws CredentialTransformInitializationException {
    if (!m_charset.canEncode()) {
      throw new CredentialTransformInitializationException("Charset '" + m_charset.name() + "' does not support encoding");
    }
  }

  @Override
  public char[] encrypt(char[] credential) {
    if (credential != null) {
      return encode(credential);
    }
    return null;
  }

  @Override
  public char[] decrypt(char[] encryptedCredential) {
    if (encryptedCredential != null) {
      return decode(encryptedCredential);
    }
    return null;
  }

  private char[] encode(char[] data) {
    if (m_charset == null) {
      throw new IllegalStateException("Not initialized");
    }
    return asCharArray(Base64.encode(asByteArray(data, false)), true);
  }

  private char[] decode(char[] data) {
    if (m_charset == null) {
      throw new IllegalStateException("Not initialized");
    }
    return asCharArray(Base64.decode(asByteArray(data, true)), false);
  }

  private byte[] asByteArray(char[] chars, boolean useDefaultCharset) {
    CharBuffer charBuf = CharBuffer.wrap(chars);
    ByteBuffer byteBuf = null;
    if (useDefaultCharset) {
      byteBuf = Charset.defaultCharset().encode(charBuf);
    } else {
      byteBuf = m_charset.encode(charBuf);
    }
    // The buffer's backing array can be longer than the encoded data, so only the bytes up to
    // limit are kept.
    byte[] bytes = byteBuf.array();
    return Arrays.copyOf(bytes, byteBuf.limit());
  }

  private char[] asCharArray(byte[] bytes, boolean useDefaultCharset) {
    ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
    CharBuffer charBuf = null;
    if (useDefaultCharset) {
      charBuf = Charset.defaultCharset().decode(byteBuf);
    } else {
      charBuf = m_charset.decode(byteBuf);
    }

    char[] chars = charBuf.array();
    // As with the byte buffer, the backing char array is trimmed to limit so that trailing
    // capacity is not returned as data.
    return Arrays.copyOf(chars, charBuf.limit());
  }
}
