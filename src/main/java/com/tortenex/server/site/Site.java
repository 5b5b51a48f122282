package com.tortenex.server.site;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.util.Guid;
import com.tortenex.util.Robustness;

import java.util.HashMap;
import java.util.Map;

/**
 * An immutable description of a site.
 * 
 */
public class Site {
	/**
	 * The fields are final, but SiteProperties has setters, so a change made through
	 * getProperties() is seen by every holder of this Site and is what updateSiteProperties
	 * writes.
	 */
	private final Guid m_id;
	private final String m_name;
	private final SiteProperties m_properties;

	/**
	 * Creates a new Site instance.
	 *
	 * @param id the unique id to use for the site
	 * @param name the name to use for the site
	 * @param properties the additional properties of the site
	 */
	Site (Guid id, String name, SiteProperties properties) {
		Robustness.validateArgumentNotNull("id", id);
		Robustness.validateArgumentNotNullOrEmptyString("name", name);
		Robustness.validateArgumentNotNull("siteProperties", properties);
		
		m_id = id;
		m_name = name;
		m_properties = properties;
	}
	
	/**
	 * 
	 * @return the unique ID that identifies the site
	 */
	public Guid getId() {
		return m_id;
	}
	
	/**
	 * 
	 * @return the name of the site
	 */
	public String getName() {
		return m_name;
	}
	
	/**
	 * 
	 * @return the additional properties of the site.
	 */
	public SiteProperties getProperties() {
		return m_properties;
	}
	
	/**
	 * JSON representation of the more detailed properties of the site.
	 * This class essentially holds options to the various subsystems in the server.
	 */
        @JsonAutoDetect(fieldVisibility = Visibility.NONE, getterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
	public static class SiteProperties {
            
            /**
             * The version of this site properties class.
             */
            @JsonProperty("format_version")
            private String m_formatVersion;
	    
            @JsonProperty("public_address_configured")
            private boolean m_publicAddressConfigured;
            
            @JsonProperty("public_address")
            private String m_publicAddress;

            /**
             * Any other properties that were found in the format or that have been added by the program.
             */
            private HashMap<String, Object> m_other = new HashMap<String, Object>();
		
		

		public SiteProperties() {
                    // Jackson uses this constructor when reading, so JSON without format_version
                    // reads back as "1". Rows with no properties blob get "1" as well.
                    m_formatVersion = "1";
		}
		
                /**
                 * Jackson stores any JSON key not bound to an annotated field here. The any-getter
                 * writes these keys back out, so keys this class does not know survive a read and
                 * update round trip.
                 */
                @JsonAnySetter
		private void setAny(String key, Object value) {
                    m_other.put(key, value);
		}

                /**
                 * Returns the live map, not a copy.
                 */
                @JsonAnyGetter
		private Map<String, Object> getAny() {
                    return m_other;
		}

		/**
		 * Sets if the public address is properly configured.
		 *
		 * @param isConfigured true if the public address is properly configured, otherwise false.
		 */
		public void setPublicAddressConfigured(boolean isConfigured) {
                    m_publicAddressConfigured = isConfigured;
		}

		/**
		 * Gets if the public address is properly configured.
		 *
		 * @return true if the public address is properly configured, otherwise false.
		 */
		public boolean isPublicAddressConfigured() {
                    return m_publicAddressConfigured;
		}
		
		/**
		 * If the public address is properly configured, this is a base URL that can be used by external clients to connect to the system.
		 *
		 * @param publicAddress The new public address
		 */
		public void setPublicAddress(String publicAddress) {
                    // Any value is accepted here, including null.
                    m_publicAddress = publicAddress;
		}

		/**
		 * If the public address is properly configured, this is a base URL that can be used by clients to communicate with the system.
		 *
		 * @return The public address
		 */
		public String getPublicAddress() {
                    return m_publicAddress;
		}

	}
		
}
