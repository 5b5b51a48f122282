/*
 * Describes one file as XML attributes: a required source file, a required target filename and an
 * optional type, exposed through read-only getters.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileDescription")
public class FileDescription {
    @XmlAttribute(name = "SourceFile", required = true)
    private String m_sourceFile;

    @XmlAttribute(name = "TargetFilename", required = true)
    private String m_targetFilename;

    /**
     * The type is optional, so the getter returns null when the attribute is absent.
     */
    @XmlAttribute(name = "Type")
    private String m_type;

    public String getSourceFile() {
        return m_sourceFile;
    }

    public String getTargetFilename() {
        return m_targetFilename;
    }

    public String getType() {
        return m_type;
    }
}
