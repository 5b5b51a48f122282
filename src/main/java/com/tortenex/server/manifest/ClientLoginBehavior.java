package com.tortenex.server.manifest;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java model of the {@code yui.dxp/login-dialog} element.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/dxp.xsd")
@XmlRootElement(name = "login-dialog")
@XmlAccessorType(XmlAccessType.FIELD)
public final class ClientLoginBehavior {
	/**
	 * Field access binds XML straight to these fields, bypassing the setters' checks. A null
	 * dialog or a day count below -1 can therefore arrive through unmarshalling. Elements absent
	 * from the XML keep these initial defaults.
	 */
	@XmlElement(name = "show-login-dialog")
	private ShowLoginDialog m_showLoginDialog = ShowLoginDialog.STANDARD;

	@XmlElement(name = "allow-work-offline")
	private boolean m_allowWorkOffline = true;

	@XmlElement(name = "allow-remember-me")
	private boolean m_allowRememberMe = true;

	/**
	 * -1 means no limit, and the manifest writes it as "infinite". The setter rejects anything
	 * lower.
	 */
	@XmlElement(name = "offline-days-permitted")
	private int m_offlineDaysPermitted = -1;

	@XmlElement(name = "allow-user-provided-credentials")
	private boolean m_allowUserProvidedCredentials = true;

	/**
	 * This field has no default, so it stays null until set. The setter turns null into "". The
	 * manifest omits the rss element in both cases.
	 */
	@XmlElement(name = "rss")
	private String m_rssFeedUrl;

	/**
	 * There is no setter, so only unmarshalling can change this value. It is read only through the
	 * deprecated getMinVersion.
	 */
	@XmlElement(name = "min-version")
	private String m_minVersion = "4.5.0";
	
	/**
	 * Stored as plain text with no format check.
	 */
	@XmlElement(name = "technical-min-version-cloud")
	private String m_techicalMinVersionCloud = "10.12";

	@XmlElement(name = "technical-min-version-standard")
	private String m_techicalMinVersionStandard = "10.12";

	/**
	 * Creates instance of this class.
	 */
	public ClientLoginBehavior() {
	}

	/**
	 * Creates instance of this class with the specified values.
	 * 
	 * @param showLoginDialog
	 *            value for the {@code show-login-dialog} property.
	 * @param allowWorkOffline
	 *            value for the {@code allow-work-offline} property.
	 * @param allowRememberMe
	 *            value for the {@code allow-remember-me} property.
	 * @param allowUserProvidedCredentials
	 *            value for the {@code allow-user-provided-credentials} property.
	 * @param offlineDaysPermitted
	 *            value for the {@code offline-days-permitted} property.
	 * @param rssFeedUrl
	 *            value for the {@code rss-feed-url} property. If null is provided, the empty string is
	 *            used
	 * @throws IllegalArgumentException
	 *             if {@code showLoginDialog} is null.
	 * @throws IllegalArgumentException
	 *             if {@code offlineDaysPermitted < -1}
	 */
	public ClientLoginBehavior(
		ShowLoginDialog showLoginDialog,
		boolean allowWorkOffline,
		boolean allowRememberMe,
		boolean allowUserProvidedCredentials,
		int offlineDaysPermitted,
		String rssFeedUrl) {
		// Goes through the setters so the same null and range checks apply. The three min-version
		// fields keep their defaults.
		setShowLoginDialog(showLoginDialog);
		setAllowWorkOffline(allowWorkOffline);
		setAllowRememberMe(allowRememberMe);
		setAllowUserProvidedCredentials(allowUserProvidedCredentials);
		setOfflineDaysPermitted(offlineDaysPermitted);
		setRssFeedUrl(rssFeedUrl);
	}

	/**
	 * Returns the value for the {@code show-login-dialog} property.
	 */
	public ShowLoginDialog getShowLoginDialog() {
		return m_showLoginDialog;
	}

	/**
	 * Sets the value for the {@code show-login-dialog} property.
	 * 
	 * @throws IllegalArgumentException
	 *             if {@code showLoginDialog} is null.
	 */
	public void setShowLoginDialog(ShowLoginDialog showLoginDialog) {
		if (showLoginDialog == null) {
			throw new IllegalArgumentException("The show-login-dialog property cannot be null");
		}
		m_showLoginDialog = showLoginDialog;
	}

	/**
	 * Returns the same field as getShowLoginDialog. The manifest servlet reads it through this
	 * name.
	 */
	public ShowLoginDialog getLoginDialogBehavior() {
		return m_showLoginDialog;
	}

	public boolean getAllowWorkOffline() {
		return m_allowWorkOffline;
	}

	public void setAllowWorkOffline(boolean value) {
		m_allowWorkOffline = value;
	}

	public boolean getAllowRememberMe() {
		return m_allowRememberMe;
	}

	public void setAllowRememberMe(boolean value) {
		m_allowRememberMe = value;
	}

	public boolean getAllowUserProvidedCredentials() {
		return m_allowUserProvidedCredentials;
	}

	public void setAllowUserProvidedCredentials(boolean value) {
		m_allowUserProvidedCredentials = value;
	}

	public int getOfflineDaysPermitted() {
		return m_offlineDaysPermitted;
	}

	public void setOfflineDaysPermitted(int value) {
		if (value < -1) {
			throw new IllegalArgumentException("The offline-days-permitted property cannot be less than -1");
		}
		m_offlineDaysPermitted = value;
	}

	public String getRssFeedUrl() {
		return m_rssFeedUrl;
	}

	public void setRssFeedUrl(String value) {
		// Null becomes "", so after this call the getter never returns null.
		m_rssFeedUrl = (value != null ? value : "");
	}

	/**
	 * Returns the technical min-version for standard (non-cloud) clients.
	 * 
	 * @return technical-min-version as a string
	 */
	public String getTechnicalMinVersionStandard() {
		return m_techicalMinVersionStandard;
	}
	
	/**
	 * Unlike setShowLoginDialog, any string is accepted here, null included.
	 */
	public void setTechnicalMinVersionStandard(String minVersion) {
		m_techicalMinVersionStandard =  minVersion;
	}

	/**
	 * Returns the technical min-version for cloud clients.
	 * 
	 * @return technical-min-version as a string
	 */
	public String getTechnicalMinVersionCloud() {
		return m_techicalMinVersionCloud;
	}

	public void setTechnicalMinVersionCloud(String minVersion) {
		m_techicalMinVersionCloud = minVersion;
	}

	@Deprecated
	public String getMinVersion() {
		return m_minVersion;
	}
}
