/*
 * JAXB-bound package descriptor: identity and descriptive values are read-only string attributes,
 * and the file entries form the only child element. getFiles creates an empty list when none was
 * unmarshalled.
 */
package com.tortenex.ws.deployments;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackageDescription", propOrder = "m_files")
public class PackageDescription
{
    @XmlElement(name = "Files")
    private List<FileDescription> m_files;
    @XmlAttribute(name = "SchemaVersion", required = true)
    private String m_schemaVersion;
    @XmlAttribute(name = "Name", required = true)
    private String m_name;
    @XmlAttribute(name = "Version", required = true)
    private String m_version;
    @XmlAttribute(name = "Manufacturer", required = true)
    private String m_manufacturer;
    @XmlAttribute(name = "Description", required = true)
    private String m_description;
    /**
     * Kept as raw text, unlike Package, which parses series IDs into Guid.
     */
    @XmlAttribute(name = "SeriesId", required = true)
    private String m_seriesId;

    /**
     * Lazily creates the list, so a descriptor without a Files element returns an empty list
     * rather than null.
     */
    public List<FileDescription> getFiles()
    {
        if (m_files == null)
        {
            m_files = new ArrayList<FileDescription>();
        }
        return m_files;
    }

    public String getSchemaVersion()
    {
        return m_schemaVersion;
    }

    public String getName()
    {
        return m_name;
    }

    public String getVersion()
    {
        return m_version;
    }

    public String getManufacturer()
    {
        return m_manufacturer;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getSeriesId()
    {
        return m_seriesId;
    }
}
