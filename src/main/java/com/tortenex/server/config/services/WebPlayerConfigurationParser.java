/*
 * Locates and parses the web player XML, then turns its root element into a
 * WebPlayerConfiguration. The service-manager constructor reads the server developer-mode flag and
 * fetches the WEB_PLAYER attachment as a zip. It then parses the first non-directory entry whose
 * name contains the configuration file name. A missing attachment, a missing entry or a caught
 * exception leaves the root null, so defaults apply. The other constructors parse a given
 * document, stream or file and let errors propagate. getConfiguration builds a fresh settings
 * object from the root, which may be null, and then applies the server developer flag.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.ws.attachment.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 *
 * Parses active configuration and returns WebPlayerConfiguration objects.
 */
public class WebPlayerConfigurationParser {
	private static final Logger s_log = LogManager.getLogger(WebPlayerConfigurationParser.class);
	private static final String CAPABILITY = "WEB_PLAYER";
	private static final String CONFIGURATION_FILE = "Tortenex.Dxp.Worker.Web.config";

	/**
	 * Only the service-manager constructor sets this. With the other constructors it stays false,
	 * so their getConfiguration always disables developer mode.
	 */
	private boolean developerModeEnabled = false;
	/**
	 * Either the validated "configuration" element or null; null makes every setting take its
	 * default.
	 */
	private final Element m_root;

	/**
	 * @param mgr instance of the server service configuration maintenance interface
	 * @param config instance of the server configuration
	 */
	public WebPlayerConfigurationParser(ServiceConfigurationManager mgr, ConfigurationProperties config) {
		// Retrieves server developer mode
		developerModeEnabled = config.getBoolean("general.developer-mode.enabled", false);
		if (developerModeEnabled)
			s_log.info("Server developer mode enabled");

		// Retrieves configuration file for WEB_PLAYER capability
		Element elem = null;
		// Without a manager no lookup happens, and the root stays null.
		if (mgr != null) {
			try {
				Attachment att = mgr.getConfigurationForServerService(CAPABILITY);
				if (att != null) {
					ZipInputStream is = null;
					try {
						is = new ZipInputStream(att.getInputStream());

						ZipEntry zipEntry = null;
						boolean fileFound = false;

						// getNextEntry positions the zip stream at the start of that entry's data,
						// so the builder below reads only the matching entry.
						while ((zipEntry = is.getNextEntry()) != null) {
							// A contains match accepts the file inside a subfolder of the zip. The
							// break means only the first match is parsed.
							if (!zipEntry.isDirectory() && zipEntry.getName().contains(CONFIGURATION_FILE)) {
								SAXBuilder builder = XMLUtil.createSAXBuilder();
								Document configuration = builder.build(XMLUtil.getReaderWithoutBOM(is));
								elem = init(configuration);
								s_log.debug("WEB_PLAYER specific configuration found and parsed");
								fileFound = true;
								break;
							}
						}

						if (!fileFound) {
							s_log.warn("WEB_PLAYER specific configuration file not found in active configuration, continuing with default values.");
						}
					} finally {
						// Runs on break, normal exit and exception, so the zip stream is closed on
						// every path.
						StreamUtil.close(is);
					}
				} else {
					s_log.info("No "+ CAPABILITY +" configuration defined for server, continuing with default values.");
				}
			} catch (ServiceConfigurationException| ConfigurationException | JDOMException | IOException e) {
				// Resets the local so a failure after parsing cannot pass a partial result to
				// m_root.
				elem = null;
				s_log.error("Failed to retrieve and parse the "+ CAPABILITY +" configuration for server, continuing with default values.", e);
			}
		}

		// m_root is final and must be assigned exactly once, so the local elem carries the result
		// out of the try and catch.
		m_root = elem;
	}

	/**
	 * @param document jdom Document representing the web configuration.
	 */
	public WebPlayerConfigurationParser(Document document) {
		m_root = init(document);
	}

	/**
	 * @param inputStream input stream with configuration xml
	 * @throws IOException If an I/O error occurs
	 */
	public WebPlayerConfigurationParser(InputStream inputStream) throws IOException {
		// Strips any byte-order mark before the SAX builder sees the input, then delegates to the
		// Reader constructor, which closes the reader.
		this(XMLUtil.getReaderWithoutBOM(inputStream));
	}

	/**
	 * @param file file with configuration xml
	 * @throws IOException If an I/O error occurs
	 */
	public WebPlayerConfigurationParser(File file) throws IOException {
		this(XMLUtil.getReaderWithoutBOM(file));
	}

	private WebPlayerConfigurationParser(Reader reader) {
		final SAXBuilder builder = XMLUtil.createSAXBuilder();
		try {
			final Document configuration = builder.build(reader);
			m_root = init(configuration);
		} catch (JDOMException e) {
			throw new ConfigurationParserException("Error parsing configuration properties XML", e);
		} catch (IOException e) {
			throw new ConfigurationParserException("Error reading configuration properties from file", e);
		} finally{
			// The reader is closed whether parsing succeeds or throws.
			StreamUtil.close(reader);
		}
	}

	private static Element init(Document document) {

		if (document == null) {
			throw new ConfigurationParserException("The configuration cannot be null");
		}

		Element root = document.getRootElement();
		// Rejects any document whose root is not named "configuration", even when it is
		// well-formed.
		if (!"configuration".equals(root.getName())) {
			throw new ConfigurationParserException(
			"Invalid configuration root element name: " + root.getName() + ". Expected 'configuration'");
		}
		return root;
	}

	public WebPlayerConfiguration getConfiguration() {
		if (m_root != null) {
			s_log.debug("Creating specific " + CAPABILITY + " configuration ");
		} else {
			s_log.debug("Creating default configuration for " + CAPABILITY + " capability.");
		}
		// A new object is built on each call, so calling setEnabled on one result does not affect
		// later results.
		WebPlayerConfiguration config = new WebPlayerConfiguration(new ParserElement(m_root));
		// Overwrites whatever "enabled" value the file's developerMode section held with the
		// server-wide flag.
		config.getDeveloperMode().setEnabled(developerModeEnabled);
		return config;
	}
}
