package com.tortenex.ws.security;

import com.tortenex.server.util.StringUtil;

/**
 * <p>
 * Describes a SOAP service declared in the server configuration
 * </p>
 * <p>
 * The ServiceName must contain a dot (.) indicating that it is built from a service name and an operation name, for example:
 * 'UserDirectoryService.getPrincipal'. Operation name may be replaced with a wild card, for example 'UserDirectoryService.*'
 * </p>
 *
 */
public class ServiceName
{
	private final String m_service;
	private final String m_operation;
	private final boolean m_wildcardOperation;

	/**
	 * Constructs ServiceName objects.
	 *
	 * @param serviceName
	 *            Name of the service and operation, for example: 'UserDirectoryService.getPrincipal' or 'UserDirectoryService.*'
	 *
	 * @throws IllegalArgumentException
	 *             if the serviceName argument does not match the pattern service.method
	 */
	public ServiceName(String serviceName)
	{
		if (StringUtil.isEmpty(serviceName) || serviceName.indexOf(".") < 0)
		{
			throw new IllegalArgumentException("Illegal service name: does not match pattern service.method");
		}
		// The dot is escaped because split takes a regex. Only the first two segments are kept, so
		// "A.b.c" gives service "A" and operation "b".
		String[] parts = serviceName.split("\\" + ".");
		if (parts.length < 2)
		{
			throw new IllegalArgumentException("Illegal service name: does not match pattern service.method");
		}
		// An empty segment is stored as null, which equals and hashCode treat as a distinct value.
		// For example, ".op" has a null service.
		m_service = StringUtil.isEmpty(parts[0]) ? null : parts[0];
		m_operation = StringUtil.isEmpty(parts[1]) ? null : parts[1];
		// Only an operation of exactly "*" is a wildcard. "get*" matches literally.
		m_wildcardOperation = "*".equals(m_operation);
	}

	/**
	 * Returns the name of the service.
	 */
	public String getService()
	{
		return m_service;
	}

	/**
	 * The name of the operation
	 */
	public String getOperation()
	{
		return m_operation;
	}

	@Override
	public String toString()
	{
		// A null part prints as "null".
		return m_service + "." + m_operation;
	}

	/**
	 * Returns true if the specified operation matches the ServiceName
	 */
	public boolean matchesOperation(String operation)
	{
		// An empty operation never matches, even against a wildcard.
		if (StringUtil.isEmpty(operation))
		{
			return false;
		}

		if (m_wildcardOperation)
		{
			return true;
		}

		// Case-sensitive exact match.
		return m_operation.equals(operation);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// The wildcard flag is not hashed or compared because it follows from the operation. Two
		// names with equal parts therefore collapse to one set entry.
		result = prime * result + ((m_operation == null) ? 0 : m_operation.hashCode());
		result = prime * result + ((m_service == null) ? 0 : m_service.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ServiceName other = (ServiceName) obj;
		if (m_operation == null)
		{
			if (other.m_operation != null)
				return false;
		}
		else if (!m_operation.equals(other.m_operation))
			return false;
		if (m_service == null)
		{
			if (other.m_service != null)
				return false;
		}
		else if (!m_service.equals(other.m_service))
			return false;
		return true;
	}
}
