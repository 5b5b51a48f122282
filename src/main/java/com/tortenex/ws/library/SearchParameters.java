/*
 * Mutable search request, bound to XML through its fields rather than its getters. A fresh
 * instance uses expression "*", empty type and location sets, includeHiddenItems false, at most
 * 100 results, order NONE and ascending sort. Setters replace these values, and the add methods
 * grow the current sets.
 */
package com.tortenex.ws.library;

import com.tortenex.server.util.Guid;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType( name = "SearchParameters", namespace = "http://tortenex.tibco.com/ws/2008/11/library.xsd" )
@XmlAccessorType( XmlAccessType.FIELD )
public class SearchParameters {
	private static final int DEFAULT_MAX_RESULTS = 100;

	/**
	 * Because binding goes through the fields, these initial values remain whenever an element is
	 * absent from the input.
	 */
	@XmlElement( name = "types", required = false )
	private Set<StorageItemType> m_types = new HashSet<StorageItemType>();
	@XmlElement( name = "locations", required = false )
	private Set<Guid> m_locations = new HashSet<Guid>();
	@XmlElement( name = "expression", required = false )
	private String m_expression = "*";
	@XmlElement( name = "includeHiddenItems", required = false )
	private boolean m_includeHiddenItems;
	@XmlElement( name = "maxResults", required = false )
	private int m_maxResults = DEFAULT_MAX_RESULTS;
	@XmlElement( name = "orderBy", required = false )
	private PropertyName m_orderBy = PropertyName.NONE;
	@XmlElement( name = "sortMode", required = false )
	private SortMode m_sortMode = SortMode.ASC;

	public SearchParameters() {
	}

	public void addLocation( Guid location ) {
		m_locations.add( location );
	}

	public void addType( StorageItemType type ) {
		m_types.add( type );
	}

	public String getExpression() {
		return m_expression;
	}

	public boolean getIncludeHiddenItems() {
		return m_includeHiddenItems;
	}

	public Set<Guid> getLocations() {
		return m_locations;
	}

	public int getMaximumNumberOfResults() {
		return m_maxResults;
	}

	public PropertyName getOrderBy() {
		return m_orderBy;
	}

	public SortMode getSortMode() {
		return m_sortMode;
	}

	public Set<StorageItemType> getTypes() {
		return m_types;
	}

	/**
	 * Zero is accepted; only negative counts throw.
	 */
	public void setMaximumNumberOfResults( int maxResults ) {
		if( maxResults < 0 )
			throw new IllegalArgumentException( "Maximum number of results cannot be less than 0." );
		m_maxResults = maxResults;
	}

	/**
	 * Rejects only null and the empty string, so a blank string such as " " is stored.
	 */
	public void setExpression( String expression ) {
		if( expression == null )
			throw new NullPointerException( "expression" );
		if( expression.length() == 0 )
			throw new IllegalArgumentException( "expression cannot be empty." );
		
		m_expression = expression;
	}

	public void setIncludeHiddenItems( boolean includeHiddenItems ) {
		m_includeHiddenItems = includeHiddenItems;
	}

	/**
	 * Stores the caller's set itself, so later addLocation calls also change that set.
	 */
	public void setLocations( Set<Guid> locations ) {
		if( locations == null )
			throw new NullPointerException( "locations" );
		
		m_locations = locations;
	}

	/**
	 * No null check here, unlike the set-valued setters, and the same holds for setSortMode.
	 */
	public void setOrderBy( PropertyName orderBy ) {
		m_orderBy = orderBy;
	}

	public void setSortMode( SortMode sortMode ) {
		m_sortMode = sortMode;
	}

	/**
	 * Keeps the caller's set, so addType afterwards also modifies it.
	 */
	public void setTypes( Set<StorageItemType> types ) {
		if( types == null )
			throw new NullPointerException( "types" );
		
		m_types = types;
	}
	
	@Override
	public String toString() {
		return "SearchParameters [m_expression=" + m_expression + ", m_types=" + m_types + ", m_locations="
				+ m_locations + ", m_includeHiddenItems=" + m_includeHiddenItems + ", m_maxResults=" + m_maxResults
				+ ", m_orderBy=" + m_orderBy + ", m_sortMode=" + m_sortMode + "]";
	}
}
