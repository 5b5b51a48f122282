package com.tortenex.server.diagnostics;

import com.tortenex.util.Robustness;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A Diagnostics Category.
 * 
 * Categories are compared and ordered by their name.
 * 
 */
public final class DiagnosticsCategory implements Comparable<DiagnosticsCategory> {
    
    public static final String ROOT_NAME = "All";

    private final String m_name;
    /**
     * Kept in a TreeSet ordered by compareTo, which compares names. A sub-category whose name is
     * already present is not added.
     */
    private SortedSet<DiagnosticsCategory> m_subCategories;
    private List<DiagnosticsMeasure> m_measures;
    
    /**
     * Creates the root category of diagnostics categories.
     */
    static DiagnosticsCategory createRootCategory() {
        return new DiagnosticsCategory(ROOT_NAME);
    }
    
    private DiagnosticsCategory(String name) {
        super();
        if (name == null) {
            throw new IllegalArgumentException("Category ID must not be null");
        }
        m_name = name;
        m_subCategories = new TreeSet<DiagnosticsCategory>();
        m_measures = new ArrayList<DiagnosticsMeasure>();
    }

    /**
     * Returns the name of this category.
     * 
     * @return name of this category, will never be null.
     */
    public String getName() {
        return m_name;
    }
    
    /**
     * Returns this category's sub categories.
     * 
     * @return This category's sub categories, iterated in name order.
     */
    public Iterable<DiagnosticsCategory> getSubCategories() {
        return m_subCategories;
    }
    
    /**
     * Returns this category's measures.
     * 
     * @return This category's measures.
     */
    public Iterable<DiagnosticsMeasure> getMeasures() {
        return m_measures;
    }
    
    /**
     * A null or empty name is rejected. If the name already exists, the new category is still
     * returned but is not attached to this category.
     */
    DiagnosticsCategory addSubCategory(String categoryName) {
        Robustness.validateArgumentNotNullOrEmptyString("categoryName", categoryName);
        DiagnosticsCategory category = new DiagnosticsCategory(categoryName);
        m_subCategories.add(category);
        return category;
    }

    void addMeasure(DiagnosticsMeasure measure) {
        // A plain list, so the same measure instance can appear in several categories, or more
        // than once in one category.
        m_measures.add(measure);
    }

    /**
     * equals, hashCode and compareTo all use only the name, so the TreeSet and hash collections
     * agree on which categories are the same. Sub-categories and measures are ignored.
     */
    @Override
    public boolean equals(Object other) {
        // Verify same type, then verify other's field values
        if (other instanceof DiagnosticsCategory) {
            return equals((DiagnosticsCategory) other);
        }
        return false;
    }

    public boolean equals(DiagnosticsCategory other) {
        if (other == null) {
            return false;
        }
        return m_name.equals(other.m_name);
    }

    @Override
    public int hashCode() {
        return m_name.hashCode();
    }

    @Override
    public int compareTo(DiagnosticsCategory other) {
        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
        // before "alpha".
        return m_name.compareTo(other.m_name);
    }
}
