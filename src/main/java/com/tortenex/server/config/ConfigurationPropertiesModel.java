package com.tortenex.server.config;

import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.jdom.CDATA;
import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.filter.ElementFilter;

/**
 * Provides methods which allow for retrieval of hierarchical properties in
 * the context of a JDOM document structure.  This class is not
 * thread safe.
 */
class ConfigurationPropertiesModel {

  private final Element m_root;
  private String        m_serverAlias;
  private boolean       m_localMode;
  private String        m_siteName;
  private boolean       m_siteMode;

  /**
   * Constructs an instance with the specified JDOM document instance.
   *
   * @param document the JDOM document which is the basis for this model.
   * @throws ConfigurationException if the document is null, its root element
   * is not named 'configuration' or the element hierarchy is invalid.
   */
  ConfigurationPropertiesModel(final Document document) throws ConfigurationException {
    if (document == null) throw new ConfigurationException("The configuration cannot be null");
    final Element root = document.getRootElement();
    if (!"configuration".equals(root.getName())) {
      throw new ConfigurationException("Invalid configuration root element name: " + root.getName() + ". Expected 'configuration'");
    }
    validate(root);
    m_root = root;
    m_serverAlias = null;
    m_localMode = false;
    m_siteMode = false;
  }

  /**
   * Constructs an instance with the specified JDOM element hierarchy.
   *
   * @param root the JDOM element tree this model is based upon.
   *
   * @throws ConfigurationException if the element hierarchy is invalid.
   */
  ConfigurationPropertiesModel(final Element root) throws ConfigurationException {
    validate(root);
    m_root = root;
    m_serverAlias = null;
    m_localMode = false;
    m_siteMode = false;
  }

  /**
   * Modify this model to reflect the configuration for the local server with the
   * specified alias.
   *
   * @param serverAlias the server alias.  If the alias is null or empty,
   * don't reflect the configuration of any specific local, leaving only
   * unqualified objects.
   */
  public void setLocalServer(String serverAlias) throws ConfigurationException {
    m_serverAlias = serverAlias;
    // The alias is kept even when empty. The mode flag alone decides whether it is used.
    m_localMode = !StringUtil.isEmpty(m_serverAlias);
  }

  /**
   * Modify this model to reflect the configuration for the site with the
   * specified site name.
   *
   * @param siteName the site name.  If the site name is null or empty,
   * don't reflect the configuration of any specific site, leaving only
   * unqualified objects.
   */
  public void setSite(String siteName) throws ConfigurationException {
    m_siteName = siteName;
    // The site name is kept even when empty. The mode flag alone decides whether it is used.
    m_siteMode = !StringUtil.isEmpty(m_siteName);
  }

  /**
   * Visit all descendant elements of the configuration to validate
   * the configuration hierarchy.  An element must not have both child
   * elements and non-blank text (mixed content).
   *
   * @throws ConfigurationException if invalid content is detected.
   */
  private void validate(Element root) throws ConfigurationException {
    Iterator<Element> descendants = root.getDescendants(new ElementFilter());
    while (descendants.hasNext()) {
      Element element = descendants.next();
      // getTextTrim lets whitespace between child elements pass. Only real text next to children
      // counts as mixed content.
      if (element.getChildren().size() > 0 && !StringUtil.isEmpty(element.getTextTrim())) {
        throw new ConfigurationException("Invalid configuration property hierarchy");
      }
    }
  }

  /**
   * Obtain the configuration document, creating one for the root element
   * if it isn't attached to a document.
   *
   * @return the configuration document.
   */
  public Document getDocument() {
    // A detached root is wrapped in a new document. That attaches it, so later calls return the
    // same document.
    Document doc = m_root.getDocument();
    if (doc == null) {
      doc = new Document(m_root);
    }
    return doc;
  }

  /**
   * Obtain the root element of the configuration as an element.
   *
   * @return the root element instance.
   */
  public Element getRootElement() {
    return m_root;
  }

  /**
   * Get an element representing the hierarchical expression.
   *
   * @param propertyKey hierarchical name to element.  Elements need to be separated by a
   * full stop ('.').  If there is more than one element with the same name
   * at a level in the hierarchy, the index operator ('#') followed by a number
   * can be appended to the element name.  '1' in the index means the first
   * element, '2' means the second, etc.  Negative numbers are computed from
   * the end of the set of elements with the same name under its parent.
   * '-1' addresses the last element with the same name, '-2' is the second
   * last, etc.  Without an index the first element is addressed.
   *
   * @return an element representing the hierarchical expression. Null
   * if unable to resolve the element or no element at that location.
   *
   * @throws IllegalPropertyKeyException if the property key does not conform
   * to the property key syntax.
   */
  public Element getElement(final String propertyKey) throws IllegalPropertyKeyException {
    // Any unresolvable part yields null rather than an exception.
    PropertyNode node = parseGetExpression(propertyKey);
    Element element = m_root;
    while (node != null) {
      try {
        element = getElement(element, node);
      } catch (NoSuchPropertyException ex) {
        return null;
      }
      node = node.nextNode();
    }
    return element;
  }

  /**
   * Get all elements with the name of the last part of the hierarchical
   * expression.  The parts before the last one are resolved as described
   * in {@link #getElement(String)}.
   *
   * @param propertyKey hierarchical name to the elements.
   *
   * @return a list of the elements at that location.  Empty list if
   * no elements at that location.  Never null.
   *
   * @throws IllegalPropertyKeyException if the property key does not conform
   * to the property key syntax.
   */
  public List<Element> getElements(final String propertyKey) throws IllegalPropertyKeyException {
    PropertyNode node = parseGetExpression(propertyKey);
    Element element = m_root;
    // Stops one part early. The last part's index is ignored and all children with its name are
    // returned. A single-part key lists children of the root.
    while (node.nextNode() != null) {
      try {
        element = getElement(element, node);
      } catch (NoSuchPropertyException ex) {
        return new ArrayList<Element>();
      }
      node = node.nextNode();
    }
    return getChildren(element, node.getKey());
  }

  /**
   * Add an element to the configuration tree, creating missing parent
   * elements along the way.  A part with the new branch operator ('##')
   * always creates a new element.  Without an index the element is appended
   * to the elements with the same name; a negative index inserts it
   * counted from the end of that list.  A positive index is only allowed
   * together with the new branch operator.
   *
   * @param propertyKey hierarchical name according to the property key syntax.
   * @param value value to add.  Strings, booleans, numbers and JDOM text,
   * CDATA and element content are not serialized.
   *
   * @return the element instance added to the tree.
   *
   * @throws ConfigurationException if the 'propertyKey' points out an existing
   * value with a primitive data type.
   * @throws IllegalPropertyKeyException if the property key does not conform
   * to the property key syntax.
   * @throws JAXBException if a serialization fails.
   * @throws PropertyConversionException if the value is an unsupported type.
   */
  public Element addElement(String propertyKey, Object value) throws ConfigurationException, JAXBException {
    PropertyNode rootNode = parseAddExpression(propertyKey);

    Element parent = getParentElement(rootNode);

    PropertyNode lastNode = getLastNode(rootNode);

    // A positive index on the last part is only meaningful with '##'. A plain add with an index is
    // rejected.
    if (lastNode.getIndex() > 0 && !lastNode.isNewBranch()) {
      throw new IllegalPropertyKeyException("Illegal index operator in property key: " + lastNode.toString());
    }

    // Non-empty text marks the parent as holding a primitive value, which must not also get child
    // elements.
    if (!StringUtil.isEmpty(parent.getText())) {
      throw new ConfigurationException("Cannot add a subproperty to a property with a primitive data type value");
    }

    final String name = lastNode.getKey();
    final Element valueElement = createValueElement(name, value);

    // In site or local mode, the new element is tagged with the scope and the "add" operation, so
    // it is recognisable as scoped.
    if (m_localMode || m_siteMode) {
      if (m_siteMode) {
        valueElement.setAttribute("site", m_siteName);
      }
      if (m_localMode) {
        valueElement.setAttribute("local", m_serverAlias);
      }
      valueElement.setAttribute("operation", "add");
    }

    List<Element> children = getChildren(parent, name);
    final int CNT = children.size();

    // Add mode, so an unindexed key appends at position CNT.
    int location = getEffectiveIndex(lastNode, CNT, true);
    if (location < 0) {
      throw new IllegalPropertyKeyException("Index operator value out of bounds, value=" + lastNode.getIndex() + ", number of elements=" + CNT);
    }

    // children is JDOM's filtered view of the parent's content, so this inserts into the tree.
    children.add(location, valueElement);

    return valueElement;
  }

  /**
   * Set an element representing the hierarchical expression. The hierarchy
   * needs to be separated by a full stop ('.').  If there is more than one
   * element with the same name at a level in the hierarchy, the index
   * operator ('#') followed by a number can be appended to the element name.
   * '1' (one) addresses the first element, '2' the second, etc.  Negative
   * numbers are computed from the end of the set of elements with the same
   * name.  '-1' addresses the last element with the same name, '-2' is the
   * second last, etc.  Without an index the first element is addressed.
   * In site or local mode the value is added as an override of the
   * addressed element.
   *
   * @param propertyKey hierarchical name according to the property key syntax.
   * @param value value to set.  Strings, booleans, numbers and JDOM text,
   * CDATA and element content are not serialized.
   *
   * @return the element instance added to the tree.
   *
   * @throws ConfigurationException if parent element invalid, value invalid,
   * or an override of a non-existing element is attempted.
   * @throws IllegalPropertyKeyException if the property key does not conform
   * to the property key syntax.
   * @throws JAXBException if a serialization fails.
   */
  public Element setElement(String propertyKey, Object value) throws ConfigurationException, JAXBException {
    PropertyNode rootNode = parseSetExpression(propertyKey);

    Element parent = getParentElement(rootNode);

    PropertyNode lastNode = getLastNode(rootNode);

    if (!StringUtil.isEmpty(parent.getText())) {
      throw new ConfigurationException("Cannot add a subproperty to a property with a primitive data type value");
    }

    final String name = lastNode.getKey();
    final Element valueElement = createValueElement(name, value);

    List<Element> children = getChildren(parent, name);
    final int CNT = children.size();

    int location = getEffectiveIndex(lastNode, CNT, false);
    if (location < 0) {
      throw new IllegalPropertyKeyException("Index operator value out of bounds, value=" + lastNode.getIndex() + ", number of elements=" + CNT);
    }

    // With no existing element of that name, plain mode simply appends. Site and local mode
    // refuse, because an override needs something to override.
    if (CNT == 0) {
      if (m_localMode || m_siteMode) {
        throw new ConfigurationException("Cannot override a non-existing property: " + propertyKey);
      }
      children.add(valueElement);
    } else if (!m_localMode && !m_siteMode) {
      children.set(location, valueElement);
    } else {
      if (m_localMode) {
        valueElement.setAttribute("local", m_serverAlias);
      }
      if (m_siteMode) {
        valueElement.setAttribute("site", m_siteName);
      }
      valueElement.setAttribute("operation", "override");

      boolean replaced = false;
      // The first element from the addressed position onward whose site and local attributes match
      // is replaced. The new element takes over the operation attribute of the
      // element it replaces, so an override of an added element stays an "add".
      for (int i = location; i < children.size(); i++) {
        final Element currentElement = children.get(i);

        final String siteAttribute = currentElement.getAttributeValue("site");
        final String localAttribute = currentElement.getAttributeValue("local");
        // With both modes on, an element matches when both attributes are equal, or when the site
        // matches and it has no local attribute. With one mode on, the other attribute must be
        // absent. For example, in site mode only, site="s1" with local="a" never matches.
        final boolean matchingAttributes =
            (m_siteMode && m_localMode && m_siteName.equals(siteAttribute) && m_serverAlias.equals(localAttribute)) ||
            (m_siteMode && m_siteName.equals(siteAttribute) && (localAttribute == null)) ||
            (m_localMode && m_serverAlias.equals(localAttribute) && (siteAttribute == null));

        if (matchingAttributes) {
          valueElement.setAttribute("operation", currentElement.getAttributeValue("operation"));
          children.set(i, valueElement);
          replaced = true;
          break;
        }
      }

      // If no override exists yet, the new element is inserted directly after the addressed
      // element. The position is looked up in the parent's full child list, not the filtered one,
      // so it lands right behind that element whatever other children come in between.
      if (!replaced) {
        final Element previousElement = children.get(location);
        children = parent.getChildren();
        final int index = children.indexOf(previousElement);
        children.add(index + 1, valueElement);
      }
    }
    return valueElement;
  }

  /**
   * Strings, booleans and numbers become element text. Text and CDATA are wrapped in a new
   * element. A passed Element is renamed and used itself. Other JDOM content is rejected, and any
   * other object goes through JAXBTool.serialize.
   */
  private Element createValueElement(final String name, final Object value) throws PropertyConversionException, JAXBException {
    Element element;
    if (isStringValue(value)) {
      element = new Element(name);
      element.setText(value.toString());
    } else if (value instanceof Content) {
      if (value instanceof Text || value instanceof CDATA) {
        element = new Element(name);
        element.setContent((Content)value);
      } else if (value instanceof Element) {
        element = (Element)value;
        element.setName(name);
      } else {
        throw new PropertyConversionException("Illegal property value type: " + value.getClass().getName());
      }
    } else {
      element = JAXBTool.serialize(value);
      element.setName(name);
    }
    return element;
  }

  /**
   * Get the parent {@link org.jdom.Element} of the element specified
   * by the configuration expression tree.<p>
   *
   * If an element in the tree doesn't exist, a new empty element is created
   * at that level along the tree and an exception thrown if that
   * expression is invalid.
   *
   * @return the parent element to a non-existing element along the tree.
   * @throws ConfigurationException if a cardinal conflict is detected,
   * e.g. adding branches to non-container types.
   */
  private Element getParentElement(final PropertyNode node) throws ConfigurationException {
    Element element = m_root;
    PropertyNode currentNode = node;
    while (currentNode.nextNode() != null) {
      // A '##' part always creates a fresh element at this level, even when elements with that
      // name exist. Without an index it is appended.
      if (currentNode.isNewBranch()) {
        List<Element> children = getChildren(element, currentNode.getKey());
        Element newElement = new Element(currentNode.getKey());

        final int CNT = children.size();
        final int location = getEffectiveIndex(currentNode, CNT, false);
        if (location < 0) {
          throw new IllegalPropertyKeyException("Index operator value out of bounds, value=" + currentNode.getIndex() + ", number of elements=" + CNT);
        }

        children.add(location, newElement);
        element = newElement;
      } else {
        Element nextElement = null;
        try {
          nextElement = getElement(element, currentNode);
        } catch (NoSuchPropertyException ex) {
          // Only unindexed parts are created on demand. An explicit index that resolves to nothing
          // is an error.
          if (currentNode.getIndex() != 0) {
            int CNT = element.getChildren().size();
            throw new IllegalPropertyKeyException("Index operator value out of bounds, value=" + currentNode.getIndex() + ", number of elements=" + CNT);
          }
          // Creating a child under an element holding a primitive value would produce mixed
          // content.
          if (!StringUtil.isEmpty(element.getText())) {
            throw new ConfigurationException("Cannot add a subproperty to a property with a primitive data type value");
          }
          // Created intermediate elements are appended and carry no site, local or operation
          // attributes.
          nextElement = new Element(currentNode.getKey());
          element.addContent(nextElement);
        }
        element = nextElement;
      }
      currentNode = currentNode.nextNode();
    }
    return element;
  }

  /**
   * NoSuchPropertyException only signals "not found" to the callers here. They turn it into null,
   * an empty list or element creation.
   */
  private Element getElement(Element parent, PropertyNode node) throws NoSuchPropertyException {
    List<Element> children = getChildren(parent, node.getKey());
    final int CNT = children.size();
    if (CNT == 0) throw new NoSuchPropertyException("Internal exception");

    int index = getEffectiveIndex(node, CNT, false);
    if (index < 0) throw new NoSuchPropertyException("Internal exception");

    return children.get(index);
  }

  private boolean isStringValue(Object value) {
    return value instanceof String || value instanceof Boolean || value instanceof Number;
  }

  /**
   * Get a list position for the index operator of a node.
   * <ul>
   *   <li> A negative index is counted from the end of the list: the list
   *   size plus the index.
   *   <li> No index addresses the end of the list when adding or creating a
   *   new branch, and the first element otherwise.
   *   <li> A positive index is the one-based position in the list.
   * </ul>
   *
   * @param listSize current size of the list.
   * @param isAddOperation if true the index operator is evaluated for an
   * element to be added to the list.  Otherwise set operation.
   * @return the position in the list, or -1 if it is outside the list.
   */
  private int getEffectiveIndex(final PropertyNode node, final int listSize, final boolean isAddOperation) {
    int index = node.getIndex();
    if (index < 0) { // counted from the end of the list
      // Worked numbers with 3 elements: -1 gives 2, the last element, and -4 gives -1, out of
      // bounds. When adding, -1 also gives 2, so the new element is inserted before the current
      // last one, not after it.
      int currentIndex = listSize + index;
      if (currentIndex < 0) return -1;
      return currentIndex;
    } else if (index == 0) { // no index given
      // No index appends when adding or creating a new branch, and addresses the first element
      // otherwise.
      return (isAddOperation || node.isNewBranch()) ? listSize : 0;
    } else { // one-based absolute position in the list
      // Positive indexes are one-based: 2 gives list position 1, and 4 with 3 elements gives -1.
      int currentIndex = index - 1;
      if (currentIndex >= listSize) return -1;
      return currentIndex;
    }
  }

  public Element removeElement(String propertyKey) throws IllegalPropertyKeyException {
    Element element = getElement(propertyKey);
    // Detaching removes the element from the tree. Null is returned if the key does not resolve.
    return (element != null) ? (Element)element.detach() : null;
  }

  private PropertyNode parseGetExpression(final String expression) throws IllegalPropertyKeyException {
    PropertyNode rootNode = parseExpression(expression);
    // Reading cannot create branches, so '##' anywhere is rejected. The loop always stops because
    // containsNewBranch guarantees a '##' part exists.
    if (rootNode.containsNewBranch()) {
      PropertyNode node = rootNode;
      while (!node.isNewBranch()) node = node.nextNode();
      throw new IllegalPropertyKeyException("Illegal new branch operator in property key: " + node.toString());
    }
    return rootNode;
  }

  private PropertyNode parseAddExpression(final String expression) throws IllegalPropertyKeyException {
    return parseExpression(expression);
  }

  private PropertyNode parseSetExpression(final String expression) throws IllegalPropertyKeyException {
    PropertyNode rootNode = parseExpression(expression);
    final PropertyNode lastNode = getLastNode(rootNode);
    // Only the last part may not use '##'. Earlier parts may, creating a new branch before the
    // value is set.
    if (lastNode.isNewBranch()) {
      throw new IllegalPropertyKeyException("Illegal new branch operator in property key: " + lastNode.toString());
    }
    return rootNode;
  }

  private PropertyNode parseExpression(final String expression) throws IllegalPropertyKeyException {
    // Consecutive dots would produce an empty part name.
    if (expression.indexOf("..") >= 0) {
      throw new IllegalPropertyKeyException("Illegal property key: " + expression);
    }

    // split takes a regular expression, hence the escaped dot.
    final String[] keys = expression.split("\\.");

    PropertyNode rootNode = null;
    PropertyNode previousNode = null;
    for (final String key : keys) {
      if (rootNode == null) {
        rootNode = new PropertyNode(key);
        previousNode = rootNode;
      } else {
        previousNode = new PropertyNode(key, previousNode);
      }
    }
    validateNodes(rootNode);
    return rootNode;
  }

  /**
   * At most one '##' part is allowed in a key.
   */
  private void validateNodes(final PropertyNode rootNode) throws IllegalPropertyKeyException {
    PropertyNode node = rootNode;
    boolean isNewBranch = false;
    while (node != null) {
      if (node.isNewBranch()) {
        if (isNewBranch) {
          throw new IllegalPropertyKeyException("Illegal new branch operator in property key: " + node.toString());
        }
        isNewBranch = true;
      }
      node = node.nextNode();
    }
  }

  private PropertyNode getLastNode(final PropertyNode rootNode) {
    PropertyNode node = rootNode;
    while (node.nextNode() != null) node = node.nextNode();
    return node;
  }

  /**
   * The filter restricts children by name and by the current site and local scope. The returned
   * list is the live filtered content of the parent, and callers insert through it.
   */
  private List<Element> getChildren(final Element parent, final String name) {
    ElementFilter filter;
    if (m_siteMode && m_localMode) {
      filter = new SiteAndLocalConfigurationFilter(name, m_siteName, m_serverAlias);
    } else if (m_siteMode) {
      filter = new SiteConfigurationFilter(name, m_siteName);
    } else if (m_localMode) {
      filter = new LocalConfigurationFilter(name, m_serverAlias);
    } else {
      filter = new ElementFilter(name);
    }
    List<Element> children = parent.getContent(filter);
    return children;
  }

  /**
   * A link representing an element in a hierarchical structure.
   */
  private static class PropertyNode {

    private PropertyNode m_nextNode;
    private String       m_key;
    private int          m_index;
    private boolean      m_newBranch;

    PropertyNode(final String expression) throws IllegalPropertyKeyException {
      parse(expression);
    }

    /**
     * Links this node behind the previous one, building the chain from the root part to the last
     * part.
     */
    PropertyNode(final String expression, final PropertyNode parent) throws IllegalPropertyKeyException {
      parse(expression);
      parent.setNextNode(this);
    }

    private void parse(final String expression) throws IllegalPropertyKeyException {
      if (expression.indexOf(".") >= 0) {
        throw new IllegalPropertyKeyException("Illegal property key: " + expression);
      }
      int indexOperatorPosition = expression.indexOf("#");
      // A '#' at the start leaves no element name.
      if (indexOperatorPosition == 0) {
        throw new IllegalPropertyKeyException("Illegal position of index operator in property key: " + expression);
      } else if (indexOperatorPosition < 0) {
        m_key = expression;
        m_index = 0;
        m_newBranch = false;
      } else if (expression.indexOf("##") > 0) {
        m_key = expression.substring(0, indexOperatorPosition);
        final String indexValue = expression.substring(indexOperatorPosition + 2);
        // An empty index after '##' means no index, which appends.
        m_index = StringUtil.isEmpty(indexValue) ? 0 : parseIndex(indexValue, expression);
        m_newBranch = true;
      } else {
        m_key = expression.substring(0, indexOperatorPosition);
        final String indexValue = expression.substring(indexOperatorPosition + 1);
        m_index = parseIndex(indexValue, expression);
        m_newBranch = false;
      }
    }

    private int parseIndex(final String indexValue, final String expression)
        throws IllegalPropertyKeyException {
      try {
        int index = Integer.parseInt(indexValue);
        // Zero is reserved internally for "no index", so "#0" is rejected.
        if (index == 0) {
          throw new IllegalPropertyKeyException("Illegal index operator value in property key: " + expression);
        }
        return index;
      } catch (NumberFormatException e) {
        throw new IllegalPropertyKeyException("Illegal index operator value in property key: " + expression, e);
      }
    }

    public PropertyNode nextNode() {
      return m_nextNode;
    }

    private void setNextNode(final PropertyNode nextNode) {
      m_nextNode = nextNode;
    }

    public String getKey() {
      return m_key;
    }

    public int getIndex() {
      return m_index;
    }

    public boolean isNewBranch() {
      return m_newBranch;
    }

    public boolean containsNewBranch() {
      // Recursive walk over the rest of the chain.
      if (m_newBranch) return true;
      return (m_nextNode != null) ? m_nextNode.containsNewBranch() : false;
    }

    @Override
    public String toString() {
      if (m_newBranch) {
        if (m_index == 0) {
          return m_key + "##";
        } else {
          return m_key + "##" + m_index;
        }
      } else {
        return m_key + "#" + m_index;
      }
    }
  }

}
