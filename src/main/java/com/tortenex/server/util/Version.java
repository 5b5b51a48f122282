package com.tortenex.server.util;

import com.tortenex.util.Robustness;

import java.io.Serializable;

/**
 * Contains version information. This class is immutable
 * and thread-safe.
 */
public class Version implements Comparable<Version>, Serializable
{
    private static final long serialVersionUID = 2412734313468079170L;
    private final int m_major;
    private final int m_minor;
    /**
     * build and revision hold -1 when absent. Supplied values are checked against the range
     * 0..Integer.MAX_VALUE.
     */
    private final int m_build;
    private final int m_revision;

    /**
     * Constructor, containing a major and minor version number.
     * 
     * @param major
     *            the major version number
     * @param minor
     *            the minor version number
     */
    public Version(int major, int minor)
    {
        Robustness.validateArgumentRange("major", 0.0, Integer.MAX_VALUE, major);
        Robustness.validateArgumentRange("minor", 0.0, Integer.MAX_VALUE, minor);
        m_major    = major;
        m_minor    = minor;
        m_build    = -1;
        m_revision = -1; 
    }

    /**
     * Constructor, containing a major and minor version number.
     * 
     * @param major
     *            the major version number
     * @param minor
     *            the minor version number
     * @param build
     *            the minor update number
     */
    public Version(int major, int minor, int build)
    {
        Robustness.validateArgumentRange("major", 0.0, Integer.MAX_VALUE, major);
        Robustness.validateArgumentRange("minor", 0.0, Integer.MAX_VALUE, minor);
        Robustness.validateArgumentRange("build", 0.0, Integer.MAX_VALUE, build);
        m_major    = major;
        m_minor    = minor;
        m_build    = build;
        m_revision = -1; 
    }
    
    /**
     * Constructor, containing a major and minor version number.
     * 
     * @param major
     *            the major version number
     * @param minor
     *            the minor version number
     * @param build
     *            the minor update number
     * @param revision
     *            the sub-minor update number
     */
    public Version(int major, int minor, int build, int revision)
    {
        Robustness.validateArgumentRange("major", 0.0, Integer.MAX_VALUE, major);
        Robustness.validateArgumentRange("minor", 0.0, Integer.MAX_VALUE, minor);
        Robustness.validateArgumentRange("build", 0.0, Integer.MAX_VALUE, build);
        Robustness.validateArgumentRange("revision", 0.0, Integer.MAX_VALUE, revision);
        m_major    = major;
        m_minor    = minor;
        m_build    = build;
        m_revision = revision; 
    }

    /**
     * Construcor, converting a string.
     * 
     * @param version
     *            the version in the format major.minor.build.revision.
     */
    public Version(String version)
    {
        Robustness.validateArgumentNotNull("version", version);
        // split drops trailing empty pieces, so "1.2." counts as two components. A non-numeric
        // piece throws NumberFormatException, which is an IllegalArgumentException.
        String[] strArray = version.split("\\.");
        int len = strArray.length;
        if (len < 2 || len > 4)
        {
            throw new IllegalArgumentException("Invalid version: '" + version + 
                    "'. Version must contain two to four components, separated with dots.");
        }

        m_major = Integer.parseInt(strArray[0]);
        m_minor = Integer.parseInt(strArray[1]);
        Robustness.validateArgumentRange("major", 0.0, Integer.MAX_VALUE, m_major);
        Robustness.validateArgumentRange("minor", 0.0, Integer.MAX_VALUE, m_minor);
        
        if (len > 2)
        {
            m_build = Integer.parseInt(strArray[2]);
            Robustness.validateArgumentRange("build", 0.0, Integer.MAX_VALUE, m_build);
            if (len > 3)
            {
                m_revision = Integer.parseInt(strArray[3]);
                Robustness.validateArgumentRange("revision", 0.0, Integer.MAX_VALUE, m_revision);
            }
            else
            {
                m_revision = -1;
            }
        }
        else
        {
            m_build    = -1;
            m_revision = -1;
        }
    }

    @Override
    public int compareTo(Version o)
    {
        // Absent parts compare as -1, so "1.2" sorts before "1.2.0". The two are also unequal,
        // which keeps this consistent with equals.
        if (m_major < o.m_major) return -1;
        if (m_major > o.m_major) return 1;
        if (m_minor < o.m_minor) return -1;
        if (m_minor > o.m_minor) return 1;
        if (m_build < o.m_build) return -1;
        if (m_build > o.m_build) return 1;
        if (m_revision < o.m_revision) return -1;
        if (m_revision > o.m_revision) return 1;
        return 0;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires an exact class match, so a subclass instance never equals a Version.
        if (getClass() != obj.getClass()) return false;
        Version other = (Version)obj;
        if (m_build != other.m_build) return false;
        if (m_major != other.m_major) return false;
        if (m_minor != other.m_minor) return false;
        if (m_revision != other.m_revision) return false;
        return true;
    }

    /** Returns the minor update number. If no build number is specified, {@code -1} is returned. */
    public int getBuild()
    {
        return m_build;
    }

    /** Returns the major version number. */
    public int getMajor()
    {
        return m_major;
    }

    /**
     * Upper 16 bits of the revision. For example, revision 131075 (0x00020003) gives 2. An absent
     * revision (-1) gives -1.
     */
    public short getMajorRevision()
    {
        return (short)(m_revision >> 16);
    }

    /** Returns the minor version number. */
    public int getMinor()
    {
        return m_minor;
    }

    /**
     * Lower 16 bits of the revision. For example, 131075 gives 3. An absent revision (-1) gives
     * -1, because 0xFFFF cast to short is -1.
     */
    public short getMinorRevision()
    {
        return (short)(m_revision & 0xFFFF);
    }

    /** Returns the sub-minor update number. If no revision number is specified, {@code -1} is returned. */
    public int getRevision()
    {
        return m_revision;
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal versions hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + m_build;
        result = prime * result + m_major;
        result = prime * result + m_minor;
        result = prime * result + m_revision;
        return result;
    }

    @Override
    public String toString()
    {
        // Prints only the parts that were given. For input without leading zeros or a trailing
        // dot, new Version(s).toString() returns s.
        if (m_build == -1)
        {
            return m_major + "." + m_minor;
        }
        if (m_revision == -1)
        {
            return m_major + "." + m_minor + "." + m_build;    
        }
        return m_major + "." + m_minor + "." + m_build + "." + m_revision;
    }    
}
