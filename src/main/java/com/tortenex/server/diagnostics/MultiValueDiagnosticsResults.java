package com.tortenex.server.diagnostics;

import com.tortenex.util.Robustness;
import com.tortenex.util.StringKeyValuePair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.jdom.Element;

/**
 * This class represents the result of a diagnostics measure consisting of multiple sorted or unsorted results.
 * Both values and keys are encoded as Strings.
 */
public final class MultiValueDiagnosticsResults extends DiagnosticsResults {
    
    /**
     * The constructor sets exactly one of these two fields; the other stays null for the object's
     * lifetime.
     */
    private final TreeMap<String, StringKeyValuePair> m_sortedItems;
    private final List<StringKeyValuePair> m_items;
    
    /** Creating a MultiValueDiagnosticsResults with sorted items. */
    public MultiValueDiagnosticsResults() {
        this(true);
    }

    /** Creating a MultiValueDiagnosticsResults with sorted or unsorted items. */
    public MultiValueDiagnosticsResults(boolean sorted) {
        if(sorted) {
            m_sortedItems = new TreeMap<String, StringKeyValuePair>();
            m_items = null;
        } else {
            m_sortedItems = null;
            m_items = new ArrayList<StringKeyValuePair>();
        }
    }
    
    /**
     * Add values.
     * @param name Name of the item; sorted results are keyed and ordered by it.
     * @param value Value of to be set, cannot be null.
     */
    public void addResults(String name, String value) {
        // An empty name is rejected, as is a null one. An empty value is allowed, but a null value
        // is not.
        Robustness.validateArgumentNotNullOrEmptyString("name", name);
        Robustness.validateArgumentNotNull("value", value);
        if(m_sortedItems == null) {
            m_items.add(new StringKeyValuePair(name, value));
        } else {
            // Sorted results are keyed by name, so a repeated name replaces the earlier value.
            // Unsorted results keep both in insertion order.
            m_sortedItems.put(name, new StringKeyValuePair(name, value));
        }
    }
    
    /**
     * Iterate over all the items.
     * @return Separate objects of type StringKeyValuePair.
     */
    public Iterable<StringKeyValuePair> getEntries() {
        // Returns the live collection, not a copy, so later calls to addResults show up in it.
        return (m_sortedItems == null) ? m_items : m_sortedItems.values();
    }
    
    /**
     * Number of results.
     * @return Number of results that getEntries will return.
     */
    public int size() {
        if(m_sortedItems == null) {
            return m_items.size();
        } else {
            return m_sortedItems.size();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tortenex.server.diagnostics.DiagnosticsResults#visitSerializer
     * (com.tortenex.server.diagnostics.XmlSerializer)
     */
    @Override
    Element visitSerializer(XmlSerializer serializer) {
        return serializer.constructResultsElement(this);
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');

        Collection<StringKeyValuePair> items = (m_sortedItems == null) ? m_items : m_sortedItems.values();
        
        int counter = 1;
        for (StringKeyValuePair item : items) {
            sb.append(item);
            // Puts a comma after every item except the last. With three items, commas follow items
            // 1 and 2: "[a,b,c]".
            if (counter++ < items.size()) {
                sb.append(',');
            }
        }
        
        sb.append(']');
        return sb.toString();
    }

}
