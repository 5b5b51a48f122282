package com.tortenex.ws.library.impex;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>
 * Java class for library-item complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="library-item">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="id" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="title" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="item-type">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                   &lt;element name="label-prefix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                   &lt;element name="display-name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                   &lt;element name="is-container" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                   &lt;element name="file-suffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                   &lt;element name="mime-type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="format-version" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="created-by" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="created" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="modified-by" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="modified" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="accessed" type="{http://www.w3.org/2001/XMLSchema}dateTime" minOccurs="0"/>
 *         &lt;element name="properties">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="property" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="keywords">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="keyword" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="children">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element ref="{http://tortenex.tibco.com/ws/2008/12/library}library-item" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="acl">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="permission" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="principal" type="{http://tortenex.tibco.com/ws/2008/12/library}principal"/>
 *                             &lt;element name="permission-type" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="dependencies" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="dependency" maxOccurs="unbounded" minOccurs="0">
 *                     &lt;complexType>
 *                       &lt;complexContent>
 *                         &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                           &lt;sequence>
 *                             &lt;element name="requiredid" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *                             &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                             &lt;element name="cascading-delete" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
 *                             &lt;element name="original-required-id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *                           &lt;/sequence>
 *                         &lt;/restriction>
 *                       &lt;/complexContent>
 *                     &lt;/complexType>
 *                   &lt;/element>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *         &lt;element name="hidden" type="{http://www.w3.org/2001/XMLSchema}boolean" default="false" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "library-item", propOrder = {"id", "title", "description", "itemType", "formatVersion",
        "createdBy", "created", "modifiedBy", "modified", "accessed", "properties", "keywords", "children", "acl",
        "dependencies", "hidden" })
@XmlRootElement(name = "library-item")
public class LibraryItem {

	// Access type is FIELD, so JAXB reads and writes these fields directly and the getters and
	// setters play no part in the XML mapping. The propOrder list names these Java fields, not the
	// XML names, and it fixes the element order on output. Renaming or adding a field means
	// updating that list as well. required=true only marks the element as mandatory in the schema.
	// Plain unmarshalling without a schema set accepts a document that lacks the element and
	// leaves the field null.
	@XmlElement(required = true)
    protected String id;
	// Title is mandatory in the schema, like id, and the same null-on-missing rule applies when a
	// document is read without validation.
	@XmlElement(required = true)
    protected String title;
    // There is no annotation, so the element name defaults to the field name "description". The
    // element is optional, and a null value writes no element.
    protected String description;
    // The XML name is hyphenated, so the explicit name is needed here and on the fields below.
    // Without it, JAXB would expect an element called "itemType".
    @XmlElement(name = "item-type", required = true)
    protected LibraryItem.ItemType itemType;
    // Optional; a null value writes no element.
    @XmlElement(name = "format-version")
    protected String formatVersion;
    @XmlElement(name = "created-by")
    protected String createdBy;
    // XMLGregorianCalendar maps to xs:dateTime. The three timestamps are optional and are omitted
    // when null. A timezone offset is written only if the calendar carries one.
    protected XMLGregorianCalendar created;
    @XmlElement(name = "modified-by")
    protected String modifiedBy;
    protected XMLGregorianCalendar modified;
    protected XMLGregorianCalendar accessed;
    // The schema requires the four wrapper elements below, yet their getters return null until a
    // wrapper is set or read in. Set an empty wrapper to write an empty element; a null wrapper
    // writes nothing.
    @XmlElement(required = true)
    protected LibraryItem.Properties properties;
    @XmlElement(required = true)
    protected LibraryItem.Keywords keywords;
    @XmlElement(required = true)
    protected LibraryItem.Children children;
    @XmlElement(required = true)
    protected LibraryItem.Acl acl;
    // Optional wrapper. Null means no dependencies element at all, which is not the same as an
    // empty one.
    protected LibraryItem.Dependencies dependencies;
    // This is a primitive boolean, so a missing element leaves it false, matching the declared
    // default. Because it can never be null, the element is always written on output.
    @XmlElement(name="hidden", required = false, defaultValue = "false")
    protected boolean hidden;

    /**
     * Gets the value of the id property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setId(String value) {
        this.id = value;
    }

    /**
     * Gets the value of the hidden property.
     * 
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Sets the value of the hidden property.
     * 
     */
    public void setHidden(boolean value) {
        this.hidden = value;
    }    
    
    
    /**
     * Gets the value of the title property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the value of the title property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * Gets the value of the description property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the itemType property.
     * 
     * @return possible object is {@link ItemType }
     * 
     */
    public LibraryItem.ItemType getItemType() {
        return itemType;
    }

    /**
     * Sets the value of the itemType property.
     * 
     * @param value
     *            allowed object is {@link ItemType }
     * 
     */
    public void setItemType(LibraryItem.ItemType value) {
        this.itemType = value;
    }

    /**
     * Gets the value of the formatVersion property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFormatVersion() {
        return formatVersion;
    }

    /**
     * Sets the value of the formatVersion property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFormatVersion(String value) {
        this.formatVersion = value;
    }

    /**
     * Gets the value of the createdBy property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getCreatedBy() {
        return createdBy;
    }

    /**
     * Sets the value of the createdBy property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCreatedBy(String value) {
        this.createdBy = value;
    }

    /**
     * Gets the value of the created property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getCreated() {
        return created;
    }

    /**
     * Sets the value of the created property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setCreated(XMLGregorianCalendar value) {
        this.created = value;
    }

    /**
     * Gets the value of the modifiedBy property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getModifiedBy() {
        return modifiedBy;
    }

    /**
     * Sets the value of the modifiedBy property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setModifiedBy(String value) {
        this.modifiedBy = value;
    }

    /**
     * Gets the value of the modified property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getModified() {
        return modified;
    }

    /**
     * Sets the value of the modified property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setModified(XMLGregorianCalendar value) {
        this.modified = value;
    }

    /**
     * Gets the value of the accessed property.
     * 
     * @return possible object is {@link XMLGregorianCalendar }
     * 
     */
    public XMLGregorianCalendar getAccessed() {
        return accessed;
    }

    /**
     * Sets the value of the accessed property.
     * 
     * @param value
     *            allowed object is {@link XMLGregorianCalendar }
     * 
     */
    public void setAccessed(XMLGregorianCalendar value) {
        this.accessed = value;
    }

    /**
     * Gets the value of the properties property.
     * 
     * @return possible object is {@link Properties }
     * 
     */
    public LibraryItem.Properties getProperties() {
        // This can return null. Unlike the list inside Properties, the wrapper is not created on
        // demand.
        return properties;
    }

    /**
     * Sets the value of the properties property.
     * 
     * @param value
     *            allowed object is {@link Properties }
     * 
     */
    public void setProperties(LibraryItem.Properties value) {
        this.properties = value;
    }

    /**
     * Gets the value of the keywords property.
     * 
     * @return possible object is {@link Keywords }
     * 
     */
    public LibraryItem.Keywords getKeywords() {
        // This can return null, because the wrapper is not created on demand.
        return keywords;
    }

    /**
     * Sets the value of the keywords property.
     * 
     * @param value
     *            allowed object is {@link Keywords }
     * 
     */
    public void setKeywords(LibraryItem.Keywords value) {
        this.keywords = value;
    }

    /**
     * Gets the value of the children property.
     * 
     * @return possible object is {@link Children }
     * 
     */
    public LibraryItem.Children getChildren() {
        // This can return null, because the wrapper is not created on demand. A leaf item needs an
        // empty Children set for the required element to be written.
        return children;
    }

    /**
     * Sets the value of the children property.
     * 
     * @param value
     *            allowed object is {@link Children }
     * 
     */
    public void setChildren(LibraryItem.Children value) {
        this.children = value;
    }

    /**
     * Gets the value of the acl property.
     * 
     * @return possible object is {@link Acl }
     * 
     */
    public LibraryItem.Acl getAcl() {
        // This can return null, because the wrapper is not created on demand.
        return acl;
    }

    /**
     * Sets the value of the acl property.
     * 
     * @param value
     *            allowed object is {@link Acl }
     * 
     */
    public void setAcl(LibraryItem.Acl value) {
        this.acl = value;
    }

    /**
     * Gets the value of the dependencies property.
     * 
     * @return possible object is {@link Dependencies }
     * 
     */
    public LibraryItem.Dependencies getDependencies() {
        // Null here is valid, since the element is optional.
        return dependencies;
    }

    /**
     * Sets the value of the dependencies property.
     * 
     * @param value
     *            allowed object is {@link Dependencies }
     * 
     */
    public void setDependencies(LibraryItem.Dependencies value) {
        this.dependencies = value;
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="permission" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="principal" type="{http://tortenex.tibco.com/ws/2008/12/library}principal"/>
     *                   &lt;element name="permission-type" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"permission" })
    public static class Acl {

        // This stays null until getPermission first runs or JAXB fills it through the field during
        // unmarshalling.
        protected List<LibraryItem.Acl.Permission> permission;

        /**
         * Gets the value of the permission property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the permission property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getPermission().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link Permission }
         * 
         * 
         */
        public List<LibraryItem.Acl.Permission> getPermission() {
            // Creating the list on first call means callers never get null and can add to it
            // straight away. Calling the getter alone leaves an empty list, which writes no
            // permission elements.
            if (permission == null) {
                permission = new ArrayList<LibraryItem.Acl.Permission>();
            }
            return this.permission;
        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="principal" type="{http://tortenex.tibco.com/ws/2008/12/library}principal"/>
         *         &lt;element name="permission-type" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"principal", "permissionType" })
        public static class Permission {

	    // The principal is bound through the Principal class, which ObjectFactory also creates.
	    @XmlElement(required = true)
            protected Principal principal;
	    // The permission-type values are plain strings and are not constrained here.
	    @XmlElement(name = "permission-type", required = true)
            protected String permissionType;

            /**
             * Gets the value of the principal property.
             * 
             * @return possible object is {@link Principal }
             * 
             */
            public Principal getPrincipal() {
                return principal;
            }

            /**
             * Sets the value of the principal property.
             * 
             * @param value
             *            allowed object is {@link Principal }
             * 
             */
            public void setPrincipal(Principal value) {
                this.principal = value;
            }

            /**
             * Gets the value of the permissionType property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getPermissionType() {
                return permissionType;
            }

            /**
             * Sets the value of the permissionType property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setPermissionType(String value) {
                this.permissionType = value;
            }
        }
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element ref="{http://tortenex.tibco.com/ws/2008/12/library}library-item" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"libraryItem" })
    public static class Children {

        // Each child is a full LibraryItem with its own children, so the XML forms a tree of any
        // depth. The element name must be library-item to match the schema's reference to the root
        // element.
        @XmlElement(name = "library-item")
        protected List<LibraryItem> libraryItem;

        /**
         * Gets the value of the libraryItem property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the libraryItem property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getLibraryItem().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link LibraryItem }
         * 
         * 
         */
        public List<LibraryItem> getLibraryItem() {
            // This is created on first call, so it is never null. An empty list writes an empty
            // children element as long as the wrapper itself is set.
            if (libraryItem == null) {
                libraryItem = new ArrayList<LibraryItem>();
            }
            return this.libraryItem;
        }
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="dependency" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="requiredid" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *                   &lt;element name="cascading-delete" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
     *                   &lt;element name="original-required-id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"dependency" })
    public static class Dependencies {

        // This stays null until getDependency first runs or JAXB fills it during unmarshalling.
        protected List<LibraryItem.Dependencies.Dependency> dependency;

        /**
         * Gets the value of the dependency property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the dependency property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getDependency().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link Dependency }
         * 
         * 
         */
        public List<LibraryItem.Dependencies.Dependency> getDependency() {
            // This is created on first call, so callers can add dependencies without a null check.
            if (dependency == null) {
                dependency = new ArrayList<LibraryItem.Dependencies.Dependency>();
            }
            return this.dependency;
        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="requiredid" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="description" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
         *         &lt;element name="cascading-delete" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
         *         &lt;element name="original-required-id" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"requiredid", "description", "cascadingDelete", "originalRequiredId"  })
        public static class Dependency {

            // There is no name override, because the field name already equals the element name,
            // unlike the hyphenated fields below.
            @XmlElement(required = true)
            protected String requiredid;
            protected String description;
            // This is a primitive, so a document without the element reads as false, and the
            // element is always written on output.
            @XmlElement(name = "cascading-delete")
            protected boolean cascadingDelete;
            // Optional; a null value writes no element.
            @XmlElement(name="original-required-id", required = false)
            protected String originalRequiredId;

            /**
             * Gets the value of the requiredid property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getRequiredid() {
                return requiredid;
            }

            /**
             * Sets the value of the requiredid property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setRequiredid(String value) {
                this.requiredid = value;
            }

            /**
             * Gets the value of the description property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getDescription() {
                return description;
            }

            /**
             * Sets the value of the description property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setDescription(String value) {
                this.description = value;
            }

            /**
			 * Gets whether the library item should be automatically deleted if the target
			 * is deleted.
			 * @return true if the dependency should be deleted when the target is deleted.
			 */
            public boolean isCascadingDelete() {
                return cascadingDelete;
            }

            /**
			 * Sets whether the library item should be automatically deleted if the target
			 * is deleted.
			 * @param value true if the dependency should be deleted when the target is deleted
			 */
			public void setCascadingDelete(boolean value) {
                this.cascadingDelete = value;
            }

            /**
             * Gets the value of the originalRequiredId property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getOriginalRequiredId() {
                return originalRequiredId;
            }

            /**
             * Sets the value of the originalRequiredId property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setOriginalRequiredId(String originalRequiredId) {
			    this.originalRequiredId = originalRequiredId;
			}
        }
    }

    /**
     * Information about an item type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="label" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *         &lt;element name="label-prefix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *         &lt;element name="display-name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *         &lt;element name="is-container" type="{http://www.w3.org/2001/XMLSchema}boolean"/>
     *         &lt;element name="file-suffix" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *         &lt;element name="mime-type" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType
    public static class ItemType {

    	/** The item type label */ 
        @XmlElement(required = true)
        protected String label;
        /** The item type label's prefix. Default is "tortenex". */
        @XmlElement(name="label-prefix")
        protected String labelPrefix = "tortenex";
        @XmlElement(name="display-name")
        protected String displayName;
        /**
         * The getter name isIsContainer mirrors the XML name is-container. This is a primitive, so
         * it is false when the element is absent.
         */
        @XmlElement(name="is-container")
        protected boolean isContainer;
        @XmlElement(name="file-suffix")
        protected String fileSuffix;
        @XmlElement(name="mime-type")
        protected String mimeType;

        /**
         * Gets the item type label.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getLabel() {
            return label;
        }

        /**
         * Gets the prefix part of the item type label.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getLabelPrefix() {
            return labelPrefix;
        }

        /**
         * Sets the item type label.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setLabel(String value) {
            this.label = value;
        }

        /**
         * Sets the prefix of the item type label, default "tortenex".
         * 
         * @param prefix
         *            allowed object is {@link String }
         * 
         */
        public void setLabelPrefix(String prefix) {
        	// Passing null removes the "tortenex" default, and no label-prefix element is then
        	// written.
        	this.labelPrefix = prefix;
        }
        
        /**
         * Gets whether the type is a container.
         */
        public boolean isIsContainer() {
            return isContainer;
        }

        /**
         * Sets whether the type is a container.
         * @param value Boolean, default false
         */
        public void setIsContainer(boolean value) {
            this.isContainer = value;
        }

        /**
         * Gets the file suffix of the type's files, if any, e.g. "dxp"
         */
        public String getFileSuffix() {
            return fileSuffix;
        }

        /**
         * Sets the file suffix of the type's files, if any (default null) e.g. "dxp" or "png"
         * @param value String file suffix e.g. "dxp"
         */
        public void setFileSuffix(String value) {
            this.fileSuffix = value;
        }

        /**
         * Gets the mime type
         */
        public String getMimeType() {
            return mimeType;
        }


        /**
         * Sets the mime type
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setMimeType(String value) {
            this.mimeType = value;
        }
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="keyword" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"keyword" })
    public static class Keywords {

        // These are plain strings. The list keeps the order and any duplicates as given.
        protected List<String> keyword;

        /**
         * Gets the value of the keyword property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the keyword property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getKeyword().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link String }
         * 
         * 
         */
        public List<String> getKeyword() {
            // This is created on first call, so it is never null.
            if (keyword == null) {
                keyword = new ArrayList<String>();
            }
            return this.keyword;
        }
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     * <p>
     * The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="property" maxOccurs="unbounded" minOccurs="0">
     *           &lt;complexType>
     *             &lt;complexContent>
     *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *                 &lt;sequence>
     *                   &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                   &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
     *                 &lt;/sequence>
     *               &lt;/restriction>
     *             &lt;/complexContent>
     *           &lt;/complexType>
     *         &lt;/element>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"property" })
    public static class Properties {

        // These are name/value pairs. Names are not checked for uniqueness, so the same name can
        // appear more than once.
        protected List<LibraryItem.Properties.Property> property;

        /**
         * Gets the value of the property property.
         * 
         * <p>
         * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you
         * make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE>
         * method for the property property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * 
         * <pre>
         * getProperty().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list {@link Property }
         * 
         * 
         */
        public List<LibraryItem.Properties.Property> getProperty() {
            // This is created on first call, so it is never null.
            if (property == null) {
                property = new ArrayList<LibraryItem.Properties.Property>();
            }
            return this.property;
        }

        /**
         * <p>
         * Java class for anonymous complex type.
         * 
         * <p>
         * The following schema fragment specifies the expected content contained within this class.
         * 
         * <pre>
         * &lt;complexType>
         *   &lt;complexContent>
         *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
         *       &lt;sequence>
         *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *         &lt;element name="value" type="{http://www.w3.org/2001/XMLSchema}string"/>
         *       &lt;/sequence>
         *     &lt;/restriction>
         *   &lt;/complexContent>
         * &lt;/complexType>
         * </pre>
         * 
         * 
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {"name", "value" })
        public static class Property {

            // Both name and value are mandatory in the schema. A pair missing either one is only
            // rejected when a schema is used.
            @XmlElement(required = true)
            protected String name;
            @XmlElement(required = true)
            protected String value;

            /**
             * Gets the value of the name property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getName() {
                return name;
            }

            /**
             * Sets the value of the name property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setName(String value) {
                this.name = value;
            }

            /**
             * Gets the value of the value property.
             * 
             * @return possible object is {@link String }
             * 
             */
            public String getValue() {
                return value;
            }

            /**
             * Sets the value of the value property.
             * 
             * @param value
             *            allowed object is {@link String }
             * 
             */
            public void setValue(String value) {
                this.value = value;
            }
        }
    }
}
