/*
 * Loads X.509 certificates from a file, a byte array or a stream through the JDK
 * CertificateFactory, and reads names from them. It reads the subject DN in RFC 2253 form, single
 * subject attributes such as CN through X509Name, and subject alternative names filtered by type.
 * The GeneralName enum maps the ASN.1 type names to the integer tags that the JDK puts first in
 * each getSubjectAlternativeNames entry.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.Logger;

public final class X509CertUtil {

    private static final Logger s_log = LogManager.getLogger(X509CertUtil.class.getName());


    public enum GeneralName {

        /**
         * otherName
         */
        OTHER_NAME(0),
        /**
         * rfc822Name
         */
        RFC_822_NAME(1),
        /**
         * dNSName
         */
        DNS_NAME(2),
        /**
         * x400Address
         */
        X400_ADDRESS(3),
        /**
         * directoryName
         */
        DIRECTORY_NAME(4),
        /**
         * ediPartyName
         */
        EDI_PARTY_NAME(5),
        /**
         * uniformResourceIdentifier
         */
        UNIFORM_RESOURCE_IDENTIFIER(6),
        /**
         * iPAddress
         */
        IP_ADDRESS(7),
        /**
         * registeredID
         */
        REGISTERED_ID(8);

        /**
         * Tag number from 0 to 8, compared against the first element of each alternative-name
         * entry.
         */
        private int m_type;


        private GeneralName(int type) {
            m_type = type;
        }


        public int getType() {
            return m_type;
        }


        /**
         * Matching is exact and case-sensitive: "dNSName" gives DNS_NAME, while "dnsname" throws
         * IllegalArgumentException. A null argument throws NullPointerException from the String
         * switch.
         */
        public static GeneralName parse(String typeName) {
            GeneralName returnValue;
            switch (typeName) {
            case "otherName":
                returnValue = OTHER_NAME;
                break;
            case "rfc822Name":
                returnValue = RFC_822_NAME;
                break;
            case "dNSName":
                returnValue = DNS_NAME;
                break;
            case "x400Address":
                returnValue = X400_ADDRESS;
                break;
            case "directoryName":
                returnValue = DIRECTORY_NAME;
                break;
            case "ediPartyName":
                returnValue = EDI_PARTY_NAME;
                break;
            case "uniformResourceIdentifier":
                returnValue = UNIFORM_RESOURCE_IDENTIFIER;
                break;
            case "iPAddress":
                returnValue = IP_ADDRESS;
                break;
            case "registeredID":
                returnValue = REGISTERED_ID;
                break;
            default:
                throw new IllegalArgumentException("Illegal GeneralName type: " + typeName);
            }

            return returnValue;
        }

    }

    /**
     * Servlet request attribute under which the container exposes the client certificate chain.
     */
    public static final String X509_CERTIFICATE_ATTRIBUTE = "javax.servlet.request.X509Certificate";


    private X509CertUtil() {
        // Prevent construction of utility class
    }


    public static X509Certificate loadCertificate(String path) throws FileNotFoundException, CertificateException {
        // A missing file throws FileNotFoundException before the try, so nothing needs closing in
        // that case.
        FileInputStream fis = new FileInputStream(path);
        try {
            return createCertificate(fis);
        } finally {
            // Closes the file even when parsing fails.
            StreamUtil.close(fis);
        }
    }


    public static X509Certificate createCertificate(byte[] certData) throws CertificateException {
        ByteArrayInputStream bais = new ByteArrayInputStream(certData);
        return createCertificate(bais);
    }


    /**
     * Reads one certificate from the stream's current position and leaves the stream open. A new
     * factory is created on each call, and DER or PEM input is accepted.
     */
    public static X509Certificate createCertificate(InputStream is) throws CertificateException {
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (X509Certificate) cf.generateCertificate(is);
    }


    public static String getDN(X509Certificate certificate) {
        X500Principal principal = certificate.getSubjectX500Principal();
        // RFC 2253 order lists the most specific attribute first, for example
        // "CN=host,O=Org,C=SE".
        String dn = principal.getName("RFC2253");
        s_log.debug("Extracted DN '" + dn + "' from X.509 certificate's subject");
        return dn;
    }


    public static String getCN(X509Certificate certificate) {
        return getAttributeValue(certificate, "CN");
    }


    /**
     * Reads the value from the subject DN only; issuer and alternative names are not searched.
     */
    public static String getAttributeValue(X509Certificate certificate, String attributeType) {
        s_log.trace("Extracting " + attributeType + " attribute value from certificate");

        X500Principal principal = certificate.getSubjectX500Principal();
        X509Name name = new X509Name(principal);
        String attributeValue = name.getAttributeValue(attributeType);
        s_log.debug("Extracted " + attributeType + " attribute value '" + attributeValue + "' from certificate");
        return attributeValue;
    }


    /**
     * Finds the first subjectAlternateName of a certain General Name type in the certificate.
     *
     * @param certificate Certificate to search.
     * @param type Type of GeneralName to find.
     * @return SubjectAlternateName of specified type. If not found, return null.
     */
    public static String getFirstSubjectAlternativeName(X509Certificate certificate, GeneralName type) {
        // Index 0 is the first entry of the requested type.
        return getSubjectAlternativeName(certificate, type, 0);
    }


    /**
     * Finds the n'th subjectAlternateName of a certain General Name type in the certificate.
     *
     * @param certificate Certificate to search.
     * @param generalNameType Type of GeneralName to find.
     * @return SubjectAlternateName of specified type. If not found, return null.
     */
    public static String getSubjectAlternativeName(X509Certificate certificate,
            GeneralName generalNameType,
            int index) {
        // The index is zero-based and counts only entries of the requested type.
        s_log.debug("Extracting subjectAlternativeName of type " + generalNameType + " with index " + index
                + " from certificate");
        // The JDK returns these three types as DER-encoded byte arrays rather than Strings, so the
        // String cast below could not handle them.
        if (generalNameType == GeneralName.OTHER_NAME || generalNameType == GeneralName.X400_ADDRESS
                || generalNameType == GeneralName.EDI_PARTY_NAME) {
            throw new IllegalArgumentException("Unsupported GeneralName type: " + generalNameType);
        }

        Collection<List<?>> subjectAlternativeNames = null;
        try {
            subjectAlternativeNames = certificate.getSubjectAlternativeNames();
        } catch (CertificateParsingException e) {
            // A parse failure is logged at debug level and treated as no match.
            s_log.debug("Error extracting subjectAlternativeNames from certificate " + certificate, e);
            return null;
        }

        if (CollectionUtil.isEmpty(subjectAlternativeNames)) {
            s_log.debug("The certificate did not contain any subjectAlternativeNames to extract");
            return null;
        }

        s_log.debug("Processing #" + subjectAlternativeNames.size() + " subjectAlternativeNames");

        int typeCode = generalNameType.getType();

        List<String> generalNames = new ArrayList<String>();

        Iterator<List<?>> iterator = subjectAlternativeNames.iterator();
        while (iterator.hasNext()) {
            List<?> generalName = iterator.next();
            if (typeCode == ((Integer) (generalName.get(0))).intValue()) {
                generalNames.add((String) generalName.get(1));
            }
        }

        s_log.debug("Found #" + generalNames.size() + " subjectAlternativeNames of type " + generalNameType);
        // Continuing that example, index 1 returns "b.example", while index 2 or -1 returns null
        // instead of throwing.
        if (index < 0 || index >= generalNames.size()) {
            s_log.debug("The subjectAlternativeName index " + index + " is out of bounds, returning null");
            return null;
        }
        return generalNames.get(index);
    }
}
