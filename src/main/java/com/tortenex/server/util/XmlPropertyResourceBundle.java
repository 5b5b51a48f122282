package com.tortenex.server.util;

import com.tortenex.logging.LogManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * 
 * XmlPropertyResourceBundle loads XML properties files with the DTD defined at http://java.sun.com/dtd/properties.dtd.
 * For more information about the XML properties format see the javadoc for java.util.Properties.
 * To create one of these bundles you can use the XmlPropertyResourceBundleControl class. It is 
 * registered with the xml format. For information about resource bundles see the javadoc for ResourceBundle.
 * 
 * <p>Example:</p>
 * <p>Given a file called sample_en.xml and sample_fr.xml in the classpath:
 * <code>
 * XmlPropertyResourceBundle.XmlPropertyResourceBundleControl control =
 * 		new XmlPropertyResourceBundle.XmlPropertyResourceBundleControl();
 * ResourceBundle bundle = ResourceBundle.getBundle("sample", control);
 * bundle.getString("key1"); // will get the value of key1 in sample_en.xml since no locale given
 * 		// thus the default locale (presumably English) is used
 * bundle.getString("key2"); // will get the value of key2 in sample_en.xml since no locale given
 * 		// thus the default locale (presumably English) is used
 * </code>
 * </p>
 *
 */
public class XmlPropertyResourceBundle extends ResourceBundle
{
	/**
	 * Default constructor creates a new XmlPropertyResourceBundle from an InputStream. This
	 * constructor is used by the XmlPropertyResourceBundleControl to create new resource bundles.
	 * @param is the InputStream to load the resource from.
	 * @throws IOException if anything goes wrong during loading.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public XmlPropertyResourceBundle(InputStream is) throws IOException
	{
		// loadFromXML reads the whole stream and closes it. Malformed XML raises
		// InvalidPropertiesFormatException.
		Properties p = new Properties();
		p.loadFromXML(is);
		// Raw cast: Properties is a Map<Object,Object>, but loadFromXML stores only String keys
		// and values. The map is filled once here and only read afterwards.
		m_resourceMap = new HashMap<String,Object>((Map)p);
	}

	/**
	 * Gets a resource from the bundle.
	 * @param key the key for which the resource is associated
	 * @return null if key does not exist or the value associated with the key
	 */
	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#handleGetObject(java.lang.String)
	 */
	@Override
	public Object handleGetObject(String key)
	{
		// A null return makes ResourceBundle.getObject look in the parent bundle.
		return m_resourceMap.get(key);
	}

	/**
	 * Gets an enumeration of the keys in this resource bundle and its parent
	 * @return an enumeration of the keys in this resource bundle and its parent
	 */
	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#getKeys()
	 */
	@Override
	public Enumeration<String> getKeys()
	{
		// Union of this bundle's keys and every ancestor's, since parent.keySet() includes the
		// parent's own parents. The HashSet removes duplicates, and the order is unspecified.
		Set<String> keySet = m_resourceMap.keySet();
		Set<String> allKeySet = new HashSet<String>(keySet);
		if (parent != null) {
			for (String k :parent.keySet()){
				if(!allKeySet.contains(k)){
					allKeySet.add(k);
				}
			}
		}
		return Collections.enumeration(allKeySet);
	}

	/**
	 * Gets the keys defined in this resource bundle.
	 * @return the keys defined in this resource bundle
	 */
	/* (non-Javadoc)
	 * @see java.util.ResourceBundle#handleKeySet()
	 */
	@Override
	protected Set<String> handleKeySet()
	{
		// Only this bundle's own keys, returned as the map's live key view.
		return m_resourceMap.keySet();
	}
	
	/**
	 * This class loads XML Properties files. Files are loaded using Properties.loadFromXML(InputStream).
	 * 
	 */
	public static class XmlPropertyResourceBundleControl extends Control
	{
		/**
		 * The only format this control supports
		 */
		public static final String XML_FORMAT = "xml";
		
		/**
		 * Gets the format that this control supports. This control only
		 * supports the format "xml".
		 * 
		 * @see java.util.ResourceBundle.Control#getFormats(java.lang.String)
		 */
		@Override
		public List<String> getFormats(String baseName)
		{
		    // The Control contract requires a NullPointerException for a null base name.
		    if (baseName == null) {
			    throw new NullPointerException();
		    }
		    return Collections.unmodifiableList(Arrays.asList(
		            XML_FORMAT));
	    }

		/**
		 * Creates an XmlPropertyResourceBundle using the methods specified by the ResourceBundle.Control
		 * class. returns null if the format requested is not "xml".
		 * 
		 * @see java.util.ResourceBundle.Control#newBundle(java.lang.String, java.util.Locale, java.lang.String, java.lang.ClassLoader, boolean)
		 * 
		 */
		@Override
		public ResourceBundle newBundle(String baseName, Locale locale, String format,
				ClassLoader loader, boolean reload) throws IllegalAccessException,
				InstantiationException, IOException
		{
		    if (baseName == null || locale == null || format == null || loader == null) {
			    throw new NullPointerException();
		    }
		    // Returning null tells ResourceBundle.getBundle to try the next format or candidate
		    // locale.
		    if(!format.equals(XML_FORMAT)) {
		    	return null;
		    }

		    String bundleName = toBundleName(baseName, locale);
		    // For base "sample" and a French locale, this yields "sample_fr.xml".
		    String resourceName = toResourceName(bundleName, format);
		    InputStream is = loader.getResourceAsStream(resourceName);
		    // A missing resource also returns null, so the lookup moves on to the next candidate.
		    if (is == null) {
		    	return null;
		    }

		    ResourceBundle bundle = null;
		    BufferedInputStream bis = null;
		    try {
		    	bis = new BufferedInputStream(is);
		        bundle = new XmlPropertyResourceBundle(bis);
		    } catch(InvalidPropertiesFormatException ex) {
		        // Failures are logged with the resource name and rethrown so that getBundle
		        // reports them.
		        s_log.warn("Attempted to load a resource bundle which didn't conform "
		        		+" to the XML properties file format specification: " + resourceName, ex);
		        throw ex;
		    } catch(IOException ex) {
		        s_log.warn("Error loading resource bundle: " + resourceName, ex);
		        throw ex;
		    } finally {
		    	// Close errors are ignored: either the bundle is already built, or the original
		    	// exception is already propagating.
		    	if(bis != null) {
		    		try {
		    			bis.close();
		    		} catch(IOException ex) {
		    			// ignore
		    		}
		    	}
		    }
		    return bundle;
	    }
	}

	private Map<String, Object> m_resourceMap;
	private static Logger s_log = LogManager.getLogger(XmlPropertyResourceBundle.class.getName());
}
