package com.tortenex.ws.library.impex;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.tortenex.ws.library.impex package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * The namespace and local name must match package-info and the root element of LibraryItem, so
     * that both ways of marshalling produce the same element.
     */
    private final static QName _LibraryItem_QNAME = new QName("http://tortenex.tibco.com/ws/2008/12/library", "library-item");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: com.tortenex.ws.library.impex
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link LibraryItem }
     * 
     */
    public LibraryItem createLibraryItem() {
        // JAXB finds these factories through @XmlRegistry. Each one only calls the no-argument
        // constructor, so the field defaults, such as labelPrefix, apply.
        return new LibraryItem();
    }

    /**
     * Create an instance of {@link LibraryItem.Children }
     * 
     */
    public LibraryItem.Children createLibraryItemChildren() {
        return new LibraryItem.Children();
    }

    /**
     * Create an instance of {@link LibraryItem.Acl.Permission }
     * 
     */
    public LibraryItem.Acl.Permission createLibraryItemAclPermission() {
        return new LibraryItem.Acl.Permission();
    }

    /**
     * Create an instance of {@link Principal }
     * 
     */
    public Principal createPrincipal() {
        return new Principal();
    }

    /**
     * Create an instance of {@link LibraryItem.Properties }
     * 
     */
    public LibraryItem.Properties createLibraryItemProperties() {
        return new LibraryItem.Properties();
    }

    /**
     * Create an instance of {@link LibraryItem.Properties.Property }
     * 
     */
    public LibraryItem.Properties.Property createLibraryItemPropertiesProperty() {
        return new LibraryItem.Properties.Property();
    }

    /**
     * Create an instance of {@link LibraryItem.Dependencies }
     * 
     */
    public LibraryItem.Dependencies createLibraryItemDependencies() {
        return new LibraryItem.Dependencies();
    }

    /**
     * Create an instance of {@link LibraryItem.Acl }
     * 
     */
    public LibraryItem.Acl createLibraryItemAcl() {
        return new LibraryItem.Acl();
    }

    /**
     * Create an instance of {@link LibraryItem.Keywords }
     * 
     */
    public LibraryItem.Keywords createLibraryItemKeywords() {
        return new LibraryItem.Keywords();
    }

    /**
     * Create an instance of {@link LibraryItem.Dependencies.Dependency }
     * 
     */
    public LibraryItem.Dependencies.Dependency createLibraryItemDependenciesDependency() {
        return new LibraryItem.Dependencies.Dependency();
    }

    /**
     * Create an instance of {@link LibraryItem.ItemType }
     * 
     */
    public LibraryItem.ItemType createLibraryItemItemType() {
        return new LibraryItem.ItemType();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LibraryItem }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://tortenex.tibco.com/ws/2008/12/library", name = "library-item")
    public JAXBElement<LibraryItem> createLibraryItem(LibraryItem value) {
        // This wraps the value as the global library-item element, and the null scope marks it as
        // global. Use it where an API needs a JAXBElement; LibraryItem also marshals on its own
        // through @XmlRootElement.
        return new JAXBElement<LibraryItem>(_LibraryItem_QNAME, LibraryItem.class, null, value);
    }

}
