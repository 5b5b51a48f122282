package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the minimum and maximum (inclusive) versions to which a package is compatible, e.g.:
 * <code>
 * <compatibility>
 *   <min-version>1.0.0.0</min-version>
 *   <max-version>1.0.0.0</max-version>
 * </compatibility>
 * </code>
 * Versions are specified as four-tuples in the same way as the Version class.
 * Components of the four-tuple may also be replaced by the asterisk character
 * ('*'), thereby simulating infinity, e.g:
 * <code>
 * <compatibility>
 *   <min-version>1.0.*.*</min-version>
 *   <max-version>1.5.*.*</max-version>
 * </compatibility>
 * </code>
 * In addition to this, the <max-version> element may specify the 'relative ceiling'
 * marker by using the hash token ('#') in addition to the asterisk token, which
 * will restrict the match so that it is limited to the current component and lower
 * components of the same four-tuple, e.g:
 * <code>
 * <compatibility>
 *   <min-version>1.0.0.0</min-version>
 *   <max-version>#.*.*.*</max-version> // 1.x.x.x
 * </compatibility>
 * <compatibility>
 *   <min-version>1.0.1.0</min-version>
 *   <max-version>1.#.*.*</max-version> // 1.0.x.x
 * </compatibility>
 * </code>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientModuleCompatibility")
@XmlRootElement(name = "compatibility")
public class ClientModuleCompatibility {

	/**
	 * Parsed with the same rules as max-version, so '#' is also accepted here and copies the
	 * assembly's own component. A '*' here yields 0, the low bound.
	 */
	@XmlElement(name = "min-version", required = true)
	private String m_minVersion;

	/**
	 * Four dot-separated components are required; fewer makes the compatibility check throw.
	 */
	@XmlElement(name = "max-version", required = true)
	private String m_maxVersion;

	public String getMaxVersion() {
		return m_maxVersion;
	}

	public String getMinVersion() {
		return m_minVersion;
	}
}
