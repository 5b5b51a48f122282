package com.tortenex.server.preferences;

import javax.xml.bind.annotation.XmlType;

/**
 * The preference key uniquely defines a preference.
 *
 */
@XmlType(name = "PreferenceKey", namespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd")
public class PreferenceKey {

    private String m_categoryName;
    private String m_typeName;
    private String m_name;

    /**
     * Creates this preference key. Used by JAXB.
     */
    public PreferenceKey() {
    }

    /**
     * Constructor
     * @param categoryName The category name for this preference key. A name of own choice or a com.tortenex.automation.core.categories.Category name. Since platform architecture components have
     * unique type names, implicitly based on package name ("com.tortenex..."), there is no potential conflict with a user's category name. 
     * @param name The name of the property.
     * @param typeName The name of the class type for this preference
     */
    public PreferenceKey(String categoryName, String name, String typeName) {
        // The argument order is category, name, type, which differs from the field order.
        m_categoryName = categoryName;
        m_name = name;
        m_typeName = typeName;
    }

    /**
     * Returns the category name associated with this preference. This is used as a key in the storage provider.
     *
     * @see com.tortenex.automation.core.categories.Category
     * @return The category name for this preference key
     */
    public String getCategoryName() {
        return m_categoryName;
    }

    /**
     * Sets the category name associated with this preference. This is used as a key in the storage provider.
     *
     * @see com.tortenex.automation.core.categories.Category
     * @param categoryName A name of own choice, or a constant from com.tortenex.automation.core.categories.Category
     */
    public void setCategoryName(String categoryName) {
        // The setters let JAXB fill a key created with the no-argument constructor.
        m_categoryName = categoryName;
    }

    /**
     * Returns the fully qualified type name associated with this preference. Used as an input validation parameter for the storage provider.
     *
     * @return The type name for this preference key
     */
    public String getTypeName() {
        return m_typeName;
    }

    /**
     * Sets the fully qualified type name associated with this preference. Used as an input validation parameter for the storage provider.
     *
     * @param typeName The type name for this preference key
     */
    public void setTypeName(String typeName) {
        m_typeName = typeName;
    }

    /**
     * Returns the name of the preference key.
     *
     * @return The name of the preference key
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the preference key.
     *
     * @param name The name of the preference key
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Returns a printable representation of this preference key.
     * @return A string containing the name of this preference key.
     */
    @Override
    public String toString() {
        // This text is the key's identity, since equals and hashCode are built on it; changing the
        // format changes equality. For example, ("c","n","t") gives
        // "PreferenceKey[categoryName=c,,name=n,typeName='t']".
        return String.format("PreferenceKey[categoryName=%s,,name=%s,typeName='%s']", m_categoryName, m_name, m_typeName);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }
        
        if (!(obj instanceof PreferenceKey)) {
            return false;
        }
        
        PreferenceKey pk = (PreferenceKey) obj;
        
        // Two keys are equal when all three fields format identically. A null field prints as
        // "null", so it matches the string "null".
        return this.toString().equals(pk.toString());
    }
    
    @Override
    public int hashCode() {
        // This stays consistent with equals because both use toString. Keys serve as HashMap keys,
        // so a key must not be changed through its setters while it sits in a map.
        return this.toString().hashCode();
    }
}
