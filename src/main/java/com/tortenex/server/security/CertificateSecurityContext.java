/*
 * Security context for users authenticated by X.509 client certificate; it keeps the certificate
 * with the name and domain and fixes the method to CLIENT_CERT. The constructor is private, so
 * instances come from the nested AuthContext. AuthContext holds the certificate until
 * toSecurityContext combines it with the inherited user, domain and public context.
 */
package com.tortenex.server.security;

import com.tortenex.server.security.config.AuthMethod;

import java.security.cert.X509Certificate;

public final class CertificateSecurityContext extends InternalSecurityContext {
	
	private static final long serialVersionUID = 9141311916068105664L;
	
	private final X509Certificate m_certificate;

	private CertificateSecurityContext(String username, String domainName,
			SecurityContext publicSecurityContext, X509Certificate certificate) {
		super(username, domainName, AuthMethod.CLIENT_CERT, publicSecurityContext);
		m_certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return m_certificate;
	}

	static class AuthContext extends InternalAuthContext {
		private final X509Certificate m_certificate;

		AuthContext(String username, String domainName, X509Certificate certificate) {
			super(username, domainName, null, null);
			m_certificate = certificate;
		}

		@Override
		public InternalSecurityContext toSecurityContext() {
			return new CertificateSecurityContext(getUsername(), getDomainName(),
					getPublicSecurityContext(), m_certificate);
		}
	}
}
