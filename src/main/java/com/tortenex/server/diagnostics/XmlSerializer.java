package com.tortenex.server.diagnostics;

import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.util.Robustness;
import com.tortenex.util.StringKeyValuePair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * A serializer for the results of system diagnostics tests.
 *
 */
public class XmlSerializer {
	
	/**
	 * Fixed at construction and passed to every measure's collect call made while serializing.
	 */
	private final boolean m_refreshMeasures;

    /**
     * Creates a new diagnostics results serializer.
     * By default, no measures will be refreshed when they are serialized.
     */
    public XmlSerializer() {
        this(false);
    }

    /**
     * Creates a new diagnostics results serializer.
     * 
     * @param refreshMeasures
     *            specifies whether or not measures will be refreshed when this serializer serializes diagnostics results.
     */
    public XmlSerializer(boolean refreshMeasures) {
    	
    	m_refreshMeasures = refreshMeasures;
    }

    /**
     * Serializes a particular diagnostics results tree into XML. The measures are collected with the refresh
     * setting given to this serializer.
     * 
     * @param results
     *            the set of diagnostics results to be serialized; cannot be null.
     * @param securityContext
     *            the user's security context; needed to determine who can access which measure instances.
     * @return the XML document showing the nodes in the results tree.
     */
    public Document serialize(DiagnosticsReport results, InternalSecurityContext securityContext) {
        // Both arguments are checked before any element is built, so a bad call never yields a
        // partial document.
        if (results == null) {
            throw new IllegalArgumentException("Cannot serialize a results object that is null.");
        }

        if (securityContext == null) {
            throw new IllegalArgumentException("Cannot operate without a security context.");
        }

        Element root = new Element("diagnostics-results");

        Element timeStamp = new Element("time-stamp");
        // The timestamp must be non-null; its text is whatever its toString gives.
        timeStamp.addContent(results.getTimestamp().toString());
        root.addContent(timeStamp);

        // The report has one top-level category; everything else nests under it through the
        // recursion.
        root.addContent(constructCategoryElement(results.getCategory(), securityContext));

        return new Document(root);
    }

    /**
     * Serializes the specified results to the provided writer.
     * 
     * @param writer
     *            the writer to serialize to. Cannot be null.
     * @param results
     *            the measure results to serialize
     * @param securityContext
     *            the user's security context. Cannot be null.
     * @throws DiagnosticsException
     *             if an IO exception occurs while writing to the stream
     */
    public void serialize(Writer writer, DiagnosticsReport results, InternalSecurityContext securityContext) {
        if (writer == null) {
            throw new IllegalArgumentException("Cannot serialize using a null writer.");
        }

        // The whole document is built, and every measure collected, before anything is written. A
        // failure while collecting leaves the writer untouched.
        Document document = serialize(results, securityContext);

        try {
            XMLOutputter outputter = XMLUtil.createXMLOutputter();
            outputter.output(document, writer);
        } catch (IOException e) {
            throw new DiagnosticsException("Could not write to the given output stream.", e);
        }
    }

    /**
     * Serializes the specified results to the provided output stream.
     * 
     * @param outputStream
     *            the stream to serialize to. Cannot be null.
     * @param results
     *            the measure results to serialize
     * @param securityContext
     *            the user's security context. Cannot be null.
     * @throws DiagnosticsException
     *             if an IO exception occurs while writing to the stream
     */
    public void serialize(OutputStream outputStream, DiagnosticsReport results, InternalSecurityContext securityContext) {
        // Unlike the Writer overload, this null check goes through
        // Robustness.validateArgumentNotNull.
        Robustness.validateArgumentNotNull("outputStream", outputStream);

        Document document = serialize(results, securityContext);

        try {
            XMLOutputter outputter = XMLUtil.createXMLOutputter();
            outputter.output(document, outputStream);
        } catch (IOException e) {
            throw new DiagnosticsException("Could not write to the given output stream.", e);
        }
    }

    /**
     * Also applies to entries of a getSubCategories list: a null subcategory fails the whole
     * serialization with IllegalArgumentException.
     */
    private Element constructCategoryElement(DiagnosticsCategory category, InternalSecurityContext securityContext) {
        if (category == null) {
            throw new IllegalArgumentException("Cannot serialize a null category.");
        }

        Element returnValue = new Element("category");

        Element nameElement = new Element("name");
        nameElement.addContent(category.getName());
        returnValue.addContent(nameElement);

        // Subcategories are written before measures. Recursion depth equals the depth of the
        // category tree.
        for (DiagnosticsCategory subCategory : category.getSubCategories()) {
            returnValue.addContent(constructCategoryElement(subCategory, securityContext));
        }

        for (DiagnosticsMeasure measure : category.getMeasures()) {
            returnValue.addContent(constructMeasureElement(measure, securityContext));
        }

        return returnValue;
    }

    private Element constructMeasureElement(DiagnosticsMeasure measure, InternalSecurityContext securityContext) {
        Robustness.validateArgumentNotNull("measure", measure);

        Element returnValue = new Element("measure");

        Element nameElement = new Element("name");
        nameElement.addContent(measure.getName());
        returnValue.addContent(nameElement);

        // Collecting happens here, during serialization. With refresh on, serializing can trigger
        // fresh measurement work for each measure.
        DiagnosticsResults results = measure.collect(securityContext, m_refreshMeasures);

        // The results object builds its own element by calling back into this serializer, so no
        // type switch is needed here.
        Element resultsElement = results.visitSerializer(this);

        returnValue.addContent(resultsElement);

        return returnValue;
    }

    /**
     * The element text is the results' toString output, under a "test" element.
     */
    Element constructResultsElement(TriStateDiagnosticsResults results) {
        Element valueElement = new Element("test");

        valueElement.addContent(results.toString());

        return valueElement;
    }

    Element constructResultsElement(SingleValueDiagnosticsResults results) {
        Element valueElement = new Element("value");

        valueElement.addContent(results.toString());

        return valueElement;
    }

    /**
     * Each entry becomes <item><name/><value/></item> in the entries' iteration order. Duplicate
     * keys give duplicate items. No entries gives an empty value-list element.
     */
    Element constructResultsElement(MultiValueDiagnosticsResults results) {
        Element valueElement = new Element("value-list");

        for (StringKeyValuePair vp : results.getEntries()) {
            Element item = new Element("item");

            Element nameItem = new Element("name");
            nameItem.addContent(vp.getKey());
            item.addContent(nameItem);

            Element valueItem = new Element("value");
            valueItem.addContent(vp.getValue());
            item.addContent(valueItem);

            valueElement.addContent(item);
        }

        return valueElement;
    }
}
