package com.tortenex.server.userdir.win;

import com.tortenex.server.util.CollectionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class that represents the settings for the Windows NT provider.
 */
@XmlRootElement(name = "windows")
@XmlAccessorType(XmlAccessType.FIELD)
public class WindowsProviderConfiguration {
	/** The default class name for the native Windows connector. */
	public static final String CONNECTOR_CLASS = "com.tortenex.server.util.win.WinConnectorImpl";
	/** The class name for the mock Windows connector. */
	public static final String MOCK_CONNECTOR_CLASS = "com.tortenex.server.userdir.win.MockConnector";
	
	/** The default sleep time in minutes. */
	public static final int DEFAULT_SLEEP_TIME = 60;
	
	@XmlElementWrapper(name = "domains")
	@XmlElement(name = "domain")
	private List<String> m_domains;
    @XmlElementWrapper(name = "synchronization-schedules")
    @XmlElement(name = "schedule")
    private List<String> m_schedules;
    @XmlElement(name = "sleep-time")
    private int m_sleepTime;
	
	
	/**
	 * Public contructor from persistent data.
	 */
	public WindowsProviderConfiguration() {
	    // No-argument constructor used when building from persistent data. It starts with an empty
	    // domain list and a 60-minute sleep time; values read from XML then replace the fields.
	    this(new ArrayList<String>(), DEFAULT_SLEEP_TIME);
	}
	
	/**
	 * Constructor used when saving from configuration tool.
	 */
	public WindowsProviderConfiguration(List<String> domains) {
        this(domains, DEFAULT_SLEEP_TIME);
	}
	
    /**
     * Constructor used when saving from configuration tool.
     */
    public WindowsProviderConfiguration(List<String> domains, List<String> schedules) {
        // Make copies of the provided list.
        if (!CollectionUtil.isEmpty(domains)) {
            // The list is copied, so later changes to the caller's list are not seen.
            m_domains = new ArrayList<String>(domains);
        } else {
            m_domains = new ArrayList<String>();
        }
        
        // m_sleepTime keeps the int default of 0 in this constructor.
        m_schedules = new ArrayList<String>(schedules);
    }
    
    
    /**
     * Constructor used when saving from configuration tool.
     */
    public WindowsProviderConfiguration(List<String> domains, int sleepTime) {
        if (!CollectionUtil.isEmpty(domains)) {
            // The caller's list is kept by reference here.
            m_domains = domains;
        } else {
            m_domains = new ArrayList<String>();
        }
        
        // Negative values become 60 minutes, and zero is kept.
        if (sleepTime < 0) {
            m_sleepTime = DEFAULT_SLEEP_TIME;
        } else {
            m_sleepTime = sleepTime;
        }
    }
	
	
	public List<String> getDomains() {
	    // Returns the internal list, not a copy.
	    return m_domains;
	}
	
	public List<String> getSchedules() {
	    // Null when built through a sleep-time constructor and no schedules were read from XML.
	    return m_schedules;
	}
	
	public int getSleepTime() {
	    return m_sleepTime;
	}
	
	
	@Override
	public String toString() {
        return "WindowsProviderConfiguration [m_domains=" + m_domains + ", m_schedules=" +
                m_schedules + ", m_sleepTime=" + m_sleepTime + "]";
	}
}
