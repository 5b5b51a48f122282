package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Shared helpers for data source template commands: reading a definition file, finding a stored
 * template by name, and checking a definition's XML shape.
 */
public abstract class AbstractDstCommand extends AbstractConfiguratorCommand {

  /**
   * Loads the specified file as a data source template definition.
   * 
   * @param templateDefinitionFile The path of the template definition file to load.
   * @return The loaded definition.
   * 
   * @throws CommandException If an invalid filename is specified or if an I/O
   *           error occurs.
   */
  protected final String loadDefinition(String templateDefinitionFile) throws CommandException {
    File definitionFile = new File(templateDefinitionFile);
    // isFile() is false both for a missing path and for a directory or other special file, so
    // exists() splits the two cases into separate messages.
    if (!definitionFile.isFile()) {
      if (definitionFile.exists()) {
        throw new CommandException(String.format(
            "The specified template definition file exists, but is not a normal file: '%s'",
            definitionFile.getAbsolutePath()));
      } else {
        throw new CommandException(
            String.format("The specified template definition file does not exist: '%s'",
                definitionFile.getAbsolutePath()));
      }
    }
    BufferedReader reader = null;
    FileInputStream is = null;
    try {
      is = new FileInputStream(definitionFile);
      // The file is always decoded as UTF-8, whatever the platform default encoding is.
      reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

      StringBuilder definition = new StringBuilder();
      // Reads in 4096-char chunks. Only the first len chars of each chunk are appended, because
      // the last read usually fills the buffer only partly.
      char[] buf = new char[4096];
      int len = 0;
      while ((len = reader.read(buf)) != -1) {
        definition.append(buf, 0, len);
      }
      return definition.toString();
    } catch (UnsupportedEncodingException e) {
      throw new CommandException("Error loading the definition: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new CommandException("Error loading the definition: " + e.getMessage(), e);
    } finally {
      // Closing the reader also closes the wrapped stream. Closing the FileInputStream a second
      // time then has no effect.
      StreamUtil.close(reader);
      StreamUtil.close(is);
    }
  }

  /**
   * Returns the specified data source template.
   * 
   * @param configProps The current configuration.
   * @param name The template name.
   * 
   * @return The template element, or null if it does not exist.
   */
  protected final Element findTemplate(WritableConfigurationProperties configProps, String name) {
    List<Element> templates = configProps.getElements("data-source-templates.data-source-template");
    for (Element template : templates) {
      // Every stored template must have a name child. The match is exact and case-sensitive, and
      // the first match wins.
      if (template.getChild("name").getText().equals(name)) {
        return template;
      }
    }
    return null;
  }

  /**
   * Validates the definition of a data source template.
   * 
   * @param definition the template definition.
   * @throws CommandException If validation fails for some reason.
   */
  protected final void validateTemplateDefinition(String definition) throws CommandException {
    try {
      SAXBuilder builder = XMLUtil.createSAXBuilder();
      Element rootElement = builder.build(new StringReader(definition)).getRootElement();

      // The root element name must match exactly. A document with any other root is rejected
      // before the child checks run.
      if (!"jdbc-type-settings".equals(rootElement.getName())) {
        throw new CommandException(
            "Validation of the data source template definition failed: the root element must be called 'jdbc-type-settings'");
      }

      // Only the presence of these direct children is checked. Empty elements pass, and their
      // content is not validated.
      String[] mandatoryElements = { "type-name", "driver", "connection-url-pattern" };
      for (String mandatoryElement : mandatoryElements) {
        Element element = rootElement.getChild(mandatoryElement);
        if (element == null) {
          throw new CommandException(
              "Validation of the data source template definition failed: no '" + mandatoryElement + "' element found");
        }
      }
    } catch (JDOMException e) {
      throw new CommandException("Validation of the data source template definition failed: invalid XML file", e);
    } catch (IOException e) {
      throw new CommandException("Validation of the data source template definition failed: " + e.getMessage(), e);
    }
  }

  /**
   * Finds the type name of a template definition.
   * 
   * @param templateDefinition The template definition.
   * @return The type name. (Never null.)
   * @throws CommandException If the type name is not found.
   */
  protected final String getTypeName(String templateDefinition) throws CommandException {
    SAXBuilder builder = XMLUtil.createSAXBuilder();
    try {
      // The root element name is not checked here. If type-name exists but is empty, an empty
      // string is returned rather than null.
      Element definition = builder.build(new StringReader(templateDefinition)).getRootElement();
      Element typeName = definition.getChild("type-name");
      if (typeName == null) {
        throw new CommandException("No type name found");
      }
      return typeName.getText();
    } catch (JDOMException e) {
      throw new CommandException("Unable to retrieve the type name: " + e.getMessage(), e);
    } catch (IOException e) {
      throw new CommandException("Unable to retrieve the type name: " + e.getMessage(), e);
    }
  }
}
