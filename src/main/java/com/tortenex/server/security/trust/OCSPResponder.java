/*
 * Answers OCSP status requests for certificates issued by one CA by looking each serial number up
 * in the certificate index, and returns a signed response. The constructor reads the nonce rule,
 * signature algorithm and validity period from configuration once. generateResponse rejects
 * requests that carry critical extensions or lack a required nonce, then adds one single response
 * per requested certificate: unknown for a foreign issuer, and good or revoked based on the index.
 * Certificates that are not in the index, and pending ones, are reported as revoked. The reply is
 * signed with the CA's private key. Any failure becomes an unsigned error status instead of an
 * exception.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponseStatus;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A simplified OCSP responder that looks up the response details in
 * the index of issued certificates.
 */
public class OCSPResponder 
{
	private static final Logger s_log = LogManager.getLogger(OCSPResponder.class.getName());

    /**
     * Defaults used when the matching security.ca.ocsp.* configuration keys are absent.
     */
    private static final String DEFAULT_SIGNING_ALGORITHM = "SHA256withRSA";
    private static final boolean REQUIRE_NONCE_DEFAULT_VALUE = false;
    /** The default number of seconds an OCSP response is valid for */
    private static final long DEFAULT_RESPONSE_VALID_FOR_SECONDS = 60;
    
    // The OCSP extended revoke extension
    private static final ASN1ObjectIdentifier EXTENDED_REVOKE_ID = new ASN1ObjectIdentifier(OCSPObjectIdentifiers.id_pkix_ocsp + ".9");
	
    /**
     * All settings are final and fixed at construction, so requests share no mutable state inside
     * the responder.
     */
    private final CertificateIndex m_certificateIndex;
	private final boolean m_requireNonce;
	private final String m_signingAlgorithm;
	private final long m_responseValidForMillis;
	private final DigestCalculatorProvider m_digestCalculatorProvider;	
	
	/** Creates a new OCSPResponder. */
	OCSPResponder(CertificateIndex certificateIndex, ConfigurationProperties config) throws CAException
	{
		m_certificateIndex = certificateIndex;							
		m_requireNonce = config.getBoolean("security.ca.ocsp.require-nonce", REQUIRE_NONCE_DEFAULT_VALUE);
		m_signingAlgorithm = config.getString("security.ca.ocsp.signature-algorithm", DEFAULT_SIGNING_ALGORITHM);		
		// Configured seconds are converted to milliseconds once; the default of 60 gives 60000 ms.
		m_responseValidForMillis = TimeUnit.SECONDS.toMillis(config.getLong("security.ca.ocsp.response-valid-for-seconds", DEFAULT_RESPONSE_VALID_FOR_SECONDS));		
		
		try 
		{
			JcaDigestCalculatorProviderBuilder builder = new JcaDigestCalculatorProviderBuilder();
			// Relies on a security provider registered under the name BC.
			builder.setProvider("BC");			
			m_digestCalculatorProvider = builder.build();
		} 
		catch (OperatorCreationException e) 
		{
			// A failure to build the digest provider makes the whole responder unusable, so it is
			// raised from the constructor.
			throw new CAException("Error while creating a DigestCalculatorProvider", e);
		}
	}		
	
	/**
	 * Creates an OCSP response for an OCSP request from a client.
	 * @param request the request
	 * @param signingCaCertificate the certificate with whose private key the response will be signed (which is also
	 *  the one used to sign certificates handled by this OCSP responder)
	 * @param signingCaPrivateKey the private key to use for signing the response
	 * @return the response
	 */
	OCSPResp generateResponse(OCSPReq request, X509Certificate signingCaCertificate, PrivateKey signingCaPrivateKey)
	{	    
		try 
		{			
			// No support for extensions marked as critical
			if (request.getCriticalExtensionOIDs().size() > 0)
			{
				// Any critical extension rejects the whole request before the nonce rules are
				// checked, and this includes a nonce that is marked critical.
				s_log.warn("Received an OCSP request with a critical extension that isn't understood");
				return new OCSPResp(new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.MALFORMED_REQUEST), null));
			}
			
			ArrayList<Extension> responseExtensions = new ArrayList<Extension>();						
			
			// A nonce in the request is echoed back unchanged so the client can tie the reply to
			// its request. A request without a nonce is rejected only when require-nonce is
			// configured true.
			Extension nonceExtension = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
			if (nonceExtension != null)
			{
				s_log.debug("Received an OCSP request with a nonce");
				
				// Add nonce to response
				responseExtensions.add(nonceExtension);
			}
			else if (m_requireNonce)
			{
				s_log.warn("Received an OCSP request without a nonce (which is required)");
				return new OCSPResp(new OCSPResponse(new OCSPResponseStatus(OCSPResponseStatus.MALFORMED_REQUEST), null));
			}
			
			// Add the extended revoke extension to the response
			responseExtensions.add(new Extension(EXTENDED_REVOKE_ID, false, DERNull.INSTANCE.getEncoded()));			
			
			// The builder gets the response extensions before any single responses, so every reply
			// carries the extended-revoke marker and any echoed nonce.
			BasicOCSPRespBuilder basicRespBuilder = createBasicRespBuilder(signingCaCertificate);
			basicRespBuilder.setResponseExtensions(toExtensions(responseExtensions));
			
			// The responses are valid from now for the configured period
			Date thisUpdate = new Date();
			// Every single response in this reply shares these two times. With the default of 60
			// s, a request handled at time T gets a nextUpdate of T plus 60000 ms.
			Date nextUpdate = new Date(thisUpdate.getTime() + m_responseValidForMillis);
			
			Req[] reqs = request.getRequestList();
			// The CA certificate is wrapped once and used both to match each request's issuer
			// hashes and as the certificate attached to the signed reply.
			X509CertificateHolder signingCaCertificateHolder = new X509CertificateHolder(signingCaCertificate.getEncoded());
			for (int i=0; i < reqs.length; i++) 
			{
				CertificateID certID = reqs[i].getCertID();							

				// A request whose issuer name and key hashes do not match this CA gets an unknown
				// status, and the rest of the reply is still built.
				if (!certID.matchesIssuer(signingCaCertificateHolder, m_digestCalculatorProvider))
				{
					s_log.debug("Received an OCSP request for a certificate from an unknown issuer, issuerNameHash: " + StringUtil.toHexString(certID.getIssuerNameHash()) + ", issuerKeyHash: " + StringUtil.toHexString(certID.getIssuerKeyHash()));
					basicRespBuilder.addResponse(certID, new UnknownStatus(), thisUpdate, nextUpdate, null);
					continue;
				}				
								
				CertificateEntry certEntry = m_certificateIndex.getCertificateEntry(certID.getSerialNumber());
				
				// A certificate that isn't in the index is reported as revoked
				if (certEntry == null)
				{
					s_log.error("Received an OCSP request for an unknown certificate: " + certID.getSerialNumber().toString(16));
					// The revocation time is the epoch, Date(0), with a fixed reason code of 6.
					// addResponse uses the same pair for pending entries.
					basicRespBuilder.addResponse(certID, new RevokedStatus(new Date(0), 6), thisUpdate, nextUpdate, null);
					continue;
				}

				addResponse(basicRespBuilder, thisUpdate, nextUpdate, certID, certEntry);
			}			
			
			// Taken after all index lookups, so it is never earlier than thisUpdate.
			Date producedAt = new Date();
			// A new signer is built for each request from the configured algorithm name and the
			// caller's private key. An unknown algorithm surfaces as OperatorCreationException.
			ContentSigner contentSigner = new JcaContentSignerBuilder(m_signingAlgorithm).setProvider("BC").build(signingCaPrivateKey);
			BasicOCSPResp basicResp = basicRespBuilder.build(contentSigner, new X509CertificateHolder[]{ signingCaCertificateHolder }, producedAt);
			
			return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basicResp);
		}
		catch (OperatorCreationException | OCSPException | CertificateEncodingException | IOException | CAException e) 
		{
			s_log.error("Error while creating OCSP response", e);
			// The caller always gets an OCSPResp. On failure it is an unsigned status-only
			// response whose code comes from getErrorCode.
			return new OCSPResp(new OCSPResponse(new OCSPResponseStatus(getErrorCode(e)), null));
		}
	}	

	/** Returns the appropriate error code for failing to create an OCSP response */
	private static int getErrorCode(Exception e) 
	{
		// HYT00 is the SQL state for a timeout
		if (e.getCause() instanceof SQLException && "HYT00".equals(((SQLException)e.getCause()).getSQLState()))
		{
			// A database timeout is reported as TRY_LATER so the client can retry.
			s_log.trace("Timeout while waiting for database connection");
			return OCSPResponseStatus.TRY_LATER;
		}
		
		// Everything else maps to INTERNAL_ERROR, including a timeout SQLException nested deeper
		// than the direct cause, because only the direct cause is inspected.
		return OCSPResponseStatus.INTERNAL_ERROR;
	}

	/** Adds the appropriate response for the given certificate status. */
    private void addResponse(BasicOCSPRespBuilder basicRespBuilder, Date thisUpdate, Date nextUpdate, CertificateID certID, CertificateEntry certEntry) 
    {
        // Turns the index entry's status into one single response, using the thisUpdate and
        // nextUpdate shared by the whole reply.
        CertificateEntry.Status certificateStatus = certEntry.getStatus();
        
        switch (certificateStatus) 
        {
            case VALID:
                if (s_log.isDebugEnabled())
                {
                    s_log.debug("Found valid certificate in OCSP request: " + certID.getSerialNumber().toString(16));
                }
                
                basicRespBuilder.addResponse(certID, CertificateStatus.GOOD, thisUpdate, nextUpdate, null);
                break;
                
            case REVOKED:                
                if (s_log.isDebugEnabled())
                {
                    s_log.debug("Found revoked certificate in OCSP request: " + certID.getSerialNumber().toString(16));
                }           
                
                // The reason code sent is the ordinal of the entry's reason enum, so the
                // declaration order of that enum decides which number goes on the wire.
                basicRespBuilder.addResponse(certID, new RevokedStatus(certEntry.getRevocationDate(), certEntry.getRevocationReason().ordinal()), thisUpdate, nextUpdate, null);
                break;

            case PENDING:
                s_log.error("Received an OCSP request for a certificate that has not yet been issued: " + certID.getSerialNumber().toString(16));
                // A certificate that is pending and not yet issued gets the same epoch-and-code-6
                // revoked answer as an unknown serial.
                basicRespBuilder.addResponse(certID, new RevokedStatus(new Date(0), 6), thisUpdate, nextUpdate, null);
                break;
                
            default:
                assert false : "Unexpected certificate status: " + certificateStatus;                
        }           
    }	
    
    /** Converts an ArrayList to an Extensions object. */
    private static Extensions toExtensions(ArrayList<Extension> responseExtensions)
    {
        // Extensions takes an array, so the list is copied into one of exactly its size.
        return new Extensions(responseExtensions.toArray(new Extension[responseExtensions.size()]));
    }	
	
	/** Creates a BasicOCSPRespBuilder from the signing CA certificate. */
	private static BasicOCSPRespBuilder createBasicRespBuilder(X509Certificate signingCaCertificate) throws OCSPException, OperatorCreationException 
	{
		// The builder identifies the responder by a SHA-1 hash of the CA's public key, so the
		// encoded key is parsed into SubjectPublicKeyInfo first.
		byte[] publicKey = signingCaCertificate.getPublicKey().getEncoded();
		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(publicKey);
		DigestCalculator digestCalculator = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build().get(CertificateID.HASH_SHA1);			
		return new BasicOCSPRespBuilder(publicKeyInfo, digestCalculator);
	}
}
