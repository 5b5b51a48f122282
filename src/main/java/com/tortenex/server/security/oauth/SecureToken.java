/*
 * Holds a credential as identifier:secret, where the secret is either the plain value shared with
 * the client or the hash kept in the database. The constructor flag decides which accessors may be
 * used. generate makes random plain tokens, getClientValue and getStoredValue give the two string
 * forms, parse splits either form, and matches checks a plain secret against a stored hash.
 */
package com.tortenex.server.security.oauth;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.PasswordUtil;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.logging.log4j.Logger;

final class SecureToken
{
   private static Logger s_log = LogManager.getLogger(SecureToken.class);

   private final String m_identifier;
   private final String m_secret;
   private final boolean m_plainTextSecret;

   private SecureToken(String identifier, String secret, boolean plainTextSecret)
   {
      m_identifier = identifier;
      m_secret = secret;
      m_plainTextSecret = plainTextSecret;
   }

   /**
    * For a plain token, identifier "k3" and secret "9p" give "k3:9p".
    */
   String getClientValue()
   {
      if(!m_plainTextSecret)
      {
         throw new IllegalStateException("A client value can only be created from a plain text secret");
      }
      return m_identifier + ":" + m_secret;
   }

   /**
    * The hash comes from PasswordUtil and is computed anew on each call.
    */
   String getStoredValue() throws NoSuchAlgorithmException
   {
      if(!m_plainTextSecret)
      {
         throw new IllegalStateException("A stored value can only be created from a plain text secret");
      }
      String secretHash = PasswordUtil.createStoredHash(m_secret);
      return m_identifier + ":" + secretHash;
   }

   String getIdentifier()
   {
      return m_identifier;
   }

   /**
    * Splits at the first colon: "a:b:c" gives identifier "a" and secret "b:c". No colon, or a
    * colon at position 0, returns null.
    */
   static SecureToken parse(String tokenString, boolean plainTextSecret)
   {
      int index = tokenString.indexOf(':');
      if(index <= 0)
      {
         s_log.warn("Invalid secure token - no identifier found");
         return null;
      }
      String identifier = tokenString.substring(0, index);
      String secret = tokenString.substring(index + 1);
      return new SecureToken(identifier, secret, plainTextSecret);
   }

   /**
    * The stored token must have been parsed as a hash and the client token as plain text,
    * otherwise the private accessors throw IllegalStateException. A missing hash algorithm yields
    * false.
    */
   static boolean matches(SecureToken storedToken, SecureToken clientToken)
   {
      // The client identifier does not match
      if(!storedToken.getIdentifier().equals(clientToken.getIdentifier()))
      {
         s_log.debug("The token identifiers does not match");
         return false;
      }

      try
      {
         return PasswordUtil.validatePassword(clientToken.getSecret(), storedToken.getSecretHash());
      }
      catch (NoSuchAlgorithmException e)
      {
         s_log.error("Unable to verify secret", e);
         return false;
      }
   }

   static SecureToken generate()
   {
      String identifier = generateRandomValue();
      String secret = generateRandomValue();
      return new SecureToken(identifier, secret, true);
   }

   private String getSecret()
   {
      // Then we were instantiated with a secret hash, not a plain text secret
      if(!m_plainTextSecret)
      {
         throw new IllegalStateException("TODO");
      }
      return m_secret;
   }

   private String getSecretHash()
   {
      if(m_plainTextSecret)
      {
         throw new IllegalStateException("TODO");
      }
      return m_secret;
   }
   
   /**
    * 130 random bits written in base 32 give at most 26 digits from 0-9 and a-v, or fewer when the
    * high bits are zero. A colon never appears, so parse splits generated values correctly.
    */
   static String generateRandomValue()
   {
      return new BigInteger(130, new SecureRandom()).toString(32);        
   }
}
