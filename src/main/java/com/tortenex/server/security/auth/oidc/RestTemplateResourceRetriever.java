package com.tortenex.server.security.auth.oidc;

import com.nimbusds.jose.util.Resource;
import com.nimbusds.jose.util.ResourceRetriever;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * A resource retriever using Spring's RestTemplate, for use with the JWT Processor from Nimbus. This
 * allows proxy settings to be configured.
 */
public class RestTemplateResourceRetriever implements ResourceRetriever {

    private final RestTemplate m_restTemplate;

    /**
     * Constructs a RestTemplateResourceRetriever.
     *
     * @param restTemplate the RestTemplate instance to use to perform the requests.
     */
    RestTemplateResourceRetriever(RestTemplate restTemplate){
        m_restTemplate = restTemplate;
    }

    @Override
    public Resource retrieveResource(URL url) throws IOException {
        try {
            // The request carries an empty header set, so only the headers RestTemplate adds
            // itself are sent.
            HttpEntity<?> requestEntity = new HttpEntity<>(new HttpHeaders());
            // toURI() throws URISyntaxException for a URL that is not a valid URI; that case is
            // handled separately below.
            ResponseEntity<String> response = m_restTemplate.exchange(url.toURI(), HttpMethod.GET, requestEntity, String.class);

            // This is null when the response has no Content-Type header, and the null is passed
            // into the Resource unchanged.
            String contentType = response.getHeaders().getFirst(HttpHeaders.CONTENT_TYPE);
            return new Resource(response.getBody(), contentType);
        } catch (RestClientException e) {
            throw new IOException("Failed to retrieve the resource", e);
        } catch (URISyntaxException e) {
            throw new IOException("Invalid URL: " + url, e);
        }
    }
}
