package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.library.acl.Permission;

import java.util.Date;
import java.util.EnumSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An item in the library storage.
 */
public final class StorageItem {

  /**
   * Checked against the trimmed title, so a 250-character title padded with 10 spaces on each side
   * is accepted.
   */
  private static final int MAX_TITLE_LENGTH = 256;
  /**
   * Checked against the description as given, without trimming, so surrounding whitespace counts
   * toward the 1000 characters.
   */
  private static final int MAX_DESCRIPTION_LENGTH = 1000;
  /**
   * matches() must cover the whole title, so the character class is wrapped in .* to reject a
   * forbidden character at any position, e.g. "a/b" or "x?".
   */
  private static final Pattern FORBIDDEN_TITLE_CHARACTERS_PATTERN = Pattern.compile(".*[\\\\/:*?\"<>|].*");

  private final Guid m_id;
  private final String m_title;
  private final String m_description;
  private final StorageItemType m_itemType;
  private String m_formatVersion;
  private Guid m_parentId;
  private Guid m_createdBy;
  private Guid m_modifiedBy;
  private final Date m_created;
  private final Date m_modified;
  private final Date m_accessed;
  private long m_size;
  private boolean m_hidden;
  private String m_path;
  private Properties m_properties;
  private Set<RequiredItem> m_requiredItems;
  private Set<Permission> m_permissions;
  private Attachment m_content;
  /**
   * Records which optional parts were explicitly set, so a value set to null on purpose can be
   * told apart from one never set. DEFAULT is always present.
   */
  private EnumSet<Fields> m_fields;

  /**
   * Create a new {@link StorageItem} of the specified {@link Guid} and {@link StorageItemType}.
   *
   * @param id
   *          a {@link Guid}
   * @param title
   *          the title (not null or empty)
   * @param type
   *          the item type (not null)
   * @param parentId
   *          the parent id (not null)
   * @throws StorageException
   *           thrown if any of the parameters are invalid
   */
  public StorageItem(Guid id, String title, StorageItemType type, Guid parentId) throws StorageException {
    this(id, title, null, type, null, null, null, null, null, null, parentId, 0, false);
  }

  /**
   * Create a new {@link StorageItem} of the specified {@link Guid} and {@link StorageItemType}.
   *
   * @param id
   *          a {@link Guid}
   * @param title
   *          the title (not null or empty)
   * @param description
   *          the description (can be null)
   * @param type
   *          the item type (not null)
   * @param formatVersion
   *          the format version (can be null)
   * @param parentId
   *          the parent id (not null)
   * @param size
   *          the size in bytes
   * @param hidden
   * @throws StorageException
   *           thrown if any of the parameters are invalid
   */
  public StorageItem(Guid id, String title, String description, StorageItemType type, String formatVersion, Guid parentId,
    long size, boolean hidden) throws StorageException {
    this(id, title, description, type, formatVersion, null, null, null, null, null, parentId, size, hidden);
  }

  /**
   * Create a new {@link StorageItem} for updating the specified {@link Guid} and {@link StorageItemType}.
   *
   * @param id
   *          a {@link Guid}
   * @param title
   *          the title (not null or empty)
   * @param description
   *          the description (can be null)
   * @param type
   *          the item type (not null)
   * @param formatVersion
   *          the format version (can be null)
   * @param createdBy
   *          the creator of the item
   * @param created
   *          the creation date
   * @param modifiedBy
   *          the person who most recently modified the item
   * @param modified
   *          the last modification date
   * @param accessed
   *          the last access date
   * @param parentId
   *          the parent id (not null)
   * @param size
   *          the size of the item
   * @param hidden
   *          if this item is hidden
   * @throws StorageException
   *           thrown if any of the parameters are invalid
   */
  public StorageItem(Guid id, String title, String description, StorageItemType type, String formatVersion, Guid createdBy,
    Date created, Guid modifiedBy, Date modified, Date accessed, Guid parentId, long size, boolean hidden) throws StorageException {
    // All checks run before any field is assigned; a failing argument throws StorageException with
    // ILLEGAL_ARGUMENT.
    if (id == null)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The item ID cannot be null");
    if (title == null)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The title cannot be null");
    // Only the trimmed title is validated and stored, so surrounding whitespace never reaches
    // m_title.
    String tempTitle = title.trim();
    if (tempTitle.isEmpty())
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The title cannot be empty");
    if (tempTitle.length() > MAX_TITLE_LENGTH)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The length of the title cannot be more than "
        + MAX_TITLE_LENGTH + " characters");
    if (FORBIDDEN_TITLE_CHARACTERS_PATTERN.matcher(tempTitle).matches())
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The title cannot contain any of the following characters: \\ / : * ? \" < > |");
    if (description != null && description.length() > MAX_DESCRIPTION_LENGTH)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The length of the description cannot be more than "
        + MAX_DESCRIPTION_LENGTH + " characters");
    if (type == null)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The item type cannot be null");
    // Only an item titled "root" (any case, after trimming) may have a null parent.
    if (parentId == null && !tempTitle.equalsIgnoreCase("root"))
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The parent ID cannot be null");
    // id.equals(null) is false, so a root item with a null parent passes this check.
    if (id.equals(parentId))
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The item cannot be parent of itself");
    if (size < 0)
      throw new StorageException(StorageException.Fault.ILLEGAL_ARGUMENT, "The size cannot be negative");
    m_id = id;
    m_title = tempTitle;
    // A blank description or format version is stored as null; a non-blank one keeps its original
    // whitespace.
    m_description = description != null && !description.trim().isEmpty() ? description : null;
    m_itemType = type;
    m_formatVersion = formatVersion != null && !formatVersion.trim().isEmpty() ? formatVersion : null;
    m_createdBy = createdBy;
    // Dates are copied here and in the getters, so the caller's Date objects and the stored ones
    // never share state.
    m_created = created == null ? null : new Date(created.getTime());
    m_modifiedBy = modifiedBy;
    m_modified = modified == null ? null : new Date(modified.getTime());
    m_accessed = accessed == null ? null : new Date(accessed.getTime());
    m_parentId = parentId;
    m_size = size;
    m_hidden = hidden;
    // Optional parts start unset; only the setters below add their field.
    m_fields = EnumSet.of(Fields.DEFAULT);
  }

  /**
   * Compares this object to the specified object. The result is true if and only if the argument is not null and is the {@link StorageItem}
   * with the same {@link Guid}
   *
   * @param obj
   * @return true if the objects are equal.
   */
  @Override
  public boolean equals(Object obj) {
    // Identity is the item ID only; title, parent and other fields are ignored, matching hashCode.
    if (this == obj)
      return true;
    if (!(obj instanceof StorageItem))
      return false;
    StorageItem t = (StorageItem) obj;
    return m_id.equals(t.m_id);
  }

  /**
   * Gets the date of the last access.
   *
   * @return the date of the last access
   */
  public Date getAccessed() {
    return m_accessed == null ? null : new Date(m_accessed.getTime());
  }

  /**
   * Gets the attached {@link Attachment}
   *
   * @return the attached attachment
   */
  public Attachment getContent() {
    return m_content;
  }

  /**
   * Gets the date of created
   *
   * @return the date of created
   */
  public Date getCreated() {
    return m_created == null ? null : new Date(m_created.getTime());
  }

  /**
   * Gets who created the item
   *
   * @return who created the item
   */
  public Guid getCreatedBy() {
    return m_createdBy;
  }

  /**
   * Gets the description
   *
   * @return the description
   */
  public String getDescription() {
    return m_description;
  }

  /**
   * Gets the format version
   *
   * @return the format version
   */
  public String getFormatVersion() {
    return m_formatVersion;
  }

  /**
   * Sets the format version of this item.
   *
   * @param formatVersion
   *          the format version of this item
   */
  public void setFormatVersion(String formatVersion) {
    m_formatVersion = formatVersion;
  }

  /**
   * Gets the identifier
   *
   * @return the id
   */
  public Guid getId() {
    return m_id;
  }

  /**
   * Gets the item type
   *
   * @return the itemType
   */
  public StorageItemType getItemType() {
    return m_itemType;
  }

  /**
   * Gets the date of modified
   *
   * @return the date of modified
   */
  public Date getModified() {
    return m_modified == null ? null : new Date(m_modified.getTime());
  }

  /**
   * Gets who modified the item
   *
   * @return who modified the item
   */
  public Guid getModifiedBy() {
    return m_modifiedBy;
  }

  /**
   * Gets the parent id
   *
   * @return the parent id
   */
  public Guid getParentId() {
    return m_parentId;
  }

  /**
   * Gets the slash-separated path from the root folder (if set)
   *
   * @return the path or null if this property has not been set
   */
  public String getPath() {
    return m_path;
  }

  /**
   * Gets the permissions (if set)
   *
   * @return the permissions or null if this property has not been set
   */
  public Set<Permission> getPermissions() {
    return m_permissions;
  }

  /**
   * Gets the attached set of properties
   *
   * @return the properties or null if this property has not been set
   */
  public Properties getProperties() {
    return m_properties;
  }

  /**
   * Gets the dependencies (if set)
   *
   * @return the requiredItems or null if the dependencies has not been set
   */
  public Set<RequiredItem> getRequiredItems() {
    return m_requiredItems;
  }

  /**
   * Gets the size of the item
   *
   * @return the size of this item
   */
  public long getSize() {
    return m_size;
  }

  /**
   * Gets the title
   *
   * @return the title
   */
  public String getTitle() {
    return m_title;
  }

  @Override
  public int hashCode() {
    return m_id.hashCode();
  }

  /**
   * Checks whether the specified field is set
   *
   * @return whether the field is set
   */
  public boolean isSet(Fields field) {
    return m_fields.contains(field);
  }

  /**
   * Checks if this item is hidden.
   *
   * @return if this item is hidden
   */
  public boolean isHidden() {
    return m_hidden;
  }

  /**
   * Used when deserializing to overwrite a value.
   *
   * @param createdBy
   */
  void setCreatedBy(Guid createdBy) {
    m_createdBy = createdBy;
  }

  /**
   * Used when deserializing to overwrite a value.
   *
   * @param modifiedBy
   */
  void setModifiedBy(Guid modifiedBy) {
    m_modifiedBy = modifiedBy;
  }

  /**
   * Sets the parent id.
   *
   * @param parentId
   */
  void setParentId(Guid parentId) {
    m_parentId = parentId;
  }

  /**
   * Used when deserializing to overwrite a value.
   *
   * @param hidden
   */
  void setHidden(boolean hidden) {
    m_hidden = hidden;
  }

  /**
   * Sets or removes the tagged content
   *
   * @param content
   *          the attachment or null to remove content if set
   */
  public void setContent(Attachment content) {
    m_content = content;
    // Size follows the attachment, e.g. 2048 bytes of content gives size 2048. Null content gives
    // size 0 but still marks CONTENT as set, which signals removal.
    m_size = content == null ? 0 : content.getContentLength();
    m_fields.add(Fields.CONTENT);
  }

  /**
   * Only available when deserializing.
   *
   * @param path
   */
  void setPath(String path) {
    m_path = path;
    m_fields.add(Fields.PATH);
  }

  /**
   * Only available when deserializing.
   *
   * @param permissions
   */
  void setPermissions(Set<Permission> permissions) {
    m_permissions = permissions;
    m_fields.add(Fields.PERMISSIONS);
  }

  /**
   * Sets a new set of properties or clears the existing set (if set) by passing null
   *
   * @param properties
   *          the properties or null if an existing set of properties should be removed
   */
  public void setProperties(Properties properties) {
    // A null here still marks PROPERTIES as set, meaning existing properties are to be removed;
    // clearField leaves them unset instead.
    m_properties = properties;
    m_fields.add(Fields.PROPERTIES);
  }

  /**
   * Sets or clears the set of dependencies by passing null
   *
   * @param requiredItems
   *          the new dependencies or null if an existing set of dependencies should be removed
   */
  public void setRequiredItems(Set<RequiredItem> requiredItems) {
    // As with properties, null with DEPENDENDENCIES set means the dependencies are to be removed.
    m_requiredItems = requiredItems;
    m_fields.add(Fields.DEPENDENDENCIES);
  }

  /**
   * Clears a property from being set so that false positives are not sent across the wire.
   *
   * @param field
   *          the property to clear (but not {@link Fields#DEFAULT})
   */
  public void clearField(Fields field) {
    // DEFAULT must stay in m_fields, so this throws IllegalArgumentException rather than
    // StorageException.
    if (field == Fields.DEFAULT)
      throw new IllegalArgumentException("Cannot clear the default properties");
    // Dropping the flag also drops the value, so isSet and the getter agree; clearing CONTENT also
    // resets size to 0.
    m_fields.remove(field);
    if (field == Fields.CONTENT) {
      m_content = null;
      m_size = 0;
    } else if (field == Fields.PATH)
      m_path = null;
    else if (field == Fields.PERMISSIONS)
      m_permissions = null;
    else if (field == Fields.PROPERTIES)
      m_properties = null;
    else if (field == Fields.DEPENDENDENCIES)
      m_requiredItems = null;
  }

  /**
   * Gets the string representation of this item
   *
   * @return the string representation of this item
   */
  @Override
  public String toString() {
    // Null description, format version and parent print as "null", while null users and dates
    // print as empty.
    StringBuilder sb = new StringBuilder();
    sb.append("StorageItem[");
    sb.append("\n  id: ").append(m_id);
    sb.append("\n  title: ").append(m_title);
    sb.append("\n  description: ").append(m_description);
    sb.append("\n  itemType: ").append(m_itemType.toString());
    sb.append("\n  formatVersion: ").append(m_formatVersion);
    sb.append("\n  createdBy: ").append(m_createdBy == null ? "" : m_createdBy.toString());
    sb.append("\n  created: ").append(m_created == null ? "" : m_created.toString());
    sb.append("\n  modifiedBy: ").append(m_modifiedBy == null ? "" : m_modifiedBy.toString());
    sb.append("\n  modified: ").append(m_modified == null ? "" : m_modified.toString());
    sb.append("\n  accessed: ").append(m_accessed == null ? "" : m_accessed.toString());
    sb.append("\n  parentId: ").append(m_parentId);
    sb.append("\n  size: ").append(m_size);
    sb.append("\n]");
    return sb.toString();
  }

  /**
   * Example: an item whose ID prints as abc gives "StorageItem[abc]".
   */
  public String getCacheKey() {
    return getClass().getSimpleName() + "[" + getId() + "]";
  }
}
