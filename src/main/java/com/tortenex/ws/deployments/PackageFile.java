/*
 * JAXB-bound file entry exposing a required file name and file type as read-only XML attributes.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PackageFile")
public class PackageFile
{
    @XmlAttribute(name = "Filename", required = true)
    private String m_filename;
    @XmlAttribute(name = "FileType", required = true)
    private FileType m_fileType;

    public String getFilename()
    {
        return m_filename;
    }

    public FileType getFileType()
    {
        return m_fileType;
    }
}
