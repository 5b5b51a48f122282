/*
 * Lists the two principal properties: toString gives the lower-case name, and parse accepts any
 * case, turning "Display_Name" into DISPLAY_NAME.
 */
package com.tortenex.server.userdir;

import java.util.Locale;

public enum PrincipalProperty {

    NAME,
    DISPLAY_NAME;
    
    @Override
    public String toString() {
        return name().toLowerCase(Locale.ENGLISH);
    }
    
    public static PrincipalProperty parse(String name) {
        return valueOf(name.toUpperCase(Locale.ENGLISH));
    }

}
