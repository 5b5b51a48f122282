/*
 * Converts X.500 names between BouncyCastle X500Name, JDK X500Principal and strings. Conversions
 * between the name objects go through their DER encoding. Strings are parsed and printed with the
 * RFC 4519 style, so a string round trip yields one consistent form.
 */
package com.tortenex.server.security.trust;

import java.io.IOException;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.RFC4519Style;

/**
 * Conversion methods for X.500 principals and names.
 */
public final class X500Util {	

	private X500Util() {
	}

	public static X500Name toX500Name(X500Principal principal) {
		return X500Name.getInstance(principal.getEncoded());
	}

	public static X500Principal toX500Principal(X500Name name) {
		// The principal is built from the encoding of the name, so the RDN order is kept as is.
		try {
			return new X500Principal(name.getEncoded());
		} catch (IOException e) {
			// The checked IOException from encoding is rethrown unchecked as
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	public static X500Name toX500Name(String name) {
		return new X500Name(RFC4519Style.INSTANCE.fromString(name));
	}

	public static String toString(X500Name name) {
		return X500Name.getInstance(RFC4519Style.INSTANCE, name).toString();
	}

	public static String toString(X500Principal principal) {
		return toString(toX500Name(principal));
	}

	public static X500Principal toX500Principal(String name) {
		return toX500Principal(toX500Name(name));
	}

	public static String extractCN(X500Name name) {
		// Only the first CN is read. A name with no CN throws ArrayIndexOutOfBoundsException, and
		// a value that is not a string fails the cast.
		RDN rdn = name.getRDNs(BCStyle.CN)[0];
		return ((ASN1String)rdn.getFirst().getValue()).getString();
	}
}
