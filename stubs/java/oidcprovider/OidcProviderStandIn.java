// Stand-in for an OpenID Connect provider, which no registry serves as a package: it serves the
// discovery document, the signing keys (JWKS), an authorization endpoint that logs in the user
// named by login_hint (default "alice") without asking, and a token endpoint that returns an ID
// token signed with RS256 (nimbus-jose-jwt), on request encrypted with A128KW and A128GCM under the key
// derived from the client secret. It speaks HTTPS only (the server ignores providers
// whose discovery URL is not https) with a self-signed certificate for 127.0.0.1, which it writes
// to a truststore for the server (-Djavax.net.ssl.trustStore=FILE -Djavax.net.ssl.trustStorePassword=changeit).
// Run: java oidcprovider.OidcProviderStandIn [port] [truststore file]
package oidcprovider;

import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class OidcProviderStandIn {

	private final HttpsServer m_server;
	private final X509Certificate m_certificate;
	private final String m_issuer;
	private final RSAKey m_key;
	/** code -> the login_hint user and the nonce of its authorization request */
	private final Map<String, String[]> m_codes = new ConcurrentHashMap<>();
	/** The client secret whose derived key encrypts the ID tokens, or null to only sign them */
	private volatile String m_idTokenEncryptionSecret;

	public OidcProviderStandIn(int port) throws Exception {
		m_key = new RSAKeyGenerator(2048).keyID("standin").generate();
		KeyPair tlsKey = m_key.toKeyPair();
		X500Name name = new X500Name("CN=127.0.0.1");
		m_certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, tlsKey.getPublic())
				.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(tlsKey.getPrivate())));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("standin", tlsKey.getPrivate(), "changeit".toCharArray(), new Certificate[] { m_certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.setHttpsConfigurator(new HttpsConfigurator(tls));
		m_issuer = "https://127.0.0.1:" + m_server.getAddress().getPort();
		m_server.createContext("/.well-known/openid-configuration", ex -> send(ex, 200, "application/json", "{\"issuer\":\"" + m_issuer
				+ "\",\"authorization_endpoint\":\"" + m_issuer + "/authorize\",\"token_endpoint\":\"" + m_issuer + "/token\",\"jwks_uri\":\""
				+ m_issuer + "/jwks\",\"response_types_supported\":[\"code\"],\"subject_types_supported\":[\"public\"],"
				+ "\"id_token_signing_alg_values_supported\":[\"RS256\"],"
				+ "\"id_token_encryption_alg_values_supported\":[\"A128KW\"],\"id_token_encryption_enc_values_supported\":[\"A128GCM\"],\"token_endpoint_auth_methods_supported\":[\"client_secret_basic\",\"client_secret_post\"]}"));
		m_server.createContext("/jwks", ex -> send(ex, 200, "application/json", new JWKSet(m_key.toPublicJWK()).toString()));
		m_server.createContext("/authorize", this::authorize);
		m_server.createContext("/token", this::token);
	}

	public String getDiscoveryUrl() {
		return m_issuer + "/.well-known/openid-configuration";
	}

	/** A truststore that holds the certificate of this provider. */
	public KeyStore getTrustStore() throws Exception {
		KeyStore trustStore = KeyStore.getInstance("JKS");
		trustStore.load(null, null);
		trustStore.setCertificateEntry("standin", m_certificate);
		return trustStore;
	}

	/** An SSL context that trusts this provider, for clients. */
	public SSLContext getClientSslContext() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(getTrustStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);
		return context;
	}

	/** ID tokens from now on are encrypted for the client with this secret (OpenID Connect Core 10.2), or only signed when null. */
	public void setIdTokenEncryptionSecret(String clientSecret) {
		m_idTokenEncryptionSecret = clientSecret;
	}

	public void start() {
		m_server.start();
	}

	public void stop() {
		m_server.stop(0);
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}

	/**
	 * Unlike a real OpenID Connect provider, this authenticates no user and checks neither
	 * client_id nor redirect_uri; it always redirects at once with a new code.
	 */
	private void authorize(HttpExchange ex) throws IOException {
		Map<String, String> p = parameters(ex.getRequestURI().getRawQuery());
		String code = UUID.randomUUID().toString();
		m_codes.put(code, new String[] { p.getOrDefault("login_hint", "alice"), p.get("nonce"), p.get("client_id") });
		ex.getResponseHeaders().add("Location", p.get("redirect_uri") + "?code=" + code + "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8));
		send(ex, 302, "text/plain", "");
	}

	/**
	 * Unlike a real provider's token endpoint, this authenticates no client and does not compare
	 * redirect_uri; only the code is checked, and an unknown or already used code gets
	 * invalid_grant.
	 */
	private void token(HttpExchange ex) throws IOException {
		String body;
		try (InputStream in = ex.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String[] grant = m_codes.remove(parameters(body).get("code"));
		if (grant == null) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
			return;
		}
		try {
			JWTClaimsSet.Builder claims = new JWTClaimsSet.Builder().issuer(m_issuer).subject(grant[0]).audience(grant[2])
					.issueTime(new Date()).expirationTime(new Date(System.currentTimeMillis() + 300000)).claim("name", grant[0]);
			if (grant[1] != null) {
				claims.claim("nonce", grant[1]);
			}
			SignedJWT idToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(m_key.getKeyID()).build(), claims.build());
			idToken.sign(new RSASSASigner(m_key));
			String serialized = idToken.serialize();
			String secret = m_idTokenEncryptionSecret;
			if (secret != null) {
				JWEObject encrypted = new JWEObject(new JWEHeader.Builder(JWEAlgorithm.A128KW, EncryptionMethod.A128GCM).contentType("JWT").build(), new Payload(idToken));
				encrypted.encrypt(new AESEncrypter(Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16)));
				serialized = encrypted.serialize();
			}
			send(ex, 200, "application/json", "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":300,\"id_token\":\""
					+ serialized + "\"}");
		} catch (Exception e) {
			send(ex, 500, "text/plain", e.toString());
		}
	}

	private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			ex.getResponseBody().write(bytes);
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		OidcProviderStandIn provider = new OidcProviderStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18443);
		try (FileOutputStream out = new FileOutputStream(args.length > 1 ? args[1] : "oidc-standin-truststore.jks")) {
			provider.getTrustStore().store(out, "changeit".toCharArray());
		}
		provider.start();
		System.out.println("OpenID Connect provider stand-in: " + provider.getDiscoveryUrl());
	}
}
