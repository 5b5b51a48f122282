package com.tortenex.ws.library;

import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

/**
 * Exception related to library service errors.
 */
@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public class LibraryException extends AbstractWebServiceException {

	/**
	 * Keys for library errors.
	 */
	@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
	public static class Keys extends AbstractWebServiceException.Keys {
		protected Keys() {
			super();
		}

		/**
		 * Codes are grouped by hundreds: 2001 for storage, 2100 for access, 2200 for arguments,
		 * 2300 for item existence, 2400 for type and 2500 for search. A new key belongs in its
		 * group's range.
		 */
		public static final FaultKey DATABASE_FULL = createKey(2001);

		public static final FaultKey INSUFFICIENT_ACCESS = createKey(2100);

		public static final FaultKey ILLEGAL_ARGUMENT = createKey(2200);
		public static final FaultKey MAXIMUM_FOLDER_DEPTH_EXCEEDED = createKey(2201);

		public static final FaultKey ITEM_DOES_NOT_EXIST = createKey(2300);
		public static final FaultKey ITEM_ALREADY_EXISTS = createKey(2301);

		public static final FaultKey ILLEGAL_TYPE = createKey(2400);

		public static final FaultKey INVALID_SEARCH_EXPRESSION = createKey(2500);
	}

	/**
	 * Creates a library exception with the specified fault and arguments.
	 * 
	 * @param faultKey the fault key
	 * @param args arguments for fault string
	 */
	public LibraryException(FaultKey faultKey, Object... args) {
		super(faultKey, args);
	}

	@Override
	protected String getResourceBundleClassPath() {
		// This must name the class holding the fault strings for these keys. Renaming or moving
		// that class requires changing this string.
		return "com.tortenex.ws.library.FaultResources";
	}

}
