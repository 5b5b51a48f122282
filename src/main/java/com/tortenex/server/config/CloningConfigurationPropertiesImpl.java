package com.tortenex.server.config;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * An implementation of ConfigurationProperties that never returns instances of the contained
 * configuration, only copies of them.
 */
public class CloningConfigurationPropertiesImpl extends ConfigurationPropertiesImpl {

  public CloningConfigurationPropertiesImpl(ConfigurationProvider configurationProvider)
      throws ConfigurationException {
    super(configurationProvider);
  }

  public CloningConfigurationPropertiesImpl(Element rootElement) throws ConfigurationException {
    super(rootElement);
  }

  @Override
  public Element getRootElement() {
    // Returns new copy of the root element
    Element rootElement = super.getRootElement();
    // Cloned so callers can change the returned tree without touching the stored configuration;
    // null passes through.
    return rootElement != null ? (Element) rootElement.clone() : rootElement;
  }

  @Override
  public Element getElement(String name) throws ConfigurationException {
    // New copy of the element
    Element element = super.getElement(name);
    return element != null ? (Element) element.clone() : element;
  }

  @Override
  public List<Element> getElements(String name) throws ConfigurationException {
    // New copies of all elements
    List<Element> elements = super.getElements(name);
    // Each element is cloned separately; an empty source list gives an empty list.
    List<Element> copiedElements = new ArrayList<>();
    for (Element e : elements) {
      copiedElements.add((Element) e.clone());
    }
    return copiedElements;
  }
}
