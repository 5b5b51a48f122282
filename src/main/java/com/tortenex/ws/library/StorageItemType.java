package com.tortenex.ws.library;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.util.Guid;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Types are equal when their IDs match; label, prefix and display name are not compared.
 */
@XmlType(name = "ItemType", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
@JsonIgnoreProperties(ignoreUnknown = true)
public final class StorageItemType {

  /** Default label and prefix for all Tortenex Analysis files */
  public static final String ANALYSIS_LABEL = "tortenex.dxp";

  /** Default label and prefix for all folders */
  public static final String FOLDER_LABEL = "tortenex.folder";

  /**
   * Concrete persisted type for the analysis state.
   */
  public static final String ANALYSIS_STATE_LABEL = "tortenex.analysisstate";

  /**
   * Label for Automation Services job type
   */
  public static final String AUTOMATION_SERVICES_JOB_LABEL = "tortenex.asjob";

  @XmlElement(name = "id", required = true)
  private Guid m_id;

  @XmlElement(name = "label", required = true)
  private String m_label;

  /**
   * Default for instances built with the no-argument constructor when no prefix is supplied.
   */
  @XmlElement(name = "labelPrefix", required = true)
  private String m_labelPrefix = "tortenex";

  @XmlElement(name = "displayName", required = true)
  private String m_displayName;

  @XmlElement(name = "container", required = true)
  private boolean m_container;

  @XmlElement(name = "fileSuffix", required = false)
  private String m_fileSuffix;

  @XmlElement(name = "mimeType", required = false)
  private String m_mimeType;

  /**
   * For JaxB.
   */
  @Deprecated
  public StorageItemType() {
  }

  /**
   * File suffix and MIME type are left null.
   */
  StorageItemType(Guid id, String label, String prefix, String displayName, boolean container) {
    this(id, label, prefix, displayName, container, null, null);
  }

  /**
   * Jackson builds instances through this constructor, so JSON input gets the same checks; unknown
   * JSON properties are ignored by the class annotation. File suffix and MIME type may be null.
   */
  @JsonCreator
  StorageItemType(@JsonProperty("id") Guid id,
                  @JsonProperty("label") String label,
                  @JsonProperty("labelPrefix") String prefix,
                  @JsonProperty("displayName") String displayName,
                  @JsonProperty("container") boolean container,
                  @JsonProperty("fileSuffix") String fileSuffix,
                  @JsonProperty("mimeType") String mimeType) {
    if (id == null) {
      throw new IllegalArgumentException("The ID must be non-null.");
    }
    if (label == null || label.length() == 0) {
      throw new IllegalArgumentException("The label must be non-null and non-empty.");
    }
    if (prefix == null || prefix.length() == 0) {
      throw new IllegalArgumentException("The label prefix must be non-null and non-empty.");
    }
    if (displayName == null || displayName.length() == 0) {
      throw new IllegalArgumentException("The display name must be non-null and non-empty.");
    }

    m_id = id;
    m_label = label;
    m_labelPrefix = prefix;
    m_displayName = displayName;
    m_container = container;
    m_fileSuffix = fileSuffix;
    m_mimeType = mimeType;
  }

  /**
   * The type's label prefix
   *
   * @return the type's label prefix
   */
  public String getLabelPrefix() {
    return m_labelPrefix;
  }

  /**
   * Gets the type's file suffix (if set)
   *
   * @return the type's file suffix (if set)
   */
  public String getFileSuffix() {
    return m_fileSuffix;
  }

  /**
   * Gets the display name
   *
   * @return the display name
   */

  public String getDisplayName() {
    return m_displayName;
  }

  /**
   * Gets the type identifier
   *
   * @return the type identifier
   */
  public Guid getId() {
    return m_id;
  }

  /**
   * Gets the type's label
   *
   * @return the type's label
   */
  public String getLabel() {
    return m_label;
  }

  /**
   * Gets the prefix and the label
   *
   * @return the prefix and the label
   */
  public String getPrefixedLabel() {
    // Falls back to "tortenex" if the prefix is null, e.g. prefix null and label "dxp" gives
    // "tortenex.dxp".
    final String prefix = (m_labelPrefix == null) ? "tortenex" : m_labelPrefix;
    return prefix + "." + m_label;
  }

  /**
   * Gets the type's MIME type
   *
   * @return the MIME type
   */
  public String getMimeType() {
    return m_mimeType;
  }

  /**
   * Is this {@link StorageItemType} an analysis type
   *
   * @return true if it is an analysis type
   */
  public boolean isAnalysis() {
    // Compares the full prefixed label, so label "dxp" only counts as analysis under prefix
    // "tortenex".
    return (getPrefixedLabel().equals(ANALYSIS_LABEL));
  }

  /**
   * Is this a container item type
   *
   * @return true if it is a container
   */
  public boolean isContainer() {
    return m_container;
  }

  /**
   * Is this {@link StorageItemType} a folder type
   *
   * @return true if it is a folder type
   */
  public boolean isFolder() {
    return (getPrefixedLabel().equals(FOLDER_LABEL));
  }

  /**
   * Is this {@link StorageItemType} an information model element (i.e. a column, filter, join, etc).
   *
   * @return true if it is an information model element
   */
  public boolean isInformationModelElement() {
    // Matches the full prefixed label, so the same labels under another prefix return false.
    switch (getPrefixedLabel()) {
    case "tortenex.column":
    case "tortenex.filter":
    case "tortenex.join":
    case "tortenex.procedure":
    case "tortenex.query":
    case "tortenex.datasource":
      return true;
    default:
      return false;
    }
  }

  /**
   * Is this {@link StorageItemType} an information link.
   *
   * @return true if it is an information link
   */
  public boolean isInformationLinkElement() {
    // "tortenex.query" is also one of the information model elements above.
    return (getPrefixedLabel().equals("tortenex.query"));
  }

  /**
   * Gets a description of the type
   *
   * @return a description of the type
   */
  @Override
  public String toString() {
    // Uses the raw prefix, without the fallback in getPrefixedLabel.
    return m_labelPrefix + "." + m_label + "[" + m_id + "]";
  }

  /**
   * Two {@link StorageItemType} are equal if the {@link Guid} is equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof StorageItemType))
      return false;
    StorageItemType t = (StorageItemType) obj;
    return m_id.equals(t.m_id);
  }

  /**
   * The hash code of this type object.
   */
  @Override
  public int hashCode() {
    return m_id.hashCode();
  }
}
