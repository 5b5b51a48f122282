/*
 * Enumerates the Internal, External and All choices. Each maps to its XML enum value and to the
 * integer codes 0, 1 and 2, which fromInt turns back into constants.
 */
package com.tortenex.server.userdir;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ServiceProviderType", namespace = "http://tortenex.tibco.com/ws/2008/10/userdir.xsd")
public enum ServiceProviderType {
    @XmlEnumValue("Internal")
	INTERNAL(0),
	@XmlEnumValue("External")
    EXTERNAL(1),
    @XmlEnumValue("All")
    ALL(2);
    
    private int m_intValue;
    
    private ServiceProviderType(int intValue) {
        m_intValue = intValue;
    }
    
    /**
     * Package-private, so only classes in this package can read the integer code.
     */
    int getIntValue() {
        return m_intValue;
    }
    
    /**
     * Searches the three constants linearly. Any code other than 0, 1 or 2, for example
     * fromInt(3), throws IllegalArgumentException.
     */
    public static ServiceProviderType fromInt(int serviceProvider) {
        for (ServiceProviderType op : ServiceProviderType.values()) {
            if (op.m_intValue == serviceProvider)
                return op;
        }
        throw new IllegalArgumentException(serviceProvider + " is an invalid enum value");

    }
}
