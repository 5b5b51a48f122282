/*
 * Holds one library item's metadata for transfer over XML, through JAXB field access, and JSON,
 * through the Jackson creator constructor. The full constructor checks the required values, turns
 * blank text into null and copies dates, so later changes to the caller's Date objects do not
 * reach the item. Optional sections (path, content, permissions, properties, dependencies) are
 * filled in afterwards by setters. Each of those setters also records its section in m_fields, and
 * isSet lets readers tell a section that was never loaded from one that is empty. Equality and
 * hashing use only the id.
 */
package com.tortenex.ws.library;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.acl.Permission;
import com.tortenex.ws.userdir.UserPrincipalRef;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * With field access, JAXB reads and writes the fields directly and bypasses the constructor checks
 * and the setters. On the JSON side, ignoreUnknown drops properties with no matching constructor
 * parameter instead of failing.
 */
@XmlType(name="LibraryItem", namespace="http://tortenex.tibco.com/ws/2008/12/library.xsd")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown=true)
public final class LibraryItem {

	@XmlElement(name="id", required=false)
	private Guid m_id;

	@XmlElement(name="title", required=true)
	private String m_title;

	@XmlElement(name="description", required=false)
	private String m_description;

	@XmlElement(name="type", required=true)
	private StorageItemType m_itemType;

	@XmlElement(name="formatVersion", required=false)
	private String m_formatVersion;

	@XmlElement(name="parentId", required=true)
	private Guid m_parentId;

	@XmlElement(name="createdBy", required=false)
	private UserPrincipalRef m_createdBy;

	@XmlElement(name="modifiedBy", required=false)
	private UserPrincipalRef m_modifiedBy;

	@XmlElement(name="created", required=false)
	private Date m_created;

	@XmlElement(name="modified", required=false)
	private Date m_modified;

	@XmlElement(name="accessed", required=false)
	private Date m_accessed;

	@XmlElement(name="size", required=false)
	private long m_size;

	@XmlElement(name="path", required=false)
	private String m_path;

	@XmlElement(name="hidden", required=false)
	private boolean m_hidden;

	@XmlElement(name="properties", required=false)
	private Collection<PropertyKeyValuePair> m_properties;

	@XmlElement(name="dependencies", required=false)
	private Set<RequiredItem> m_requiredItems;

	@XmlElement(name="permissions", required=false)
	private Set<Permission> m_permissions;

	@XmlElement(name="content", required=false)
	private Guid m_content;

	/**
	 * Records which sections carry data. It is a list, so calling a setter twice adds a duplicate
	 * entry; isSet only tests membership, so the duplicate has no effect.
	 */
	@XmlElement(name = "fieldsSet", required=true)
	private final List<Fields> m_fields = new ArrayList<>();

	/**
	 * Runs no checks and leaves m_fields empty, so isSet(Fields.DEFAULT) is false for an item
	 * built this way unless unmarshalling fills the list.
	 */
	public LibraryItem() {
	}

	public LibraryItem(Guid id, String title, StorageItemType type,	Guid parentId) {
		// Passes null for every optional value, 0 for size and false for hidden, so the full
		// constructor's checks still apply.
		this(id, title, null,	type, null, null, null, null, null, null,	parentId, 0, false);
	}

	public LibraryItem(Guid id, String title, String description, StorageItemType type, String formatVersion, Guid parentId, boolean hidden) {
		this(id, title, description, type, formatVersion, null, null, null, null, null,	parentId, 0, hidden);
	}

	@JsonCreator
	public LibraryItem(@JsonProperty("id") Guid id, @JsonProperty("title") String title, @JsonProperty("description") String description,
			@JsonProperty("itemType") StorageItemType type, @JsonProperty("formatVersion") String formatVersion,
			@JsonProperty("createdBy") UserPrincipalRef createdBy, @JsonProperty("created") Date created,
			@JsonProperty("modifiedBy") UserPrincipalRef modifiedBy, @JsonProperty("modified") Date modified,
			@JsonProperty("accessed") Date accessed, @JsonProperty("parentId") Guid parentId, @JsonProperty("size") long size, @JsonProperty("hidden") boolean hidden) {
		// The title check below calls trim() directly, so a null title fails with a
		// NullPointerException and not the "empty" message.
		if (id == null) {
			throw new NullPointerException("id");
		}

		if(title.trim().isEmpty()) {
			throw new IllegalArgumentException("Title cannot be empty");
		}

		if(type == null){
			throw new NullPointerException("type");
		}

		// Only an item titled "root" in any case, such as "Root" or "ROOT", may have no parent.
		if (parentId == null && !title.equalsIgnoreCase("root")) {
			throw new NullPointerException("parentId");
		}

		if(size < 0) throw new IllegalArgumentException("Size cannot be negative");

		m_id = id;
		m_title = title;
        // A blank description such as "   " becomes null. Any other text is stored exactly as
        // given, without trimming.
        m_description = (description == null || description.trim().isEmpty()) ? null : description;
        m_itemType = type;
        m_formatVersion = (formatVersion == null || formatVersion.trim().isEmpty()) ? null : formatVersion;
		m_createdBy = createdBy;
		// The item keeps its own copies of the dates, so the caller can reuse or change its Date
		// objects without affecting it.
		m_created = (created == null ? null : new Date(created.getTime()));
		m_modifiedBy = modifiedBy;
		m_modified = (modified == null ? null : new Date(modified.getTime()));
		m_accessed = (accessed == null ? null : new Date(accessed.getTime()));
		m_parentId = parentId;
		m_size = size;
		this.m_hidden = hidden;
		// Marks the basic fields as present for isSet.
		m_fields.add(Fields.DEFAULT);
	}

	@Override
	public boolean equals(Object obj) {
        if(this == obj) return true;
        if(!(obj instanceof LibraryItem)) return false;

        LibraryItem other = (LibraryItem)obj;

        // An item with a null id, which only the no-arg constructor can produce, equals nothing
        // but itself.
        return m_id != null && m_id.equals(other.m_id);
	}

	public Date getAccessed() {
		// Returns a copy, so a caller that changes the result does not change the stored time.
		return m_accessed == null ? null : new Date(m_accessed.getTime());
	}

	public Date getCreated() {
		return m_created == null ? null : new Date(m_created.getTime());
	}

	public UserPrincipalRef getCreatedBy() {
		return m_createdBy;
	}

	public String getDescription() {
		return m_description;
	}

	public String getFormatVersion() {
		return m_formatVersion;
	}

	public Guid getId() {
		return m_id;
	}

	public StorageItemType getItemType() {
		return m_itemType;
	}

	public Date getModified() {
		return m_modified == null ? null : new Date(m_modified.getTime());
	}

	public UserPrincipalRef getModifiedBy() {
		return m_modifiedBy;
	}

	public Guid getParentId() {
		return m_parentId;
	}

	public Guid getContent() {
		return m_content;
	}

	public String getPath() {
		return m_path;
	}

	/**
	 * Returns the stored set itself, or null if setPermissions was never called; check
	 * isSet(Fields.PERMISSIONS) to tell the two apart.
	 */
	public Set<Permission> getPermissions() {
		return m_permissions;
	}

	public Collection<PropertyKeyValuePair> getProperties() {
		return m_properties;
	}

	public Set<RequiredItem> getRequiredItems() {
		return m_requiredItems;
	}

	public long getSize() {
		return m_size;
	}

	public String getTitle() {
		return m_title;
	}

	@Override
	public int hashCode() {
		// Agrees with equals: items with the same id get the same hash, and a null id hashes to 0.
		return m_id == null ? 0 : m_id.hashCode();
	}

	public boolean isHidden() {
		return this.m_hidden;
	}

	public boolean isSet(Fields field) {
		return this.m_fields.contains(field);
	}

	public void setCreatedBy(UserPrincipalRef createdBy) {
		this.m_createdBy = createdBy;
	}

	public void setModifiedBy(UserPrincipalRef modifiedBy) {
		this.m_modifiedBy = modifiedBy;
	}

	public void setPath(String path) {
		this.m_path = path;
		// Each section setter stores the value and then records its section. A null argument still
		// counts as set.
		this.m_fields.add(Fields.PATH);
	}

	public void setContent(Guid content) {
		this.m_content = content;
		this.m_fields.add(Fields.CONTENT);
	}

	public void setPermissions(Set<Permission> permissions) {
		this.m_permissions = permissions;
		this.m_fields.add(Fields.PERMISSIONS);
	}

	public void setProperties(Collection<PropertyKeyValuePair> properties) {
		this.m_properties = properties;
		this.m_fields.add(Fields.PROPERTIES);
	}

	public void setRequiredItems(Set<RequiredItem> items) {
		this.m_requiredItems = items;
		this.m_fields.add(Fields.DEPENDENDENCIES);
	}

	/**
	 * Unlike the constructor, this does not reject null, and it records nothing in m_fields.
	 */
	public void setParentId (Guid parentId) {
		this.m_parentId = parentId;
	}

	/**
	 * Only the basic fields are printed; path, content, permissions, properties and dependencies
	 * are left out. Null audit fields print as empty text, while a null description prints as
	 * "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("LibraryItem[");
		builder.append("\n  id: ").append(m_id);
		builder.append("\n  name: ").append(m_title);
		builder.append("\n  description: ").append(m_description);
		builder.append("\n  itemType: ").append(m_itemType);
		builder.append("\n  formatVersion: ").append(m_formatVersion);
		builder.append("\n  createdBy: ").append(m_createdBy != null ? m_createdBy : "");
		builder.append("\n  created: ").append(m_created != null ? m_created : "");
		builder.append("\n  modifiedBy: ").append(m_modifiedBy != null ? m_modifiedBy : "");
		builder.append("\n  modified: ").append(m_modified != null ? m_modified : "");
		builder.append("\n  accessed: ").append(m_accessed != null ? m_accessed : "");
		builder.append("\n  parentId: ").append(this.m_parentId);
		builder.append("\n  size: ").append(m_size);
		builder.append("\n]");
		return builder.toString();
	}
}
