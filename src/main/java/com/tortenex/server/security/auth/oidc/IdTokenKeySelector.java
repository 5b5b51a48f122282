/*
 * Picks the keys Nimbus uses to verify a signed ID token or decrypt an encrypted one, for one OIDC
 * provider. The constructor fixes the allowed JWS algorithms, JWE algorithms and JWE encryption
 * methods once. For each it takes the provider's configured value when one is set, and otherwise
 * every value its discovery document lists. Each select call first rejects a header naming a value
 * outside those sets, then picks a key source by algorithm family and hands the key filtering to
 * the matching Nimbus selector. An empty result, with a warning logged, leaves the caller no key
 * for that header.
 */
package com.tortenex.server.security.auth.oidc;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.KeySourceException;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.JWEDecryptionKeySelector;
import com.nimbusds.jose.proc.JWEKeySelector;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;

import java.nio.charset.Charset;
import java.security.Key;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.Logger;

/**
 * Custom {@link JWSKeySelector} and {@link JWEKeySelector}.
 *
 * <p>Logs a warning when the ID token header names an unexpected or unsupported algorithm.
 */
class IdTokenKeySelector
    implements JWSKeySelector<SecurityContext>, JWEKeySelector<SecurityContext> {
  private static final Logger s_log = LogManager.getLogger(IdTokenKeySelector.class);

  private final OidcProvider m_provider;
  /**
   * These three sets are filled only in the constructor; an empty set makes every header fail the
   * matching check in the select methods.
   */
  private final HashSet<JWSAlgorithm> m_expectedSigningAlgorithms;
  private final HashSet<JWEAlgorithm> m_expectedEncryptionAlgorithms;
  private final HashSet<EncryptionMethod> m_expectedEncryptionMethods;

  IdTokenKeySelector(OidcProvider provider) {
    m_provider = provider;

    m_expectedSigningAlgorithms = new HashSet<>();
    // A configured algorithm wins outright: only that one is allowed, even when the discovery
    // document lists more.
    if (!StringUtil.isEmpty(m_provider.getIdTokenSigningAlg())) {
      m_expectedSigningAlgorithms.add(JWSAlgorithm.parse(m_provider.getIdTokenSigningAlg()));
    } else {
      for (String alg : m_provider.getDiscoveryDoc().getIdTokenSigningAlgValuesSupported()) {
        m_expectedSigningAlgorithms.add(JWSAlgorithm.parse(alg));
      }
    }

    m_expectedEncryptionAlgorithms = new HashSet<>();
    if (!StringUtil.isEmpty(m_provider.getIdTokenEncryptionAlg())) {
      m_expectedEncryptionAlgorithms.add(JWEAlgorithm.parse(m_provider.getIdTokenEncryptionAlg()));
    } else {
      for (String alg : m_provider.getDiscoveryDoc().getIdTokenEncryptionAlgValuesSupported()) {
        m_expectedEncryptionAlgorithms.add(JWEAlgorithm.parse(alg));
      }
    }

    m_expectedEncryptionMethods = new HashSet<>();
    if (!StringUtil.isEmpty(m_provider.getIdTokenEncryptionMethod())) {
      m_expectedEncryptionMethods.add(EncryptionMethod.parse(m_provider.getIdTokenEncryptionMethod()));
    } else {
      for (String enc : m_provider.getDiscoveryDoc().getIdTokenEncryptionEncValuesSupported()) {
        m_expectedEncryptionMethods.add(EncryptionMethod.parse(enc));
      }
    }
  }

  @Override
  public List<? extends Key> selectJWSKeys(
      JWSHeader header,
      SecurityContext context)
    throws KeySourceException {

    // This runs before the family test, so an algorithm outside the expected set is rejected even
    // if a key for it exists.
    JWSAlgorithm alg = header.getAlgorithm();
    if (!m_expectedSigningAlgorithms.contains(alg)) {
      s_log.warn("Found unexpected JWS algorithm (alg) in ID token: {}", alg);
      return Collections.emptyList();
    }

    final JWKSource<?> src;

    // RSA and EC signatures are checked against public keys from the provider's remote key set.
    if (JWSAlgorithm.Family.RSA.contains(alg) || JWSAlgorithm.Family.EC.contains(alg)) {
      src = m_provider.getRemoteKeySet();
    } else if(JWSAlgorithm.Family.HMAC_SHA.contains(alg)) {
      src = new ImmutableSecret(m_provider.getClientSecret().getBytes(Charset.forName("UTF-8")));
    } else {
      // Any other family reaches here only when it was listed as expected; it is logged and gets
      // no key.
      s_log.warn("Found unsupported JWS algorithm (alg) in ID token: {}", alg);
      return Collections.emptyList();
    }

    // The Nimbus selector narrows the source's keys to those matching this header, such as by
    // algorithm and key ID.
    return new JWSVerificationKeySelector(alg, src).selectJWSKeys(header, context);
  }

  @Override
  public List<? extends Key> selectJWEKeys(JWEHeader header, SecurityContext context) throws KeySourceException {
    JWEAlgorithm alg = header.getAlgorithm();
    EncryptionMethod enc = header.getEncryptionMethod();

    if (!m_expectedEncryptionAlgorithms.contains(alg)) {
      s_log.warn("Found unexpected JWE encryption algorithm (alg) in ID token: {}", alg);
      return Collections.emptyList();
    }

    // Both the key management algorithm and the content encryption method must be expected; either
    // mismatch on its own rejects the header.
    if (!m_expectedEncryptionMethods.contains(enc)) {
      s_log.warn("Found unexpected JWE encryption algorithm (enc) in ID token: {}", enc);
      return Collections.emptyList();
    }

    JWKSource<SecurityContext> keySource = m_provider.getRemoteKeySet();
    // The provider's key set holds only its public keys and no private key of the client is
    // configured, so asymmetric algorithms find no key. For symmetric algorithms the key is the
    // client secret's: the left bits of a SHA-2 hash of its UTF-8 octets (OpenID Connect Core 10.2).
    if (JWEAlgorithm.Family.SYMMETRIC.contains(alg)) {
      // Key size: for dir it is the content key length of enc (A128CBC-HS256 gives 256, A256GCM
      // gives 256); for key wrap names it is the three digits after the first letter (A192KW gives
      // 192, A128GCMKW gives 128).
      int bits = JWEAlgorithm.DIR.equals(alg) ? enc.cekBitLength() : Integer.parseInt(alg.getName().substring(1, 4));
      // Uses the smallest SHA-2 hash wide enough: 192 bits takes SHA-256 and keeps its first 24
      // bytes, 256 keeps all 32, and 512 (A256CBC-HS512 with dir) keeps all 64 of SHA-512.
      byte[] hash = DigestUtils.getDigest(bits <= 256 ? "SHA-256" : bits <= 384 ? "SHA-384" : "SHA-512")
          .digest(m_provider.getClientSecret().getBytes(Charset.forName("UTF-8")));
      keySource = new ImmutableSecret<>(Arrays.copyOf(hash, bits / 8));
    }
    // Non-symmetric algorithms reach this call with the remote key set unchanged.
    return new JWEDecryptionKeySelector(alg, enc, keySource).selectJWEKeys(header, context);
  }
}
