/**
 * Binds this package's JAXB types to the library namespace, with qualified elements.
 */
@XmlSchema(namespace = "http://tortenex.tibco.com/ws/2008/12/library", elementFormDefault = XmlNsForm.QUALIFIED)
package com.tortenex.ws.library.impex;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
