/*
 * Encrypts a credential with AES in CBC mode under a key derived by PBKDF2 from a password, a
 * random 8-byte salt and a random iteration count, and later decrypts it from the stored salt,
 * count and IV. Two encodings exist. The text form is prefix$ciphertext$salt$count$IV in Base64,
 * produced by toString and read by the String constructor. The binary stream form is a 33-byte
 * header (prefix, salt, little-endian count, IV, CRC32 of those 29 bytes) followed by the
 * ciphertext. The encrypting constructors generate salt, count and IV; the decoding constructors
 * load them. decrypt works on a byte-array ciphertext, while getDecryptedStream needs the
 * InputStream decoding constructor.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.Logger;

/**
 * Class that encapsulates/stores a database credential.
 */
public class StoredCredential
{
	private static final Logger s_log = LogManager.getLogger(StoredCredential.class.getName());

	/**
	 * - prefix - 1 char indicating the encryption algorithm used
	 * - encryptedDatabaseCredential - this is the base64-encoded,
	 *                                 encrypted credential to be stored
	 * - salt - 8 bytes that are used to create the encryption key
	 * - iterationCount - the number of time the key creation function
	 *                    is called
	 * - initializationVector - the 16-byte value added to the first
	 *                          block to be encrypted to increase
	 *                          the entropy
	 */
	private static final Pattern STORED_CREDENTIAL_PATTERN =
			Pattern.compile("^(.)\\$([A-Za-z0-9\\+\\/\\=]+)\\$([A-Za-z0-9\\+\\/\\=]+)\\$([0-9]+)\\$([A-Za-z0-9\\+\\/\\=]+)$");

	/**
	 * The key length is 128 bits, giving a 16-byte AES key; the IV length of 16 bytes equals the
	 * AES block size.
	 */
	private static final String AES_ALGORITHM = "AES";
	private static final String AES_TRANSFORM = "AES/CBC/PKCS5Padding";
	private static final String AES_SECRET_KEY_FACTORY = "PBKDF2WithHmacSHA1";
	private static final int AES_KEY_LENGTH = 128;

	private static final char AES_ALGORITHM_PREFIX = 'A';
	private static final int SALT_LENGTH = 8;
	private static final int AES_IV_LENGTH_BYTES = 16;

	/**
	 * Set to 'A' when encrypting; parseHeader accepts only that value, while parseStoredCredential
	 * takes whatever single character precedes the first '$'.
	 */
	private char m_prefix;

	private byte[] m_salt;
	private int m_iterationCount;
	private byte[] m_initializationVector;

	private byte[] m_encryptedDatabaseCredential;
	/**
	 * Set by the stream decoder; it holds the caller's stream positioned just after the 33-byte
	 * header, so only ciphertext remains to be read.
	 */
	private InputStream m_encryptedDatabaseCredentialStream;

	/**
	 * Set only by the stream-encrypting constructor; getEncryptedStream hands it out.
	 */
	private InputStream m_encryptingStream;

	/**
	 * Constructor for when we know the stored credential.
	 * @param databaseCredential The credential to store
	 * @param encryptionPassword The password that is used to encrypt the database
	 * credential.
	 * @throws StoredCredentialException If unable to load the crypto provider
	 */
	public StoredCredential(char[] databaseCredential, char[] encryptionPassword)
			throws StoredCredentialException
	{
		// Must run before encryption: it fills the prefix, salt, iteration count and IV that
		// toString and decryption later rely on.
		Cipher encryptionCipher = createEncryptionCipher(encryptionPassword);
		encryptDatabaseCredential(databaseCredential, encryptionCipher);
	}

	/**
	 * Constructor for when we know the stored credential.
	 * @param databaseCredential The credential to store
	 * @param encryptionPassword The password that is used to encrypt the database
	 * credential.
	 * @throws StoredCredentialException If unable to load the crypto provider
	 */
	public StoredCredential(InputStream databaseCredential,
	                        char[] encryptionPassword)
			throws StoredCredentialException
	{
		Cipher encryptionCipher = createEncryptionCipher(encryptionPassword);
		// createHeader reads the prefix, salt, count and IV that createEncryptionCipher just set,
		// so this order cannot be swapped.
		InputStream header = new ByteArrayInputStream(createHeader());
		// Nothing is read or encrypted yet; the header bytes come first, then the source is
		// encrypted on demand as the caller reads.
		m_encryptingStream = new SequenceInputStream(header,
		                                             new CipherInputStream(databaseCredential,
		                                                                   encryptionCipher));
	}

	/**
	 * Decoder constructor for when we have read a stored credential.
	 * @param storedCredential The stored credential as read from storage
	 */
	public StoredCredential(String storedCredential) throws StoredCredentialException
	{
		parseStoredCredential(storedCredential);
	}

	/**
	 * Decoder constructor for when we have read a stored credential.
	 * @param storedCredentialStream The stored credential as read from storage
	 */
	public StoredCredential(final InputStream storedCredentialStream)
			throws StoredCredentialException
	{
		// Consumes exactly 33 header bytes, so the stream stored next yields only ciphertext to
		// getDecryptedStream.
		parseHeader(storedCredentialStream);
		m_encryptedDatabaseCredentialStream = storedCredentialStream;
	}

	/**
	 * Creates an encryption cipher for AES using the specified password.
	 * @return The cipher to use for the password encryption.
	 * @throws StoredCredentialException If unable to load the crypto provider
	 */
	private Cipher createEncryptionCipher(char[] encryptionPassword)
			throws StoredCredentialException
	{
		SecretKey secretKey = generateEncryptionKey(encryptionPassword);
		m_prefix = AES_ALGORITHM_PREFIX;

		Cipher cipher = null;
		try
		{
			cipher = Cipher.getInstance(AES_TRANSFORM);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new StoredCredentialException("The specified encryption algorithm is not available",
			                                    nsae);
		}
		catch(NoSuchPaddingException nspe)
		{
			throw new StoredCredentialException("The specified padding scheme is not available",
			                                    nspe);
		}

		try
		{
			// No IV is supplied, so the provider generates a random one; it is read back from the
			// cipher parameters below and must be kept for decryption.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		}
		catch(InvalidKeyException ike)
		{
			s_log.error("Internal error: invalid secret key", ike);
		}

		AlgorithmParameters params = cipher.getParameters();
		try
		{
			m_initializationVector = params.getParameterSpec(IvParameterSpec.class).
					getIV();
		}
		catch(InvalidParameterSpecException ispe)
		{
			s_log.error("Internal error: invalid parameter spec", ispe);
		}

		return cipher;
	}

	private SecretKey generateEncryptionKey(char[] encryptionPassword)
			throws StoredCredentialException
	{
		// Random salt and iteration count for the key derivation.
		SecureRandom secureRandom;
		try
		{
			secureRandom = SecureRandom.getInstance("SHA1PRNG");
		}
		catch(NoSuchAlgorithmException ex)
		{
			throw new StoredCredentialException("Secure random number generator is not supported",
			                                    ex);
		}
		// Random count from 1300000 to 1301023 inclusive.
		m_iterationCount = 1300000 + secureRandom.nextInt(1024);
		// Fresh random salt per credential, so the same password and credential encrypt
		// differently each time.
		m_salt = new byte[SALT_LENGTH];
		secureRandom.nextBytes(m_salt);

		return createEncryptionKey(encryptionPassword, m_salt, m_iterationCount);
	}

	private void encryptDatabaseCredential(char[] databaseCredential, Cipher cipher)
			throws StoredCredentialException
	{
		try
		{
			// charsToBytes gives two bytes per char; with PKCS5 padding, a 3-char credential
			// becomes 6 bytes and then one 16-byte ciphertext block.
			m_encryptedDatabaseCredential = cipher.doFinal(charsToBytes(databaseCredential));
		}
		catch(IllegalBlockSizeException ibse)
		{
			// This will never happen as we use padding
			s_log.error("Internal error: illegal block size", ibse);
		}
		catch(BadPaddingException bpe)
		{
			s_log.error("Internal error: bad padding", bpe);
		}
	}

	/**
	 * Decrypts the database credential using the specified password.
	 * @param encryptionPassword The password to use
	 * @return The decrypted database credential
	 * @throws StoredCredentialException If there are problems decrypting the
	 * credential
	 */
	public char[] decrypt(char[] encryptionPassword) throws StoredCredentialException
	{
		Cipher cipher = createDecryptionCipher(encryptionPassword);
		// Rebuilds the key from the stored salt and count, so the same password reproduces the
		// encryption key.
		return decryptDatabaseCredential(cipher);
	}

	public InputStream getDecryptedStream(char[] encryptionPassword)
			throws StoredCredentialException
	{
		if(m_encryptedDatabaseCredentialStream == null)
			throw new StoredCredentialException("Illegal state: no encrypted credential stream found");

		Cipher cipher = createDecryptionCipher(encryptionPassword);

		// Decryption happens lazily as the returned stream is read, not here.
		return new CipherInputStream(m_encryptedDatabaseCredentialStream, cipher);
	}

	private char[] decryptDatabaseCredential(Cipher cipher) throws StoredCredentialException
	{
		try
		{
			// A wrong password usually fails the padding check and surfaces as
			// BadPaddingException, which is wrapped in StoredCredentialException.
			return bytesToChars(cipher.doFinal(m_encryptedDatabaseCredential));
		}
		catch(IllegalBlockSizeException | BadPaddingException ibse)
		{
			throw new StoredCredentialException("Unable to decrypt credential",
			                                    ibse);
		}
	}

	private Cipher createDecryptionCipher(char[] encryptionPassword)
			throws StoredCredentialException
	{
		Cipher cipher;
		// The same password, salt and count deterministically give the key used at encryption
		// time.
		SecretKey secretKey = createEncryptionKey(encryptionPassword,
		                                          m_salt,
		                                          m_iterationCount);

		try
		{
			cipher = Cipher.getInstance(AES_TRANSFORM);
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new StoredCredentialException("Internal error: the specified encryption algorithm is not available",
			                                    nsae);
		}
		catch(NoSuchPaddingException nspe)
		{
			throw new StoredCredentialException("Internal error: the specified padding scheme is not available",
			                                    nspe);
		}

		try
		{
			// CBC needs the exact IV from encryption; a different IV corrupts the first decrypted
			// block.
			cipher.init(Cipher.DECRYPT_MODE,
			            secretKey,
			            new IvParameterSpec(m_initializationVector));
		}
		catch(InvalidAlgorithmParameterException iape)
		{
			throw new StoredCredentialException("Internal error: invalid algorithm parameter",
			                                    iape);
		}
		catch(InvalidKeyException ike)
		{
			throw new StoredCredentialException("Internal error: invalid secret key",
			                                    ike);
		}
		return cipher;
	}


	private void parseHeader(final InputStream storedCredential)
			throws StoredCredentialException
	{
		try
		{
			byte[] prefix = new byte[1];
			// The mark limit covers the full 33-byte header, so on a bad prefix or checksum the
			// stream can be rewound to where it started for another reader.
			if(storedCredential.markSupported())
				storedCredential.mark(1 + SALT_LENGTH + 4 + AES_IV_LENGTH_BYTES + 4);
			readFully(storedCredential, prefix);

			m_prefix = (char) prefix[0];

			if(m_prefix != AES_ALGORITHM_PREFIX)
			{
				if(storedCredential.markSupported())
					storedCredential.reset();
				throw new StoredCredentialException("Invalid stored credential: unexpected algorithm prefix");
			}

			// 28 bytes: 8 salt, 4 iteration count and 16 IV, laid out as in createHeader.
			byte[] header = new byte[SALT_LENGTH + 4 + AES_IV_LENGTH_BYTES];
			readFully(storedCredential, header);
			int pos = 0;
			m_salt = Arrays.copyOfRange(header, pos, pos + SALT_LENGTH);
			pos += SALT_LENGTH;
			// Little-endian to match what createHeader writes.
			m_iterationCount = ByteBuffer.wrap(header, pos, 4).
					order(ByteOrder.LITTLE_ENDIAN).getInt();
			pos += 4;
			m_initializationVector = Arrays.copyOfRange(header, pos, pos + AES_IV_LENGTH_BYTES);
			pos += AES_IV_LENGTH_BYTES;


			byte[] checksumBuffer = new byte[4];
			readFully(storedCredential, checksumBuffer);

			// Check crc = prefix + header
			int expectedCrc = ByteBuffer.wrap(checksumBuffer, 0, 4).
					order(ByteOrder.LITTLE_ENDIAN).getInt();
			CRC32 checksum = new CRC32();
			// The CRC covers the prefix and the 28 header bytes, the same 29 bytes createHeader
			// feeds through its CheckedOutputStream.
			checksum.update(prefix);
			checksum.update(header);
			// CRC32 returns an unsigned 32-bit value in a long; casting keeps the same low 32 bits
			// as the signed int read from the stream.
			int actualCrc = (int) checksum.getValue();
			if(expectedCrc != actualCrc)
			{
				if(storedCredential.markSupported())
					storedCredential.reset();
				throw new StoredCredentialException("Invalid stored credential: invalid header checksum");
			}
		}
		catch(IOException ioe)
		{
			throw new StoredCredentialException("Invalid stored credential",
			                                    ioe);

		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked; it stops at end of stream,
	 * and throws if the buffer is still short, reporting how many bytes arrived.
	 */
	private void readFully(final InputStream storedCredential, byte[] header)
			throws IOException, StoredCredentialException
	{
		int currentOffset = 0;
		int len = 0;
		while((len = storedCredential.read(header, currentOffset, header.length - currentOffset)) != -1)
		{
			currentOffset += len;
			if(currentOffset >= header.length)
				break;
		}
		if(currentOffset < header.length)
			throw new StoredCredentialException("Invalid stored credential, unexpected header segment length: "+currentOffset);
	}

	private void parseStoredCredential(String storedCredential) throws StoredCredentialException
	{
		// matches requires the whole string to fit: one character, then four '$'-separated
		// segments, the fourth made only of digits.
		Matcher matcher = STORED_CREDENTIAL_PATTERN.matcher(storedCredential);
		if(matcher.matches())
		{
			String prefix = matcher.group(1);
			m_prefix = prefix.charAt(0);

			m_encryptedDatabaseCredential = Base64.decodeString(matcher.group(2));
			m_salt = Base64.decodeString(matcher.group(3));
			// Digits beyond the int range make parseInt throw NumberFormatException, which is not
			// wrapped.
			m_iterationCount = Integer.parseInt(matcher.group(4));
			m_initializationVector = Base64.decodeString(matcher.group(5));
		}
		else
		{
			throw new StoredCredentialException("Invalid stored credential");
		}
	}

	public InputStream getEncryptedStream()
			throws StoredCredentialException
	{
		if(m_encryptingStream == null)
			throw new StoredCredentialException("Illegal state: no credential stream found");
		return m_encryptingStream;
	}

	private byte[] createHeader() throws StoredCredentialException
	{
		// 1 + 8 + 4 + 16 + 4 = 33 bytes, which fits in the byte cast unchanged.
		final int headerSize = (byte) (1 + SALT_LENGTH + 4 + AES_IV_LENGTH_BYTES + 4);
		final byte[] header;
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream(headerSize);
			final CheckedOutputStream cos = new CheckedOutputStream(bos, new CRC32());

			// write(int) stores only the low byte of the prefix character.
			cos.write((byte) m_prefix);
			cos.write(m_salt);
			cos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(m_iterationCount).array());
			cos.write(m_initializationVector);
			// The checksum covers only bytes written through the CheckedOutputStream; the CRC
			// itself goes directly to the inner stream so it is not part of its own checksum.
			int crc = (int) cos.getChecksum().getValue();
			bos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(crc).array());
			header = bos.toByteArray();
		}
		catch(IOException e)
		{
			// Should never happen
			throw new StoredCredentialException("Unable to create header", e);
		}
		// Guards the 33-byte layout that parseHeader reads back.
		if(header.length != headerSize)
			throw new StoredCredentialException("Unexpected header length: "+header.length);
		return header;
	}

	@Override
	public String toString()
	{
		// Emits the same '$'-separated Base64 layout that STORED_CREDENTIAL_PATTERN parses, so the
		// String constructor can read back what this produces.
		StringBuilder sb = new StringBuilder();

		sb.append(m_prefix);
		sb.append('$');

		if(m_encryptedDatabaseCredential != null && m_encryptedDatabaseCredential.length > 0)
			sb.append(Base64.encodeBytes(m_encryptedDatabaseCredential));
		sb.append('$');

		if(m_salt != null && m_salt.length > 0)
			sb.append(Base64.encodeBytes(m_salt));
		sb.append('$');

		sb.append(m_iterationCount);
		sb.append('$');

		if(m_initializationVector != null && m_initializationVector.length > 0)
			sb.append(Base64.encodeBytes(m_initializationVector));

		return sb.toString();
	}

	/**
	 * Creates the encryption key using the specified password/salt.
	 * @param encryptionPassword The password to use.
	 * @param salt The salt to use.
	 * @param iterationCount The number of iterations of the key derivation.
	 * @return the encryption key.
	 * @throws StoredCredentialException If unable to load the crypto provider
	 */
	private static SecretKey createEncryptionKey(final char[] encryptionPassword,
	                                             byte[] salt,
	                                             final int iterationCount)
			throws StoredCredentialException
	{
		SecretKeyFactory factory = null;
		SecretKey secretKey;
		try
		{
			factory = SecretKeyFactory.getInstance(AES_SECRET_KEY_FACTORY);
			secretKey = null;
		}
		catch(NoSuchAlgorithmException nsae)
		{
			throw new StoredCredentialException("The specified secret-key factory is not available",
			                                    nsae);
		}

		try
		{
			// PBKDF2 runs the HMAC iterationCount times, e.g. about 1.3 million rounds, and
			// produces AES_KEY_LENGTH bits of key material.
			KeySpec keySpec = new PBEKeySpec(encryptionPassword,
			                                 salt,
			                                 iterationCount,
			                                 AES_KEY_LENGTH);
			secretKey = factory.generateSecret(keySpec);
			// The derived bytes are rewrapped under the name "AES" because the factory's key
			// carries the PBKDF2 algorithm name, which the AES cipher would not accept.
			return new SecretKeySpec(secretKey.getEncoded(), AES_ALGORITHM);
		}
		catch(InvalidKeySpecException ike)
		{
			s_log.error("Internal error: invalid key spec", ike);
			throw new StoredCredentialException("Error creating encryption key");
		}
	}

	private static byte[] charsToBytes(char[] chars)
	{
		// Little-endian, two bytes per char: 'A' (0x0041) becomes 0x41 then 0x00.
		byte[] bytes = new byte[chars.length * 2];
		int i, j;
		for(i = 0, j = 0; i < chars.length; i++, j += 2)
		{
			bytes[j] = (byte) (chars[i] & 0xff);
			bytes[j + 1] = (byte) ((chars[i] >> 8) & 0xff);
		}
		return bytes;
	}

	private static char[] bytesToChars(byte[] bytes)
	{
		// An odd trailing byte is dropped, since the length is halved with integer division.
		char[] chars = new char[bytes.length / 2];
		int i, j;
		for(i = 0, j = 0; i < chars.length; i++, j += 2)
		{
			// Masking with 0xff and 0xff00 removes the sign extension of byte values; bytes 0x41,
			// 0x00 give back 0x0041.
			chars[i] = (char) ((0xff & bytes[j]) | ((0xff00) & (bytes[j + 1] << 8)));
		}
		return chars;
	}
}
