/*
 * Supplies default values for the OpenID Connect configuration and its providers, and converts
 * that configuration from and to XML. The constructors of the two Default subclasses set the
 * defaults. The XML converter deserializes into those subclasses, so parsed objects start from
 * those defaults, and it reads the providers one by one before attaching them as a new list.
 */
package com.tortenex.server.security.auth.oidc;

import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.PropertyConversionException;
import com.tortenex.server.config.XmlConverter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.jdom.Element;

public class DefaultOidcConfiguration extends OidcConfiguration {

    private static final int DEFAULT_MAX_CLOCK_SKEW = 60;
    private static final boolean DEFAULT_CALCULATE_RETURN_ENDPOINT = false;
    private static final int DEFAULT_CONNECTION_REQUEST_TIMEOUT = -1;
    private static final int DEFAULT_CONNECT_TIMEOUT = -1;
    private static final int DEFAULT_READ_TIMEOUT = -1;

    public DefaultOidcConfiguration() {
        setMaxClockSkew(DEFAULT_MAX_CLOCK_SKEW);
        setCalculateReturnEndpoint(DEFAULT_CALCULATE_RETURN_ENDPOINT);
        setConnectionRequestTimeout(DEFAULT_CONNECTION_REQUEST_TIMEOUT);
        setConnectTimeout(DEFAULT_CONNECT_TIMEOUT);
        setReadTimeout(DEFAULT_READ_TIMEOUT);
    }

    /**
     * ConfigOidcCommand creates throwaway instances of this class to compare its arguments against
     * these defaults, so changing a value here changes which arguments the command treats as given
     * or stores.
     */
    public static class DefaultProvider extends OidcConfiguration.Provider {

        private static final String DEFAULT_USERNAME_CLAIM = "sub"; //$NON-NLS-1$
        private static final String DEFAULT_TOKEN_ENDPOINT_AUTH_SIGNING_ALG = "RS256"; //$NON-NLS-1$
        private static final boolean DEFAULT_ID_TOKEN_SIGNATURE_VERIFICATION_DISABLED = false;
        private static final boolean DEFAULT_INCLUDE_NONCE = true;

        public DefaultProvider() {
            setUsernameClaim(DEFAULT_USERNAME_CLAIM);
            setTokenEndpointAuthSigningAlg(DEFAULT_TOKEN_ENDPOINT_AUTH_SIGNING_ALG);
            setIdTokenSignatureVerificationDisabled(DEFAULT_ID_TOKEN_SIGNATURE_VERIFICATION_DISABLED);
            setIncludeNonce(DEFAULT_INCLUDE_NONCE);

            // A LinkedHashSet keeps the scopes in the order openid, profile, email.
            final LinkedHashSet<String> scopes = new LinkedHashSet<String>();
            scopes.add("openid"); //$NON-NLS-1$
            scopes.add("profile"); //$NON-NLS-1$
            scopes.add("email"); //$NON-NLS-1$
            setScopes(scopes);
        }
    }

    /**
     * XML conversion for {@link OidcConfiguration}.
     */
    static class OidcConfigurationXmlConverter implements XmlConverter<OidcConfiguration> {
        @Override
        public OidcConfiguration parse(Element element) throws PropertyConversionException {
            try {
                // Whatever this pass puts into the providers list is replaced below by the
                // providers parsed separately.
                DefaultOidcConfiguration oidcConfiguration = JAXBTool.deserialize(element,
                        DefaultOidcConfiguration.class, false);
                //Parse providers separately
                Element providersElement = element.getChild("providers"); //$NON-NLS-1$
                ArrayList<OidcConfiguration.Provider> providers = new ArrayList<>();
                // A missing providers element yields an empty list rather than null, so
                // getProviders callers can iterate the result directly.
                if(providersElement != null) {
                    // JDOM's getChildren returns a raw List, hence the unchecked cast; each child
                    // element is read as a DefaultProvider whatever its tag name.
                    for(Element providerElement : (List<Element>) providersElement.getChildren()) {
                        providers.add(JAXBTool.deserialize(providerElement, DefaultProvider.class, false));
                    }
                }
                oidcConfiguration.setProviders(providers);
                return oidcConfiguration;
            } catch (JAXBException e) {
                throw new PropertyConversionException("Deserialization failed", e); //$NON-NLS-1$
            }
        }

        @Override
        public Element format(OidcConfiguration value) throws PropertyConversionException {
            try {
                // Serialization hands the whole value to JAXBTool, with no separate handling for
                // providers.
                return JAXBTool.serialize(value);
            } catch (JAXBException e) {
                throw new PropertyConversionException("Serialization failed", e); //$NON-NLS-1$
            }
        }
    }
}
