/*
 * Stores the configuration XML tree as flat rows in the CONFIGURATION table and rebuilds the tree
 * from those rows. Loading reads the rows ordered by ITEM_LEVEL and turns each one into an
 * element, attribute or namespace declaration. It links each to its parent through PARENT_ID,
 * moves known sections of the root into a fixed order and stamps version attributes read from
 * SN_VERSION. It then rejects empty or mixed-content trees. Saving walks the tree depth first into
 * rows with fresh ids and replaces the whole table inside one transaction.
 */
package com.tortenex.server.config;

import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.sql.DataSource;

import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;

/**
 * Configuration provider that reads and writes the configuration in the legacy CONFIGURATION table.
 *
 */
public class LegacyDatabaseConfigurationProvider implements WritableConfigurationProvider {
	
	/**
	 * Codes stored in ITEM_TYPE; loading and saving must use the same values, and any other code
	 * makes buildConfiguration throw.
	 */
	private static final int ITEM_TYPE_ELEMENT = 0;
	private static final int ITEM_TYPE_ATTRIBUTE = 1;
	private static final int ITEM_TYPE_NAMESPACE_DECLARATION = 2;
	
	/**
	 * Number of queued inserts sent per executeBatch call in storeConfiguration.
	 */
	private static final int BATCH_SIZE = 100;
	
	/**
	 * Each load or save borrows its own connection from this source and closes it before
	 * returning.
	 */
	private final DataSource m_dataSource;
	
	public LegacyDatabaseConfigurationProvider(DataSourceManager dataSourceManager) {
		this(dataSourceManager.getDataSource());
	}
	
	public LegacyDatabaseConfigurationProvider(DataSource dataSource) {
		m_dataSource = dataSource;
	}

	@Override
	public Document loadConfiguration() throws ConfigurationException {
		// The two reads use separate connections, so they are not one consistent snapshot of the
		// database.
		List<ConfigurationEntry> entries = loadConfigurationEntries();
		ConfigurationVersion configVersion = loadConfigurationVersion();
		return validateConfiguration(buildConfiguration(entries, configVersion));
	}
	
	@SuppressWarnings("unchecked")
	private Document validateConfiguration(Document configuration) throws ConfigurationException {
		// A root with no child elements counts as empty, even if it has text or attributes.
		if (configuration.getRootElement().getChildren().isEmpty()) {
			throw new ConfigurationException("The configuration is empty");
		}
		
		// ElementFilter makes getDescendants visit every element below the root at any depth,
		// skipping text and other content.
		Iterator<Element> descendants = configuration.getRootElement().getDescendants(new ElementFilter());
		while (descendants.hasNext()) {
			Element element = descendants.next();
			// An element may hold child elements or non-blank text, but not both. Whitespace
			// between child elements passes because getTextTrim returns it as empty.
			if (element.getChildren().size() > 0 && !StringUtil.isEmpty(element.getTextTrim())) {
				throw new ConfigurationException("Invalid configuration property hierarchy");
			}
		}
		
		return configuration;
	}

	private Document buildConfiguration(List<ConfigurationEntry> entries, ConfigurationVersion configVersion) throws ConfigurationException {
		if (entries.isEmpty()) {
			throw new ConfigurationException("No configuration found");
		}
		
		// first pass, create all objects, keep references to them
		HashMap<String, Element> elements = new HashMap<String, Element>();
		HashMap<String, Attribute> attributes = new HashMap<String, Attribute>();
		HashMap<String, Namespace> namespaces = new HashMap<String, Namespace>();
		// Objects are keyed by ITEM_ID so the second pass can find any parent, whatever the row
		// order. If two rows share an ITEM_ID, the later one replaces the earlier one in the map.
		for (ConfigurationEntry entry : entries) {
			switch (entry.m_itemType) {
			case ITEM_TYPE_ELEMENT:
				Element element = new Element(entry.m_itemName);
				if (entry.m_isCDATA) {
					// When CONTAINS_XML was positive, the value is kept as a CDATA section instead
					// of plain text.
					element.setContent(new CDATA(entry.m_itemValue));
				}
				else {
					element.setText(entry.m_itemValue);
				}
				elements.put(entry.m_itemId, element);
				break;
				
			case ITEM_TYPE_ATTRIBUTE:
				Attribute attribute = new Attribute(entry.m_itemName, entry.m_itemValue);
				attributes.put(entry.m_itemId, attribute);
				break;
				
			case ITEM_TYPE_NAMESPACE_DECLARATION:
				// The name column holds the prefix and the value column holds the URI.
				Namespace namespace = Namespace.getNamespace(entry.m_itemName, entry.m_itemValue);
				namespaces.put(entry.m_itemId, namespace);
				break;
				
			default:
				throw new ConfigurationException(String.format("The type %s is invalid for element with id '%s'", entry.m_itemType, entry.m_itemId));
			}
		}
		
		// second pass, link objects to their parents, assumes items are sorted according to ASC ITEM_LEVEL
		Element root = null;
		for (ConfigurationEntry entry : entries) {
			// The lookup fails for a root row, whose PARENT_ID is null or the empty string written
			// by storeConfiguration. It also fails for any row whose parent id is not an element
			// id. Each such row is taken as the root, so the last one in the list wins.
			Element parent = elements.get(entry.m_parentId);
			if (parent == null) {
				root = elements.get(entry.m_itemId);
				continue;
			}
			
			switch (entry.m_itemType) {
			case ITEM_TYPE_ELEMENT:
				Element element = elements.get(entry.m_itemId);
				// Children are appended in list order, so siblings keep the order the query
				// returned them in.
				parent.addContent(element);
				break;
				
			case ITEM_TYPE_ATTRIBUTE:
				Attribute attribute = attributes.get(entry.m_itemId);
				parent.setAttribute(attribute);
				break;
				
			case ITEM_TYPE_NAMESPACE_DECLARATION:
				Namespace namespace = namespaces.get(entry.m_itemId);
				parent.addNamespaceDeclaration(namespace);
				break;
				
			default:
				throw new ConfigurationException(String.format("The type %s is invalid for element with id '%s'", entry.m_itemType, entry.m_itemId));
			}
		}
		return cleanupConfiguration(root, configVersion);
	}
	
	/**
	 * Builds a new root named configuration whose first children are the listed sections in this
	 * fixed order, each only if present. They are followed by all remaining content of the old
	 * root in its original order. getChild returns only the first child of that name in no
	 * namespace, so a second element with the same name lands among the remaining content.
	 * Attributes and namespace declarations of the old root are not copied; only the two version
	 * attributes are set.
	 */
	private Document cleanupConfiguration(Element dirtyRoot, ConfigurationVersion configVersion) {
		//
		// Fix sort order
		// 
		Content authentication = dirtyRoot.getChild("authentication");
		Content loadBalancerAuthentication = dirtyRoot.getChild("load-balancer-authentication");
		Content userdir = dirtyRoot.getChild("userdir");
		Content impersonationConfig = dirtyRoot.getChild("impersonation-config");
		Content dataSourceTemplates = dirtyRoot.getChild("data-source-templates");
		Content informationModel = dirtyRoot.getChild("information-model");
		Content clientManifest = dirtyRoot.getChild("client-manifest");
		Content settings = dirtyRoot.getChild("settings");
		Content securityService = dirtyRoot.getChild("security-service");
		Content parameters = dirtyRoot.getChild("parameters");
		
		Element cleanRoot = new Element("configuration");
		if (authentication != null) cleanRoot.addContent(authentication.detach());
		if (loadBalancerAuthentication != null) cleanRoot.addContent(loadBalancerAuthentication.detach());
		if (userdir != null) cleanRoot.addContent(userdir.detach());
		if (impersonationConfig != null) cleanRoot.addContent(impersonationConfig.detach());
		if (dataSourceTemplates != null) cleanRoot.addContent(dataSourceTemplates.detach());
		if (informationModel != null) cleanRoot.addContent(informationModel.detach());
		if (clientManifest != null) cleanRoot.addContent(clientManifest.detach());
		if (settings != null) cleanRoot.addContent(settings.detach());
		if (securityService != null) cleanRoot.addContent(securityService.detach());
		if (parameters != null) cleanRoot.addContent(parameters.detach());
		
		// Add all other elements
		@SuppressWarnings("unchecked")
		List<Content> remainingContent = (List<Content>)dirtyRoot.removeContent();
		// removeContent empties the old root and returns everything still in it, already without a
		// parent. This lets the content be added to the new root, which would not be allowed while
		// it was still attached.
		cleanRoot.addContent(remainingContent);
		
		// Set version attributes
		cleanRoot.setAttribute("tortenex-version", configVersion.getTortenexVersion());
		cleanRoot.setAttribute("schema-version", configVersion.getSchemaVersion());

		return new Document(cleanRoot);
	}

	/**
	 * Version pair written to the root as tortenex-version and schema-version.
	 */
	private static class ConfigurationVersion {
		
		private String m_tortenexVersion;
		private String m_schemaVersion;
		
		/**
		 * Used when SN_VERSION returns no rows.
		 */
		ConfigurationVersion() {
			m_tortenexVersion = "X.Y";
			m_schemaVersion = "Z";
		}

		ConfigurationVersion(String tortenexVersion, String schemaVersion) {
			m_tortenexVersion = tortenexVersion;
			m_schemaVersion = schemaVersion;
		}

		public String getTortenexVersion() {
			return m_tortenexVersion;
		}

		public String getSchemaVersion() {
			return m_schemaVersion;
		}
	}

	/**
	 * Only the first row of SN_VERSION is read; any further rows are ignored.
	 */
	private ConfigurationVersion loadConfigurationVersion() throws ConfigurationException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = m_dataSource.getConnection();
			stmt = connection.prepareStatement("select * from SN_VERSION");
			
			rs = stmt.executeQuery();
			if (rs.next()) {
				int tortenexVersionIndex = rs.findColumn("TORTENEX_VERSION");
				// -1 marks a missing SCHEMA_VERSION column. findColumn throws SQLException for an
				// unknown column, and that exception is swallowed here, so a table without the
				// column yields an empty schema version.
				int schemaVersionIndex = -1;
				try {
					schemaVersionIndex = rs.findColumn("SCHEMA_VERSION");
				} catch (SQLException ignored) {}
				
				String tortenexVersion = rs.getString(tortenexVersionIndex);
				String schemaVersion = (schemaVersionIndex >= 0) ? rs.getString(schemaVersionIndex) : "";
				return new ConfigurationVersion(tortenexVersion, schemaVersion);
			}				
			return new ConfigurationVersion();
				
		} catch (SQLInvalidAuthorizationSpecException e) {
			// This subclass of SQLException must be caught before the general handler to get its
			// own message.
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Could not retrieve tortenex and schema version from the database",
					e);
		} finally {
			// Closes whatever was opened, including after the early return inside the try.
			ConnectionUtil.close(connection, stmt, rs);
		}
	}

	
	private List<ConfigurationEntry> loadConfigurationEntries() throws ConfigurationException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = m_dataSource.getConnection();
						
			// Ordering by ITEM_LEVEL puts parents before their children, with the root at level 0
			// first. PARENT_PATH and ITEM_LEVEL themselves are not selected.
			stmt = connection.prepareStatement("select ITEM_ID, PARENT_ID, ITEM_NAME, ITEM_VALUE, ITEM_TYPE, CONTAINS_XML from CONFIGURATION order by ITEM_LEVEL");
			rs = stmt.executeQuery();
			
			List<ConfigurationEntry> entries = new ArrayList<ConfigurationEntry>();
			while (rs.next()) {
				ConfigurationEntry entry = createConfigurationEntry(rs);
				entries.add(entry);
			}
			return entries;
			
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Could not read configuration properties from the database",
					e);
		} finally {
			ConnectionUtil.close(connection, stmt, rs);
		}
	}
	
	/**
	 * The column indexes follow the select list order in loadConfigurationEntries, so both places
	 * must change together. getInt returns 0 for SQL NULL, so a null ITEM_TYPE reads as an element
	 * and a null CONTAINS_XML reads as no CDATA.
	 */
	private static ConfigurationEntry createConfigurationEntry(ResultSet rs) throws SQLException {
		String itemId = rs.getString(1);
		String parentId = rs.getString(2);
		String itemName = rs.getString(3);
		String itemValue = rs.getString(4);
		int itemType = rs.getInt(5);
		int isCDATA = rs.getInt(6);
		return new ConfigurationEntry(itemId, parentId, itemName, itemValue, itemType, isCDATA);
	}

	@Override
	public void saveConfiguration(Document configuration, String comment) throws ConfigurationException {
		List<ConfigurationEntry> entries = buildConfigurationEntries(configuration);
		// The version is taken from the root attributes of the given document. Those attributes
		// are also written as ordinary attribute rows by buildConfigurationEntries.
		ConfigurationVersion configVersion = getConfigurationVersion(configuration);
		storeConfiguration(entries, configVersion);
	}

	private List<ConfigurationEntry> buildConfigurationEntries(Document configuration) throws ConfigurationException {
		List<ConfigurationEntry> entries = new ArrayList<ConfigurationEntry>();
		
		// The root gets no parent id, no parent path and level 0.
		addConfigurationEntries(entries, null, null, 0, configuration.getRootElement());
		
		return entries;
	}
	
	/**
	 * Adds the element row first, then its attributes, then its namespace declarations, then its
	 * child elements recursively, all at one level deeper. For example, with root configuration
	 * holding settings, the root gets level 0 and path /configuration. The settings row gets
	 * parent path /configuration and level 1. Its children get parent path /configuration/settings
	 * and level 2.
	 */
	@SuppressWarnings("unchecked")
	private void addConfigurationEntries(List<ConfigurationEntry> entries, String parentId, String parentPath, int itemLevel, Element element) {
		String itemName = element.getName();
		String itemValue = element.getTextTrim();
		// Blank or whitespace-only text is stored as NULL rather than as an empty string.
		if (StringUtil.isEmpty(itemValue)) {
			itemValue = null;
		}
		
		// The CDATA flag is always false here, so CDATA content is saved and reloaded as plain
		// text.
		ConfigurationEntry entry = new ConfigurationEntry(parentId, parentPath, itemName, itemValue, ITEM_TYPE_ELEMENT, false, itemLevel);
		entries.add(entry);

		String itemPath = (parentPath != null) ? (parentPath + "/" + itemName) : ("/" + itemName);
		
		int childLevel = itemLevel + 1;
		for (Attribute attribute : (List<Attribute>)element.getAttributes()) {
			addConfigurationEntries(entries, entry.m_itemId, itemPath, childLevel, attribute);
		}
		
		for (Namespace namespace : (List<Namespace>)element.getAdditionalNamespaces()) {
			addConfigurationEntries(entries, entry.m_itemId, itemPath, childLevel, namespace);
		}
		
		for (Element child : (List<Element>)element.getChildren()) {
			addConfigurationEntries(entries, entry.m_itemId, itemPath, childLevel, child);
		}
	}
	
	private void addConfigurationEntries(List<ConfigurationEntry> entries, String parentId, String parentPath, int itemLevel, Attribute attribute) {
		String itemName = attribute.getName();
		String itemValue = attribute.getValue();
		ConfigurationEntry entry = new ConfigurationEntry(parentId, parentPath, itemName, itemValue, ITEM_TYPE_ATTRIBUTE, false, itemLevel);
		entries.add(entry);
	}

	private void addConfigurationEntries(List<ConfigurationEntry> entries, String parentId, String parentPath, int itemLevel, Namespace namespace) {
		String itemName = namespace.getPrefix();
		String itemValue = namespace.getURI();
		ConfigurationEntry entry = new ConfigurationEntry(parentId, parentPath, itemName, itemValue, ITEM_TYPE_NAMESPACE_DECLARATION, false, itemLevel);
		entries.add(entry);
	}

	private ConfigurationVersion getConfigurationVersion(Document configuration) throws ConfigurationException {
		Element root = configuration.getRootElement();
		String tortenexVersion = root.getAttributeValue("tortenex-version");
		String schemaVersion = root.getAttributeValue("schema-version");
		return new ConfigurationVersion(tortenexVersion, schemaVersion);
	}
	
	/**
	 * The delete and all inserts run with auto-commit off, so they commit together or are rolled
	 * back together when a SQLException occurs.
	 */
	private void storeConfiguration(List<ConfigurationEntry> entries, ConfigurationVersion configVersion) throws ConfigurationException {
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			connection = m_dataSource.getConnection();
			connection.setAutoCommit(false);
			
			stmt = connection.prepareStatement("delete from CONFIGURATION");
			stmt.execute();
			// The delete statement is closed before the variable is reused. Nulling it stops the
			// finally block from closing it a second time.
			ConnectionUtil.close(null, stmt, null);
			stmt = null;
			
			stmt = connection.prepareStatement("insert into CONFIGURATION (ITEM_ID, PARENT_ID, PARENT_PATH, ITEM_NAME, ITEM_VALUE, ITEM_TYPE, CONTAINS_XML, ITEM_LEVEL) values(?, ?, ?, ?, ?, ?, ?, ?)");
			int rowCount = 0;
			for (ConfigurationEntry entry : entries) {
				stmt.setString(1, entry.m_itemId);
				// A null parent id or path is written as an empty string. On load no element has
				// that id, so the row is treated as the root.
				stmt.setString(2, (entry.m_parentId != null) ? entry.m_parentId : "");
				stmt.setString(3, (entry.m_parentPath != null) ? entry.m_parentPath : "");
				stmt.setString(4, entry.m_itemName);
				stmt.setString(5, entry.m_itemValue);
				stmt.setInt(6, entry.m_itemType);
				stmt.setInt(7, (entry.m_isCDATA) ? 1 : 0);
				stmt.setInt(8, entry.m_itemLevel);
				stmt.addBatch();
				
				// The batch is flushed every 100 rows. With 250 entries, flushes happen at 100 and
				// 200, and the remaining 50 are sent by the check after the loop. With exactly 200
				// entries, that check finds 0 left and skips the extra call.
				if (++rowCount % BATCH_SIZE == 0) {
					stmt.executeBatch();
				}
			}
			if (rowCount % BATCH_SIZE > 0) {
				stmt.executeBatch();
			}
			
			connection.commit();
			
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			if (connection != null) {
				try {
					connection.rollback();
				} catch (SQLException e2) {
					throw new ConfigurationException("Could not save configuration properties to the database, error rolling back batch insert: " + e2.toString(), e);
				}
			}
			throw new ConfigurationException("Could not save configuration properties to the database",
					e);
		} finally {
			ConnectionUtil.close(connection, stmt, rs);
		}
	}

	/**
	 * One flattened tree node. Its parent link is an id, not an object reference, so the tree must
	 * be rebuilt by lookup.
	 */
	private static final class ConfigurationEntry {
		private final String m_itemId;
		private final String m_parentId;
		private final String m_parentPath;
		private final String m_itemName;
		private final String m_itemValue;
		private final int m_itemType;
		private final boolean m_isCDATA;
		private final int m_itemLevel;
		
		/**
		 * Used when loading. The row's own id is kept, while the path and level are not read and
		 * are left as null and 0. Any positive CONTAINS_XML value means CDATA.
		 */
		private ConfigurationEntry(String itemId, String parentId, String itemName, String itemValue, int itemType, int isCDATA) {
			m_itemId = itemId;
			m_parentId = parentId;
			m_parentPath = null;
			m_itemName = itemName;
			m_itemValue = itemValue;
			m_itemType = itemType;
			m_isCDATA = (isCDATA > 0) ? true : false;
			m_itemLevel = 0;
		}

		private ConfigurationEntry(String parentId, String parentPath, String itemName, String itemValue, int itemType, boolean isCDATA, int itemLevel) {
			// Used when saving. Each entry gets a new Guid, so ids change on every save.
			m_itemId = new Guid().toString();
			m_parentId = parentId;
			m_parentPath = parentPath;
			m_itemName = itemName;
			m_itemValue = itemValue;
			m_itemType = itemType;
			m_isCDATA = isCDATA;
			m_itemLevel = itemLevel;
		}
	}
}
