/*
 * Builds the effective configuration for one server from a document loaded through a wrapped
 * provider. It first checks that the site, local and operation attributes are used consistently.
 * It then merges in the elements tagged with this server's site name, and after that the elements
 * tagged with its server alias. After each merge it drops the remaining tagged elements, which
 * belong to other sites or servers. All steps change the same JDOM document in place, in the fixed
 * order set by loadConfiguration.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.util.List;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

/** This class builds a merged (union)
 * configuration from the local configuration. It uses an underlying
 * configuration database provider to user as source for the
 * configuration database.
 */

public class UnionConfigurationProvider
	implements ConfigurationProvider {
	
	private static final String CLASS = UnionConfigurationProvider.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);
	
	/**
	 * Supplies the raw document on every load; that document is changed in place and returned.
	 */
	private final ConfigurationProvider m_databaseProvider;
	/**
	 * When empty, the site merge is skipped, but every site-tagged element is still removed
	 * afterwards.
	 */
	private final String m_siteName;
	/**
	 * When empty, the local merge is skipped, but every local-tagged element is still removed
	 * afterwards.
	 */
	private final String m_serverAlias;
	
	public UnionConfigurationProvider(ConfigurationProvider databaseProvider, String siteName, String serverAlias) {
		m_databaseProvider = databaseProvider;
		m_siteName = siteName;
		m_serverAlias = serverAlias;
	}
	
	@Override
	public Document loadConfiguration()
		throws ConfigurationException {
		s_log.trace("Loading the local configuration");
		Document configuration = m_databaseProvider.loadConfiguration();
		// Validation throws before any change is made, so an invalid tag leaves the loaded
		// document untouched.
		validateConfigurationAttributes(configuration);
		applySiteConfiguration(configuration, m_siteName);
		// Must run before the local pass. The local override search skips only siblings tagged
		// 'local', so an element left over for another site could otherwise be picked as an
		// override target.
		removeSiteConfigurationElements(configuration);
		applyLocalConfiguration(configuration, m_serverAlias);
		removeLocalConfigurationElements(configuration);
		s_log.trace("Finished loading the local configuration");
		return configuration;
	}
	
	private static void applySiteConfiguration(Document configuration, String siteName) {
		if(StringUtil.isEmpty(siteName)) {
			return;
		}
		try {
			// The site name is bound as an XPath variable, not concatenated into the expression,
			// so quotes in the name cannot break it.
			XPath xpath = XPath.newInstance("//*[@site=$siteName]");
			xpath.setVariable("siteName", siteName);
			List<Element> siteConfiguration = xpath.selectNodes(configuration);
			if(siteConfiguration.size() > 0) {
				s_log.debug("Applying site specific configuration for the site '" + siteName + "'");
			}
			else {
				s_log.debug("No site specific configuration to apply for the site '" + siteName + "'");
			}
			for(Element element : siteConfiguration) {
				String operation = element.getAttributeValue("operation");
				if(operation == null) {
					throw new ConfigurationException("Element '" + element.getName() +
						"' has the 'site' attribute but lacks the 'operation' attribute");
				}
				else if("add".equals(operation)) {
					// An element that also carries 'local' keeps its operation, so the local pass
					// can still act on it.
					element.removeAttribute("site");
					if(element.getAttribute("local") == null) {
						element.removeAttribute("operation");
					}
				}
				else if("override".equals(operation)) {
					// JDOM's getChildren returns the live child list, so the set() below edits the
					// document directly.
					List<Element> siblings = element.getParentElement().getChildren();
					int index = siblings.indexOf(element);
					if(index == 0) {
						throw new ConfigurationException("Found no matching element to override");
					}
					// Walks back to the nearest preceding sibling with no 'site' attribute,
					// skipping any site-tagged siblings. Example: children [port, port site=x
					// operation=override] with site x give index 1. Sibling 0 is untagged and has
					// the same name, so the override replaces it, leaving one plain port.
					for(int i = index - 1; i >= 0; i--) {
						Element sibling = siblings.get(i);
						if (sibling.getAttributeValue("site") == null) {
							if(element.getName().equals(sibling.getName())) {
								// remove the site attribute from the overriding element.
								boolean hasLocal = element.getAttribute("local") != null;
								// The element stays where it is, still carrying 'local' and
								// 'operation', and the base sibling is kept, so the local pass
								// decides what happens next.
								if(hasLocal) {
									element.removeAttribute("site");
									// Do not remove the operation attribute from here.
									// It will be done by the code applying the local
									// configuration
								}
								else {
									// Detaching first is needed because JDOM will not add an
									// element that still has a parent. Since i is below the
									// element's own index, removing the element does not shift
									// position i.
									Element newElement = (Element)element.detach();
									newElement.removeAttribute("site");
									newElement.removeAttribute("operation");
									siblings.set(i, newElement);
								}
								break;
							}
							else {
								// Only the nearest untagged predecessor is compared; a different
								// name is an error, not a reason to keep searching.
								throw new ConfigurationException("Attempt to override element '" + sibling.getName() +
								"' with different element '" + element.getName() + "'");
							}
						}
						else {
							// Reached the first child with every predecessor site-tagged, so there
							// is no base element to replace.
							if(i == 0) {
								throw new ConfigurationException("Found no matching element to override");
							}
						}
					}
				}
				else {
					throw new ConfigurationException("Unknown operation: " + operation);
				}
			}
		} catch (JDOMException e) {
			throw new ConfigurationException("Unable to apply the local configuration", e);
		}
	}

	/**
	 * Same search as applySiteConfiguration but keyed on 'local'. Here an override always replaces
	 * its target and both tags are always dropped, because no later pass follows.
	 */
	private static void applyLocalConfiguration(Document configuration, String serverAlias) {
		if (StringUtil.isEmpty(serverAlias)) {
			return;
		}
		try {
			XPath xpath = XPath.newInstance("//*[@local=$serverAlias]");
			xpath.setVariable("serverAlias", serverAlias);
			List<Element> localConfiguration = xpath.selectNodes(configuration);
			if(localConfiguration.size() > 0) {
				s_log.debug("Applying server local configuration for the server with alias '" + serverAlias + "'");
			}
			else {
				s_log.debug("No server local configuration to apply for the server with alias '" + serverAlias + "'");				
			}
			for(Element element : localConfiguration) {
				String operation = element.getAttributeValue("operation");
				if(operation == null) {
					throw new ConfigurationException("Element '" + element.getName() +
						"' has the 'local' attribute but lacks the 'operation' attribute");
				}
				else if("add".equals(operation)) {
					element.removeAttribute("local");
					element.removeAttribute("operation");
				}
				else if("override".equals(operation)) {
					List<Element> siblings = element.getParentElement().getChildren();
					int index = siblings.indexOf(element);
					if(index == 0) {
						throw new ConfigurationException("Found no matching element to override");
					}
					for(int i = index - 1; i >= 0; i--) {
						Element sibling = siblings.get(i);
						if (sibling.getAttributeValue("local") == null) {
							if(element.getName().equals(sibling.getName())) {
								// remove the local attribute from the overriding element.
								Element newElement = (Element)element.detach();
								newElement.removeAttribute("local");
								newElement.removeAttribute("operation");
								siblings.set(i, newElement);
								break;
							}
							else {
								throw new ConfigurationException("Attempt to override element '" + sibling.getName() +
									"' with different element '" + element.getName() + "'");
							}
						}
						else {
							if(i == 0) {
								throw new ConfigurationException("Found no matching element to override");
							}
						}
					}
				}
				else {
					throw new ConfigurationException("Unknown operation: " + operation);
				}
			}
		} catch (JDOMException e) {
			throw new ConfigurationException("Unable to apply the local configuration", e);
		}
	}

	private static void removeSiteConfigurationElements(Document configuration)
		throws ConfigurationException {
		removeAttributedConfigurationElements(configuration, "site");
	}
	
	private static void removeLocalConfigurationElements(Document configuration)
		throws ConfigurationException {
		removeAttributedConfigurationElements(configuration, "local");
	}
	
	/**
	 * Selects every element still carrying the attribute and detaches it with its whole subtree.
	 * After the matching merge step these are only elements for other sites or servers, or all
	 * tagged ones when the name was empty.
	 */
	private static void removeAttributedConfigurationElements(Document configuration, String attribute)
		throws ConfigurationException	{
		try {
			XPath xpath = XPath.newInstance("//*[@" + attribute + "]");
			for(Element element : (List<Element>)xpath.selectNodes(configuration)) {
				// The guard avoids serialising the element when debug logging is off.
				if(s_log.isDebugEnabled()) {
					s_log.debug("Removing non applicable " + attribute + " configuration element (for property '" +
							getPropertyName(element) + "'):\n" +
							XMLUtil.createXMLOutputter().outputString(element));
				}
				element.detach();
			}
		}
		catch(JDOMException e) {
			throw new ConfigurationException("Unable to remove non-applicable local configuration elements", e);
		}
	}
	
	/**
	 * Builds a dotted path up to, but not including, the nearest 'configuration' ancestor, or up
	 * to the root if there is none. For example, type under clustering under configuration gives
	 * 'clustering.type'.
	 */
	private static String getPropertyName(Element element) {
		String s = element.getName();
		for(Element parentElement = element.getParentElement();
			parentElement != null && !"configuration".equals(parentElement.getName());
			parentElement = parentElement.getParentElement()) {
			s = parentElement.getName() + "." + s;
		}
		return s;
	}

	private static void validateConfigurationAttributes(Document configuration)
		throws ConfigurationException {
		try {
			s_log.trace("Validating local configuration elements");
			XPath xpath = XPath.newInstance(
				"//*[" +
				// - local or site without operation
				"(((@local or @site) and not(@operation)) " +
				"or " +
				// - non local/site with operation
				"(not(@local or @site) and @operation)) " +
				"or " +
				// - invalid operation
				"(@operation and not(@operation='add' or @operation='override'))" +
				"]");
			List<Element> invalidElements = xpath.selectNodes(configuration);
			// All offending elements are logged together before failing, so one run reports every
			// bad element, not just the first.
			if (!invalidElements.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Found invalid local configuration elements:\n");
				for (Element invalidElement : invalidElements) {
					sb.append(XMLUtil.createXMLOutputter().outputString(invalidElement));
				}
				s_log.error(sb.toString());
				throw new ConfigurationException("Found invalid local configuration elements");
			}
			s_log.trace("Local configuration elements successfully validated");
		}
		catch(JDOMException e) {
			throw new ConfigurationException("Unable to validate local configuration elements", e);
		}
	}
}
