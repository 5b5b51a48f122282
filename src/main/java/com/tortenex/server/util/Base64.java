package com.tortenex.server.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Use this class to access Base64 encoders and decoders
 */
public final class Base64 {
	/**
	 * The MIME decoder ignores characters outside the Base64 alphabet, such as line breaks. The
	 * basic encoder emits none, so decode accepts wrapped input that encode never produces.
	 */
	private static final java.util.Base64.Decoder s_decoder = java.util.Base64.getMimeDecoder();
	private static final java.util.Base64.Encoder s_encoder = java.util.Base64.getEncoder();

	private Base64() {
		// prevent construction
	}

	/**
	 * @param byteData -  The data to be encoded as {@code byte[]}
	 * @return The encoded data as {@code byte[]}
	 */
	public static byte[] encode(byte[] byteData) {
		return s_encoder.encode(byteData);
	}

	/**
	 * @param byteData -  The data to be decoded as {@code byte[]}
	 * @return The decoded data as {@code byte[]}
	 */
	public static byte[] decode(byte[] byteData) {
		return s_decoder.decode(byteData);
	}

	/**
	 * @param data -  The data to be encoded as {@code String}
	 * @param enc -  The encoding that defines how the data is interpreted/transcoded - possible values e.g. {@code UTF-8}
	 * @return The encoded data as {@code String}
	 * @throws UnsupportedEncodingException If the specific encoding defined by {@code enc} is not supported, e.g. {@code UTF-8}
	 */
	public static String encode(String data, String enc) throws UnsupportedEncodingException {
		if (enc != null) {
			// The charset reads the input text; the Base64 result is always ASCII.
			return new String(encode(data.getBytes(enc)), StandardCharsets.UTF_8);
		} else { // use default
			// A null enc falls back to UTF-8, matching the single-argument overloads.
			return new String(encode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @param data -  The data to be decoded as {@code String} (encoded data)
	 * @param enc -  The encoding that defines how the raw data was transcoded - possible values e.g. {@code UTF-8}
	 * @return The decoded data as {@code String}
	 * @throws UnsupportedEncodingException If the specific encoding defined by {@code enc} is not supported, e.g. {@code UTF-8}
	 */
	public static String decode(String data, String enc) throws UnsupportedEncodingException {
		if (enc != null) {
			// The decoded bytes are read with enc, so enc must match the charset used when the
			// text was encoded.
			return new String(decode(data.getBytes(enc)), enc);
		} else { // use default
			return new String(decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		}
	}

	/**
	 * @param data -  The data to be encoded as {@code String}
	 * @return The encoded data as {@code String}
	 */
	public static String encode(String data) {
		// Example: "hi" is two bytes, 16 bits, padded to 18, giving three characters and one '=':
		// "aGk=".
		return new String(encode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * @param data -  The data to be decoded as {@code String} (encoded data)
	 * @return The decoded data as {@code String}
	 */
	public static String decode(String data) {
		return new String(decode(data.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/**
	 * Encode a byte array to a String and assume utf8 encoding for the String.
	 * @param byteData - The data to be encoded as {@code byte[]}
	 * @return The encoded data as {@code String}, encoding: {@code UTF-8}
	 */
	public static String encodeBytes(byte[] byteData) {
		return new String(encode(byteData), StandardCharsets.UTF_8);
	}

	/**
	 * Decode a String to a byte array and assume utf8 encoding for the String.
	 * @param data - The data to be decoded as {@code String}
	 * @return The decoded data as {@code byte[]}
	 */
	public static byte[] decodeString(String data) {
		// A null data throws NullPointerException from getBytes.
		return decode(data.getBytes(StandardCharsets.UTF_8));
	}
}
