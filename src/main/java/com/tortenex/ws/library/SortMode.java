package com.tortenex.ws.library;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The sort order
 */
@XmlType(name = "SortMode", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public enum SortMode {

  /** Ascending order */
  @XmlEnumValue("Ascending")
  ASC,

  /** Descending order */
  @XmlEnumValue("Descending")
  DESC
}
