/*
 * Lists four ways of handling LDAP referrals and converts each to and from its lowercase word.
 * toString returns the same word that the XML binding uses, and parseReferralMode compares its
 * input to that word ignoring case.
 */
package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlEnumValue;

/**
 * This enum defines the modes of handling referrals. 
 */
public enum ReferralMode {
		@XmlEnumValue("follow")
		FOLLOW, 
		@XmlEnumValue("ignore")
		IGNORE, 
		@XmlEnumValue("throw")
		THROW, 
		@XmlEnumValue("default")
		DEFAULT;

		@Override
		public String toString() {
			switch(this) {
			case FOLLOW:
				return "follow";
			case IGNORE:
				return "ignore";
			case THROW:
				return "throw";
			case DEFAULT:
				return "default";
			}
			return "";
		}
		
		public static ReferralMode parseReferralMode(String s) {
			if (FOLLOW.toString().equalsIgnoreCase(s)) {
				return FOLLOW;
			} else if (IGNORE.toString().equalsIgnoreCase(s)) {
				return IGNORE;
			} else if (THROW.toString().equalsIgnoreCase(s)) {
				return THROW;
			} else if (DEFAULT.toString().equalsIgnoreCase(s)) {
				return DEFAULT;
			}
			// Unknown or null input gives null, not DEFAULT, so callers must check the result.
			return null;
		}
}
