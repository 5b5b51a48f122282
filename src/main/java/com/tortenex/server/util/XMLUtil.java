/*
 * Hands out XML tooling built the same way on every call, so each caller gets its own parser,
 * outputter or transformer with the shared settings already applied. SAX parsing comes in two
 * forms: a JDOM SAXBuilder that builds documents, and a namespace-aware XMLReader for event-driven
 * use. Both have the two external-entity features turned off. Output goes through a
 * pretty-printing UTF-8 outputter, and the toString methods use it too. The reader helpers decode
 * input as UTF-8.
 */
package com.tortenex.server.util;

import org.apache.commons.io.input.BOMInputStream;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Creates the XML parsers, outputters and transformers that the server uses, all with the same
 * settings: external entities are not resolved, output is indented and UTF-8.
 */
public final class XMLUtil {

	/**
	 * Standard SAX feature identifiers, shared by the SAXBuilder and the SAXParserFactory so both
	 * parsers switch off the same two kinds of entity.
	 */
	private static final String EXTERNAL_GENERAL_ENTITIES = "http://xml.org/sax/features/external-general-entities";

	private static final String EXTERNAL_PARAMETER_ENTITIES = "http://xml.org/sax/features/external-parameter-entities";

	private XMLUtil() {
	}

	public static SAXBuilder createSAXBuilder() {
		final SAXBuilder builder = new SAXBuilder();
		// Set on each new builder before it is returned, so no caller ever sees a builder without
		// these features.
		builder.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
		builder.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
		return builder;
	}

	public static XMLReader createXMLReader() throws SAXException {
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness is on only for this reader; createSAXBuilder leaves the
			// builder's default.
			factory.setNamespaceAware(true);
			factory.setFeature(EXTERNAL_GENERAL_ENTITIES, false);
			factory.setFeature(EXTERNAL_PARAMETER_ENTITIES, false);
			return factory.newSAXParser().getXMLReader();
		} catch (ParserConfigurationException e) {
			// Wrapped so that callers only have to handle SAXException, whether parser setup or
			// parsing fails.
			throw new SAXException(e);
		}
	}

	public static XMLOutputter createXMLOutputter() {
		return new XMLOutputter(Format.getPrettyFormat().setEncoding("UTF-8"));
	}

	public static Transformer createTransformer() throws TransformerConfigurationException {
		final TransformerFactory factory = TransformerFactory.newInstance();
		// Both attributes go on the factory before newTransformer, so the returned transformer
		// inherits them.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		return factory.newTransformer();
	}

	/**
	 * Creates a fresh outputter on every call, so the output is always indented and declared as
	 * UTF-8.
	 */
	public static String toString(final Document document) {
		return createXMLOutputter().outputString(document);
	}

	public static String toString(final Element element) {
		return createXMLOutputter().outputString(element);
	}

	/**
	 * Returns a UTF-8 reader of the stream that skips a leading byte order mark.
	 */
	public static Reader getReaderWithoutBOM(final InputStream inputStream) throws IOException {
		return new InputStreamReader(BOMInputStream.builder().setInputStream(inputStream).get(), StandardCharsets.UTF_8);
	}

	/**
	 * Returns a UTF-8 reader of the file that skips a leading byte order mark.
	 */
	public static Reader getReaderWithoutBOM(final File file) throws IOException {
		// The stream opened here is owned by the returned reader, so closing the reader closes the
		// file.
		return getReaderWithoutBOM(new FileInputStream(file));
	}
}
