package com.tortenex.ws.deployments;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Used for serializing / deserializing the header of a package.
 * 
 */
public final class MetadataSerializer {
	private final static String CLASS = MetadataSerializer.class.getName();

	private static final Logger s_log = LogManager.getLogger(CLASS);

	private static final int DEFAULT_BUF_SIZE = 4096;

	/**
	 * The entry name is matched case-insensitively on read and written exactly like this on write.
	 */
	private static final String METADATA_XML = "Metadata.xml";

	private static final String MODULE_XML = "module.xml";

	/**
	 * The leading space is part of the text removed, so no double space remains inside the start
	 * tag. Removing the default namespaces lets the document bind as if it had no namespace.
	 */
	private static final String PACKAGE_NAMESPACE = " xmlns=\"http://www.tortenex.com/schemas/deployment/package1.0.xsd\"";

	private static final String DISTRIBUTION_NAMESPACE = " xmlns=\"http://www.tortenex.com/schemas/deployment/distribution1.0.xsd\"";

	private static final String TYPE_NAMESPACE = " xmlns=\"http://www.tortenex.com/schemas/deployment/types1.0.xsd\"";

	private static final String UTF8 = "utf-8";

	private MetadataSerializer() {}

	/**
	 * Creates an object of the specified type from the metadata entry in the zipStream. The stream is consumed.
	 * 
	 * @param zipStream the stream to read data from
	 * @param type the type to deserialize the object into
	 * @return the object
	 * @throws ClientDeploymentException if the data is invalid
	 * @throws IOException if an I/O error occurs
	 * @throws JAXBException if the metadata cannot be deserialized
	 * @throws SAXException on parsing errors
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Metadata> T deserialize(final ZipInputStream zipStream, final Class<T> type)
			throws IOException, ClientDeploymentException, JAXBException, SAXException {
		ZipEntry zipEntry = null;
		ByteArrayOutputStream moduleXml = null;

		T result = null;
		// Every entry is read. If several match Metadata.xml, the last one wins. module.xml is
		// only buffered, for the pre-3.0 fallback below.
		while ((zipEntry = zipStream.getNextEntry()) != null) {
			if (METADATA_XML.equalsIgnoreCase(zipEntry.getName())) {
				ByteArrayOutputStream metadataXml = new ByteArrayOutputStream();
				pump(zipStream, metadataXml);
				
				String metadataXmlString = metadataXml.toString(UTF8);
				StringBuilder sb = new StringBuilder(metadataXml.toString(UTF8));
				// A cheap check: it rejects only when neither "Distribution" nor "Package" appears
				// anywhere in the text.
				if ((sb.indexOf("Distribution") < 0) && (sb.indexOf("Package") < 0)) {
					throw new ClientDeploymentException(ClientDeploymentException.Keys.INVALID_FILE, "The metadata.xml file is invalid.");
				}
				
				// Drop the default namespaces before deserializing.
				metadataXmlString = metadataXmlString.replaceAll(PACKAGE_NAMESPACE, "");
				metadataXmlString = metadataXmlString.replaceAll(DISTRIBUTION_NAMESPACE, "");
				metadataXmlString = metadataXmlString.replaceAll(TYPE_NAMESPACE, "");
				
				// The cleaned string is re-encoded as UTF-8, matching the charset it was decoded
				// with.
				result = (T) JAXBTool.deserialize(new ByteArrayInputStream(metadataXmlString.getBytes(UTF8)), type, false);
			} else if (MODULE_XML.equalsIgnoreCase(zipEntry.getName())) {
				moduleXml = new ByteArrayOutputStream();
				pump(zipStream, moduleXml);
			}
			// Also skips any unread bytes of entries that are neither file.
			zipStream.closeEntry();
		}
		// A stream that is not a zip yields no entries and ends here too.
		if (result == null) {
			throw new ClientDeploymentException(ClientDeploymentException.Keys.INVALID_FILE, "The file is not a zip file or the metadata.xml file is missing.");
		}
		
		// Handle pre 3.0 package metadata, where client module metadata was stored in module.xml instead of in metadata.xml
		if (result instanceof Package) {
			final Package p = (Package) result;
			if (!StringUtil.isEmpty(p.getCabinetName()) && (p.getClientModuleMetadata() == null)) {
				s_log.debug("Deserializing a pre 3.0 package, lacking a client module in the metadata.xml file - adding it from the module.xml file instead.");
				if (moduleXml == null) {
					throw new ClientDeploymentException(ClientDeploymentException.Keys.ILLEGAL_ARGUMENT, "Invalid bundle, missing module.xml");
				}
				final ClientModuleMetadata module = JAXBTool.deserialize(new ByteArrayInputStream(moduleXml.toByteArray()), ClientModuleMetadata.class, false);
				p.setClientModuleMetadata(module);
			}
		}
		return result;
	}

	/**
	 * Serializes the metadata into a new entry in the zip stream. The stream is not closed by this method.
	 * 
	 * @param obj the data to serialize
	 * @param stream the stream to serialize to
	 * @throws IOException if an I/O error occurs
	 * @throws JAXBException if the metadata cannot be serialized
	 */
	public static <T extends Metadata> void serialize(final T obj, final ZipOutputStream stream)
			throws IOException, JAXBException {
		// Writes exactly one Metadata.xml entry. The stream stays open so the caller can add
		// further entries.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		JAXBTool.serialize(obj, bos);
		final String metadataXML = new String(bos.toString("UTF8"));

		ZipEntry entry = new ZipEntry(METADATA_XML);
		stream.putNextEntry(entry);

		pump(new ByteArrayInputStream(metadataXML.getBytes("UTF8")), stream);
		stream.closeEntry();
	}

	/**
	 * Copies until read returns -1 and closes neither stream. On a ZipInputStream, -1 marks the
	 * end of the current entry.
	 */
	private static void pump(final InputStream is, final OutputStream os) throws IOException {
		byte[] buf = new byte[DEFAULT_BUF_SIZE];
		int len = 0;
		while ((len = is.read(buf)) != -1) {
			os.write(buf, 0, len);
		}
	}
}
