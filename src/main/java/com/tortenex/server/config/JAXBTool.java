/*
 * Converts objects to and from XML with JAXB, writing to a JDOM element, a String, a Writer, an
 * OutputStream or a DOM node, and reading from a JDOM element, a Reader or an InputStream. Every
 * path gets the class's JAXBContext from a shared concurrent cache and then a fresh marshaller or
 * unmarshaller. When validation is requested, generateSchema has the context write its schemas
 * into memory through CustomSchemaOutputResolver. It then compiles them with a resolver that
 * serves cross-schema references from those same in-memory copies and sets the result on the
 * unmarshaller. Each unmarshaller gets a handler that stops at the first validation event.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXHandler;
import org.jdom.transform.JDOMSource;
import org.w3c.dom.Node;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Helpers for serializing and deserializing objects with JAXB, optionally validating against schemas generated from
 * the JAXB context.
 */
public final class JAXBTool {
    private static final Logger s_log = LogManager.getLogger(JAXBTool.class.getName());

    /**
     * Holds one context per class and is shared by all threads; entries are added lazily by
     * getContext and never removed here.
     */
    private static final ConcurrentHashMap<Class<?>, JAXBContext> s_contexts = new ConcurrentHashMap<>();

    private JAXBTool() {
    }

    /**
     * The JDOM SAXHandler assembles a Document from the marshaller's SAX events. The root is
     * detached so the returned element has no parent and can be added to another document.
     */
    public static Element serialize(Object source) throws JAXBException {
        JAXBContext context = getContext(source.getClass());
        SAXHandler handler = new SAXHandler();
        createMarshaller(context).marshal(source, handler);
        return (Element)handler.getDocument().getRootElement().detach();
    }

    /**
     * Goes through the Writer overload, so the string gets the indented output set up by
     * createMarshaller.
     */
    public static String serializeToString(Object source) throws JAXBException {
        StringWriter out = new StringWriter();
        serialize(source, out);
        return out.toString();
    }

    public static void serialize(Object source, Writer writer) throws JAXBException {
        JAXBContext context = getContext(source.getClass());
        createMarshaller(context).marshal(source, writer);
    }

    public static void serialize(Object source, OutputStream stream) throws JAXBException {
        JAXBContext context = getContext(source.getClass());
        createMarshaller(context).marshal(source, stream);
    }

    public static void serialize(Object source, Node node) throws JAXBException {
        JAXBContext context = getContext(source.getClass());
        createMarshaller(context).marshal(source, node);
    }

    public static <T> T deserialize(Element element, Class<T> cls) throws JAXBException {
        return deserialize(element, cls, false);
    }

    /**
     * With validate set, the class must carry an XmlRootElement annotation. The rename is applied
     * to a clone, so the caller's element keeps its name even when it was stored under a different
     * one. Without validation the element is passed as is.
     */
    public static <T> T deserialize(Element element, Class<T> cls, boolean validate) throws JAXBException {
        JDOMSource source;
        if (validate) {
            Element clone = (Element)element.clone();
            // rename to the root element name declared by the class so the generated schema matches
            clone.setName(cls.getAnnotation(XmlRootElement.class).name());
            source = new JDOMSource(clone);
        } else {
            source = new JDOMSource(element);
        }
        return deserialize(source, cls, validate);
    }

    /**
     * Used by the Element overloads. It unmarshals by declared type, so the result is bound to cls
     * whatever the element's name and is taken from the returned JAXBElement.
     */
    private static <T> T deserialize(Source source, Class<T> cls, boolean validate) throws JAXBException {
        JAXBContext context = getContext(cls);
        Unmarshaller unmarshaller = createUnmarshaller(context);
        if (validate) {
            s_log.debug("Enabling schema validation when deserializing class " + cls.getName());

            enableSchemaValidation(context, unmarshaller);
        }
        // With this handler, the first validation or parse event makes unmarshal throw instead of
        // continuing.
        CustomValidationEventHandler eventHandler = new CustomValidationEventHandler();
        unmarshaller.setEventHandler(eventHandler);

        JAXBElement<T> jaxbElement = unmarshaller.unmarshal(source, cls);
        T value = jaxbElement.getValue();
        return value;
    }

    /**
     * Parses with an XMLReader from XMLUtil wrapped in a SAXSource. cls chooses the context and
     * the schema, and the object that unmarshal builds from the root element is returned cast to
     * T.
     */
    public static <T> T deserialize(Reader reader, Class<T> cls, boolean validate) throws JAXBException, SAXException {
        XMLReader xmlReader = XMLUtil.createXMLReader();
        SAXSource source = new SAXSource(xmlReader, new InputSource(reader));

        JAXBContext context = getContext(cls);
        Unmarshaller unmarshaller = createUnmarshaller(context);
        if (validate) {
            s_log.debug("Enabling schema validation when deserializing class " + cls.getName());

            enableSchemaValidation(context, unmarshaller);
        }

        CustomValidationEventHandler eventHandler = new CustomValidationEventHandler();
        unmarshaller.setEventHandler(eventHandler);

        T value = (T)unmarshaller.unmarshal(source);

        return value;
    }

    /**
     * Same steps as the Reader overload. The InputSource carries bytes, so the parser works out
     * the character encoding from the document itself.
     */
    public static <T> T deserialize(InputStream stream, Class<T> cls, boolean validate) throws JAXBException,
            SAXException {
        XMLReader xmlReader = XMLUtil.createXMLReader();
        SAXSource source = new SAXSource(xmlReader, new InputSource(stream));

        JAXBContext context = getContext(cls);
        Unmarshaller unmarshaller = createUnmarshaller(context);
        if (validate) {
            s_log.debug("Enabling schema validation when deserializing class " + cls.getName());

            enableSchemaValidation(context, unmarshaller);
        }

        CustomValidationEventHandler eventHandler = new CustomValidationEventHandler();
        unmarshaller.setEventHandler(eventHandler);

        T value = (T)unmarshaller.unmarshal(source);

        return value;
    }

    /**
     * Gets or creates a JAXBContext for the specified class.
     * 
     * @param cls the class to get a JAXBContext for
     * @return the JAXBContext for the class
     * @throws JAXBException if a context cannot be created for the class
     */
    private static <T> JAXBContext getContext(Class<T> cls) throws JAXBException {
        // JAXBContext.newInstance throws a checked exception that the computeIfAbsent function
        // cannot declare, so it is wrapped here and unwrapped in the catch below to give callers
        // the original JAXBException. A failed creation stores nothing, so the next call for that
        // class tries again, and concurrent first calls for one class build only one context.
        try {
            return s_contexts.computeIfAbsent(cls, c -> {
                try {
                    return JAXBContext.newInstance(c);
                } catch (JAXBException e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            if (e.getCause() instanceof JAXBException) {
                throw (JAXBException)e.getCause();
            } else {
                // Any other runtime failure, including one without a JAXBException cause, is
                // rethrown unchanged.
                throw e;
            }
        }
    }

    /**
     * Each call gets a new marshaller, since marshallers are not thread-safe while the cached
     * context is shared. Output is UTF-8 and indented.
     */
    private static Marshaller createMarshaller(JAXBContext context) throws JAXBException {
        Marshaller marshaller = context.createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
        return marshaller;
    }

    private static Unmarshaller createUnmarshaller(JAXBContext context) throws JAXBException {
        Unmarshaller unmarshaller = context.createUnmarshaller();
        return unmarshaller;
    }

    private static void enableSchemaValidation(JAXBContext context, Unmarshaller unmarshaller) throws JAXBException {
        Schema schema = generateSchema(context);
        unmarshaller.setSchema(schema);
    }

    /**
     * The context may emit several schema documents, one per namespace, each under its own system
     * identifier, and all of them are compiled together into one Schema.
     */
    private static Schema generateSchema(JAXBContext context) throws JAXBException {
        try {
            CustomSchemaOutputResolver outputResolver = new CustomSchemaOutputResolver();
            context.generateSchema(outputResolver);

            Set<String> systemIdentifiers = outputResolver.getSystemIdentifiers();
            List<StreamSource> schemaSources = new ArrayList<>(systemIdentifiers.size());
            for (String systemId : systemIdentifiers) {
                // getSchemaReader builds a new StringReader on each call, so the trace dump below
                // reads its own copy and leaves this source unread.
                schemaSources.add(new StreamSource(outputResolver.getSchemaReader(systemId), systemId));

                if (s_log.isTraceEnabled()) {
                    if (systemId != null && systemId.trim().length() > 0) {
                        try {
                            StringWriter writer = new StringWriter();
                            Reader reader = outputResolver.getSchemaReader(systemId);
                            int c;
                            while ((c = reader.read()) >= 0) {
                                writer.write(c);
                            }
                            writer.close();
                            s_log.trace("Generated schema with system identifier '" + systemId + "':\n"
                                    + writer.toString());
                        } catch (IOException e) {
                            s_log.trace("Error logging generated schema with system identifier '" + systemId + "'");
                        }
                    } else {
                        s_log.trace("Cannot log generated schema because the system identifier is null");
                    }
                }
            }

            SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            // When one generated schema imports another, the factory asks this resolver for it by
            // system identifier and gets the in-memory text rather than treating that identifier
            // as a location.
            schemaFactory.setResourceResolver(new CustomResourceResolver(outputResolver));
            return schemaFactory.newSchema(schemaSources.toArray(new StreamSource[schemaSources.size()]));
        } catch (IOException e) {
            // IO and SAX failures during generation or compilation are both turned into
            // JAXBException, the type enableSchemaValidation declares.
            throw new JAXBException(e);
        } catch (SAXException e) {
            throw new JAXBException(e);
        }
    }

    private static class CustomSchemaOutputResolver extends SchemaOutputResolver {
        /**
         * Keyed by system identifier; a second output with the same identifier replaces the
         * earlier writer.
         */
        private final HashMap<String, StringWriter> m_schemaMap = new HashMap<String, StringWriter>();

        CustomSchemaOutputResolver() {
        }

        @Override
        public Result createOutput(String namespaceUri, String systemId) throws IOException {
            s_log.trace("Generating schema with system identifier " + systemId + " for namespace '" + namespaceUri
                    + "'");
            StringWriter writer = new StringWriter();
            m_schemaMap.put(systemId, writer);
            StreamResult streamResult = new StreamResult(writer);
            streamResult.setSystemId(systemId);
            return streamResult;
        }

        public Set<String> getSystemIdentifiers() {
            // Returns the live key set of the map, not a copy.
            return m_schemaMap.keySet();
        }

        public Reader getSchemaReader(String systemId) {
            StringWriter writer = m_schemaMap.get(systemId);
            return new StringReader(writer.toString());
        }
    }

    private static class CustomResourceResolver implements LSResourceResolver {
        private final CustomSchemaOutputResolver m_outputResolver;

        CustomResourceResolver(CustomSchemaOutputResolver outputResolver) {
            m_outputResolver = outputResolver;
        }

        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
                String baseURI) {
            s_log.trace("Creating resolver mapping from system identifier " + systemId + " to schema for namespace '"
                    + namespaceURI + "'");

            // Every request is answered from the generated schemas by system identifier alone; the
            // type, namespace, public id and base URI play no part in the lookup.
            return new CustomLSInput(m_outputResolver.getSchemaReader(systemId));
        }
    }

    /**
     * Carries only a character stream. Every other getter returns null or false and every other
     * setter does nothing, so the schema text comes from the reader alone.
     */
    private static class CustomLSInput implements LSInput {
        private Reader m_reader;

        CustomLSInput(Reader reader) {
            m_reader = reader;
        }

        public Reader getCharacterStream() {
            return m_reader;
        }

        public void setCharacterStream(Reader characterStream) {
            m_reader = characterStream;
        }

        public InputStream getByteStream() {
            return null;
        }

        public void setByteStream(InputStream byteStream) {
        }

        public String getStringData() {
            return null;
        }

        public void setStringData(String stringData) {
        }

        public String getSystemId() {
            return null;
        }

        public void setSystemId(String systemId) {
        }

        public String getPublicId() {
            return null;
        }

        public void setPublicId(String publicId) {
        }

        public String getBaseURI() {
            return null;
        }

        public void setBaseURI(String baseURI) {
        }

        public String getEncoding() {
            return null;
        }

        public void setEncoding(String encoding) {
        }

        public boolean getCertifiedText() {
            return false;
        }

        public void setCertifiedText(boolean certifiedText) {
        }
    }

    private static class CustomValidationEventHandler implements ValidationEventHandler {
        CustomValidationEventHandler() {
        }

        /**
         * Returning false tells JAXB to stop, so the first event of any severity, warnings
         * included, ends unmarshalling with an exception.
         */
        @Override
        public boolean handleEvent(ValidationEvent event) {
            // Abort unmarshalling on any validation event.
            return false;
        }
    }
}
