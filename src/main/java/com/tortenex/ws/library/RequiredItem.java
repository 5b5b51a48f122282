/*
 * Dependency entry that names a required item by Guid, with an optional description and flags for
 * cascading delete and resolution. The original id is kept in memory but left out of XML. Equality
 * and hashing depend on the item Guid alone.
 */
package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "RequiredItem", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd" )
public class RequiredItem {
	/**
	 * Null descriptions skip this check; a 251-character description is rejected.
	 */
	private static final int MAX_DESCRIPTION_LENGTH = 250;
	
	@XmlElement( name="item", required= true )
	private Guid m_item;
	@XmlElement( name="description", required=false )
	private String m_description;
	@XmlElement( name="cascadingDelete", required=true )
	private boolean m_cascadingDelete;
	@XmlElement( name="resolved", required=true )
	private boolean m_resolved;
	/**
	 * Marked XmlTransient, so this value is lost on an XML round trip.
	 */
	@XmlTransient
	private Guid m_originalId;

	@Deprecated
	public RequiredItem() {}
	
	/**
	 * Both shorter constructors delegate to the five-argument one with resolved set to false.
	 */
	public RequiredItem( Guid item, String description, boolean cascadingDelete ) throws StorageException {
		this( item, description, cascadingDelete, false, null );
	}

	public RequiredItem( Guid item, String description, boolean cascadingDelete, Guid originalId ) throws StorageException {
		this( item, description, cascadingDelete, false, originalId );
	}
	
	public RequiredItem( Guid item, String description, boolean cascadingDelete, boolean resolved, Guid originalId ) throws StorageException {
		if( item == null )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The item cannot be null." );
		if( description != null && description.length() > MAX_DESCRIPTION_LENGTH )
			throw new StorageException( StorageException.Fault.ILLEGAL_ARGUMENT, "The length of the description cannot be more than " + MAX_DESCRIPTION_LENGTH + " characters" );
		
		m_item = item;
		m_description = description;
		m_cascadingDelete = cascadingDelete;
		m_resolved = resolved;
		m_originalId = originalId;
	}
	public Guid getItem() {
		return m_item;
	}
	public boolean cascadingDelete() {
		return m_cascadingDelete;
	}
	public String getDescription() {
		return m_description;
	}
	public boolean isResolved() {
		return m_resolved;
	}
	public Guid getOriginalId() {
		return m_originalId;
	}
	
	/**
	 * Hashes only m_item so that it stays consistent with equals. Two entries for the same Guid
	 * with different descriptions or flags are equal, so a HashSet keeps only the first one added.
	 */
	@Override
	public int hashCode() {
		return m_item.hashCode();
	}
	
	@Override
	public boolean equals( Object obj ) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// Requires the exact same class, so an instance of a subclass never equals a plain
		// RequiredItem.
		if ( getClass() != obj.getClass() )
			return false;
		RequiredItem other = (RequiredItem)obj;
		return m_item.equals( other.m_item );
	}
	
	@Override
	public String toString() {
		return "RequiredItem [m_item=" + m_item + ", m_description=" + m_description + ", m_cascadingDelete="
				+ m_cascadingDelete + ", m_resolved=" + m_resolved + ", m_originalId=" + m_originalId + "]";
	}
}
