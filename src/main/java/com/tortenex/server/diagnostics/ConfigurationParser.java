/*
 * Reads the diagnostics XML configuration into a tree of categories and a pool of measure objects.
 * The constructor builds the document, registers the root category and then recursively walks the
 * XML. Each measure entry names a class, which is created reflectively once and shared by every
 * category that lists it. Unreadable or malformed XML becomes a DiagnosticsException, while bad
 * measures and nameless categories are logged and skipped.
 */
package com.tortenex.server.diagnostics;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;

final class ConfigurationParser {
    private static final String CLASS = ConfigurationParser.class.getName();
    private static Logger s_log = LogManager.getLogger(CLASS);

    private static final String CATEGORY_NAME_ELEMENT_NAME = "name";
    private static final String CATEGORY_ELEMENT_NAME = "category";
    private static final String MEASURE_ELEMENT_NAME = "measure";

    /**
     * Cache keyed by the class name as written in the config, so a class listed under several
     * categories yields one shared instance.
     */
    private final Map<String, DiagnosticsMeasure> m_measures;
    /**
     * Flat lookup of named categories, root included; a later category with the same name replaces
     * the earlier map entry.
     */
    private final Map<String, DiagnosticsCategory> m_categories;

    ConfigurationParser(InputStream configStream) {
        m_measures = new HashMap<String, DiagnosticsMeasure>();
        m_categories = new HashMap<String, DiagnosticsCategory>();
        
        try {
            Document document = XMLUtil.createSAXBuilder().build(configStream);
            Element rootElement = document.getRootElement();
            // The root is registered first, and the XML root element's children become the root's
            // measures and subcategories.
            DiagnosticsCategory rootCategory = DiagnosticsCategory.createRootCategory();
            m_categories.put(rootCategory.getName(), rootCategory);
            parse(rootCategory, rootElement);
        } catch (JDOMException e) {
            throw new DiagnosticsException("Invalid xml in diagnostics configuration file.", e);
        } catch (IOException e) {
            throw new DiagnosticsException("Could not read diagnostics configuration file.", e);
        }
    }
    
    public Iterable<DiagnosticsMeasure> getMeasures() {
        return m_measures.values();
    }

    public Map<String, DiagnosticsCategory> getCategories() {
        return m_categories;
    }
    
    private void parse(DiagnosticsCategory parent, Element categoryElement) {
        List<Element> measures = categoryElement.getChildren(MEASURE_ELEMENT_NAME);
        for (Element e : measures) {
            // The text is used untrimmed as a class name; a null from findMeasure leaves the
            // category without that measure.
            String className = e.getText();
            DiagnosticsMeasure measure = findMeasure(className);
            if (measure == null) {
                s_log.error("Category " + parent.getName() + " refers to an invalid measure " + className + ".");
            } else {
                parent.addMeasure(measure);
            }
        }
        List<Element> subcategories = categoryElement.getChildren(CATEGORY_ELEMENT_NAME);
        for (Element e : subcategories) {
            // The name is trimmed, so a blank name counts as empty and the whole subtree, measures
            // included, is skipped.
            String subCategoryName = e.getChildTextTrim(CATEGORY_NAME_ELEMENT_NAME);
            if (isEmpty(subCategoryName)) {
                s_log.error("Category without name found in diagnostics config file. Ignoring category.");
            } else {
                DiagnosticsCategory subCategory = parent.addSubCategory(subCategoryName);
                // Recursion depth follows the XML nesting, and the subcategory enters the flat map
                // after its subtree is parsed.
                parse(subCategory, e);
                m_categories.put(subCategoryName, subCategory);
            }
        }
    }

    private DiagnosticsMeasure findMeasure(String className) {
        if (isEmpty(className)) {
            s_log.error("Measure without class name found in diagnostics config file. Ignoring measure.");
            return null;
        }

        DiagnosticsMeasure measure = m_measures.get(className);
        if (measure != null) {
            return measure;
        }
        
        try {
            // Needs an accessible no-argument constructor; on any caught failure nothing is cached
            // and null is returned, so the class is retried and logged again at each reference.
            Class<?> measureClass = Class.forName(className);
            measure = (DiagnosticsMeasure) measureClass.newInstance();
            m_measures.put(className, measure);
        } catch (ClassNotFoundException e) {
            s_log.error("Could not find class " + className + " defined as a measure in the diagnostics config file.");
        } catch (InstantiationException e) {
            s_log.error("Could not initialize class " + className + " defined as a measure in the diagnostics config file.");
        } catch (IllegalAccessException e) {
            s_log.error("Could not access class " + className + " defined as a measure in the diagnostics config file.");
        } catch (ClassCastException e) {
            s_log.error("Class " + className + ", defined as a measure in the "
                    + "diagnostics config file, is not a valid measure.");
        }
        return measure;
    }

    /**
     * Only null or zero length count as empty; whitespace is not stripped here.
     */
    private static boolean isEmpty(final String s) {
        if (s == null) return true;
        if (s.length() == 0) return true;
        return false;
    }
}
