/*
 * Web-service reference to a group principal that both JAXB and Jackson can bind. Every
 * constructor funnels into the eight-argument one. That constructor passes the shared fields to
 * TortenexPrincipalRef and keeps only the immutable flag here.
 */
package com.tortenex.ws.userdir;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.util.Guid;

import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/10/userdir.xsd", name = "GroupPrincipal")
public final class GroupPrincipalRef extends TortenexPrincipalRef {

	/**
	 * Kept here; the other principal fields, including fixed, live in TortenexPrincipalRef.
	 */
	private boolean m_immutable;

	/*
	 * For JAXB
	 */
	public GroupPrincipalRef() {
	}

	/**
	 * Copies the server-side group's fields, including both the immutable and the fixed flag.
	 */
	public GroupPrincipalRef(final GroupPrincipalImpl principal) {
		this(principal.getGuid(), principal.getName(),
				principal.getDomainName(), principal.getExternalId(),
				principal.getDisplayName(), principal.getEmail(),
				principal.isImmutable(), principal.isFixed());
	}

	/**
	 * Delegates with a null display name.
	 */
	public GroupPrincipalRef(final Guid guid, final String name,
			final String domainName) {
		this(guid, name, domainName, null);
	}

	/**
	 * Leaves externalId and email null and sets both immutable and fixed to false.
	 */
	public GroupPrincipalRef(final Guid guid, final String name,
			final String domainName, final String displayName) {
		this(guid, name, domainName, null, displayName, null, false, false);

	}

	/**
	 * Jackson maps the JSON property id to the GUID and each other property to the parameter of
	 * the same name.
	 */
	@JsonCreator
	public GroupPrincipalRef(@JsonProperty("id") final Guid guid,
			@JsonProperty("name") final String name,
			@JsonProperty("domainName") final String domainName,
			@JsonProperty("externalId") final String externalId,
			@JsonProperty("displayName") final String displayName,
			@JsonProperty("email") final String email,
			@JsonProperty("immutable") final boolean immutable,
			@JsonProperty("fixed") final boolean fixed) {
		super(guid, name, domainName, externalId, displayName, email, fixed);
		m_immutable = immutable;
	}

	@Override
	public String getTypeName() {
		// Fixed type tag that tells group references apart from the user reference subtype.
		return "group";
	}

	public boolean isImmutable() {
		return m_immutable;
	}

	public void setImmutable(final boolean immutable) {
		m_immutable = immutable;
	}
}
