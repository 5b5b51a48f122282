/*
 * Reads and writes a JDOM configuration document as UTF-8 XML over a pair of streams supplied at
 * construction. loadConfiguration wraps the input stream in a reader and parses it with a builder
 * from XMLUtil, and saveConfiguration writes the document with an XMLUtil outputter. Parse errors
 * and I/O errors both surface as ConfigurationException, with the cause attached.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class StreamConfigurationProvider implements WritableConfigurationProvider {
    private static final Logger s_log = LogManager.getLogger(StreamConfigurationProvider.class.getName());

    private final InputStream m_inputStream;
    private final OutputStream m_outputStream;

    public StreamConfigurationProvider(final InputStream is, final OutputStream os) {
        m_inputStream = is;
        m_outputStream = os;
    }

    @Override
    public Document loadConfiguration() throws ConfigurationException {
        // The reader is not closed here, so the input stream stays open and closing it is left to
        // whoever owns it.
        Reader reader = getReader(getInputStream());
        SAXBuilder builder = XMLUtil.createSAXBuilder();
        try {
            final Document configuration = builder.build(reader);
            return configuration;
        } catch (JDOMException e) {
            throw new ConfigurationException("Error parsing configuration properties XML", e);
        } catch (IOException e) {
            throw new ConfigurationException("Error reading configuration properties from stream", e);
        }
    }

    @Override
    public void saveConfiguration(final Document configuration, @SuppressWarnings("unused") final String comment) throws ConfigurationException {
        // Closing the writer in the finally block flushes buffered characters and also closes the
        // underlying output stream. The comment argument is not used.
        Writer writer = getWriter(getOutputStream());
        try {
            XMLOutputter outputter = XMLUtil.createXMLOutputter();
            outputter.output(configuration, writer);
        } catch (IOException e) {
            throw new ConfigurationException("Error writing configuration properties to stream", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                s_log.warn("Error closing stream after writing configuration properties", e);
            }
        }
    }
    
    /**
     * loadConfiguration and saveConfiguration obtain their streams only through these two methods,
     * so a subclass can override them to supply streams another way.
     */
    protected InputStream getInputStream() throws ConfigurationException {
        return m_inputStream;
    }
    
    protected OutputStream getOutputStream() throws ConfigurationException {
        return m_outputStream;
    }
       
    private static Reader getReader(final InputStream is) throws ConfigurationException {
        try {
            return new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new ConfigurationException("UTF-8 encoding not supported", e);
        }
    }

    private static Writer getWriter(final OutputStream os) throws ConfigurationException {
        try {
            return new OutputStreamWriter(os, "UTF-8"); 
        } catch (UnsupportedEncodingException e) {
            throw new ConfigurationException("UTF-8 encoding not supported", e);
        }
    }

}
