/*
 * Lists the request controls an LDAP search can use and converts each to and from text. toString
 * names the paged and virtual-list constants after the simple class name of their JNDI control
 * class. parseRequestControl compares its input against toString ignoring case, and it also
 * accepts "none" and "probe" as short forms.
 */
package com.tortenex.server.ldap;

import com.sun.jndi.ldap.ctl.VirtualListViewControl;

import javax.naming.ldap.PagedResultsControl;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * This enum defines the request controls used for LDAP searches.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/ldap.xsd")
public enum RequestControl {
		@XmlEnumValue("NoControl")
		NO_CONTROL, 
		@XmlEnumValue("ProbeControls")
		PROBE_CONTROLS, 
		@XmlEnumValue("PagedResultsControl")
		PAGED_RESULTS_CONTROL,
		@XmlEnumValue("VirtualListViewControl")
		VIRTUAL_LIST_VIEW_CONTROL;

		@Override
		public String toString() {
			switch(this) {
			case PAGED_RESULTS_CONTROL:
				// The simple class name is "PagedResultsControl", which equals the XML value, so
				// the text form can be parsed back to this constant.
				return PagedResultsControl.class.getSimpleName();
			case VIRTUAL_LIST_VIEW_CONTROL:
				return VirtualListViewControl.class.getSimpleName();
			case PROBE_CONTROLS:
				return "ProbeControls";
			default:
				return "NoControl";
			}
		}
		
		public static RequestControl parseRequestControl(String requestControl) {
			if (NO_CONTROL.toString().equalsIgnoreCase(requestControl) || 
					"none".equalsIgnoreCase(requestControl)) {
				return NO_CONTROL;
			} else if (PROBE_CONTROLS.toString().equalsIgnoreCase(requestControl) ||
					"probe".equalsIgnoreCase(requestControl)) {
				return PROBE_CONTROLS;
			} else if (PAGED_RESULTS_CONTROL.toString().equalsIgnoreCase(requestControl)) {
				return PAGED_RESULTS_CONTROL;
			} else if (VIRTUAL_LIST_VIEW_CONTROL.toString().equalsIgnoreCase(requestControl)) {
				return VIRTUAL_LIST_VIEW_CONTROL;
			}
			// Unrecognized or null input gives null; there is no fallback to NO_CONTROL.
			return null;
		}
}
