/*
 * Reads and writes a configuration document stored as one XML file, decoded and encoded as UTF-8.
 * loadConfiguration checks that the file exists, opens a reader through getReader and parses it
 * with a builder from XMLUtil. saveConfiguration opens a writer through getWriter and writes the
 * document with an outputter from XMLUtil. The target file is fixed at construction, so load and
 * save always use the same path, and open, parse and write failures all reach the caller as
 * ConfigurationException.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Provides configuration properties that are persisted as UTF-8 encoded XML in a file.
 */
public class FileConfigurationProvider implements WritableConfigurationProvider {
    private static final Logger s_log = LogManager.getLogger(FileConfigurationProvider.class.getName());
    /**
     * The file is not checked here, so a path to a missing file is accepted until
     * loadConfiguration runs.
     */
    private final File m_file;

    /**
     * Creates a new FileConfigurationProvider for the file at the specified path.
     * 
     * @param filePath path to the file that contains configuration properties
     */
    public FileConfigurationProvider(String filePath) {
        this(new File(filePath));
    }

    /**
     * Creates a new FileConfigurationProvider for the specified file.
     * 
     * @param file the file that contains configuration properties
     */
    public FileConfigurationProvider(File file) {
        m_file = file;
    }

    @Override
    public Document loadConfiguration() throws ConfigurationException {
        // isFile is false for a missing path and also for a directory, so both fail here before
        // any stream is opened.
        if (!m_file.isFile()) {
            throw new ConfigurationException("The specified file does not exist: " + m_file.getPath());
        }
        Reader reader = getReader(m_file);
        SAXBuilder builder = XMLUtil.createSAXBuilder();
        try {
            Document configuration = builder.build(reader);
            return configuration;
        } catch (JDOMException e) {
            throw new ConfigurationException("Error parsing configuration properties XML", e);
        } catch (IOException e) {
            throw new ConfigurationException("Error reading configuration properties from file", e);
        } finally {
            // Runs whether the build succeeded or threw, so StreamUtil.close gets the reader on
            // every path after getReader returned, parse failures included.
            StreamUtil.close(reader);
        }
    }

    @Override
    public void saveConfiguration(Document configuration, String comment) throws ConfigurationException {
        // Opening a FileOutputStream truncates an existing file, so its previous contents are gone
        // before the document is written.
        Writer writer = getWriter(m_file);
        try {
            XMLOutputter outputter = XMLUtil.createXMLOutputter();
            outputter.output(configuration, writer);
        } catch (IOException e) {
            throw new ConfigurationException("Error writing configuration properties to file", e);
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                // A failed close does not change the outcome, so saveConfiguration still returns
                // normally after this warning.
                s_log.warn("Error closing file after writing configuration properties to disk", e); // just log
            }
        }
    }

    private static Reader getReader(File file) throws ConfigurationException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            return new InputStreamReader(is, "UTF-8");
        } catch (IOException e) {
            // Reached when the stream opened but the reader could not be built; if the
            // FileInputStream constructor itself threw, is is still null here.
            StreamUtil.close(is);
            throw new ConfigurationException("Error opening configuration file for reading", e);
        }
    }

    private static Writer getWriter(File file) throws ConfigurationException {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            return new OutputStreamWriter(os, "UTF-8");
        } catch (IOException e) {
            StreamUtil.close(os);
            throw new ConfigurationException("Error opening configuration file for writing", e);
        }
    }
}
