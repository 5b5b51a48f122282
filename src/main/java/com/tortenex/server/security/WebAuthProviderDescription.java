/*
 * Immutable description of an authentication provider for JSON output. Jackson writes the three
 * private fields as label, providerName and color, under the root name "provider" when root
 * wrapping is enabled.
 */
package com.tortenex.server.security;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.tortenex.util.Robustness;

@JsonRootName("provider")
public final class WebAuthProviderDescription {

    @JsonProperty("label")
    private final String m_label;
    @JsonProperty("providerName")
    private final String m_providerName;
    @JsonProperty("color")
    private final String m_color;


    public WebAuthProviderDescription(String label,
            String providerName,
            String color) {
        // label and providerName must be non-null and non-empty; color is not checked and may be
        // null.
        Robustness.validateArgumentNotNullOrEmptyString("label", label);
        Robustness.validateArgumentNotNullOrEmptyString("providerName", providerName);

        m_label = label;
        m_providerName = providerName;
        m_color = color;
    }


    public String getLabel() {
        return m_label;
    }


    public String getProviderName() {
        return m_providerName;
    }


    public String getColor() {
        return m_color;
    }


}
