package com.tortenex.server.diagnostics;

import java.util.Date;

/**
 * DiagnosticsReport contains a category and the time the report was created.
 */
public class DiagnosticsReport {

    private long m_timestamp;
    private DiagnosticsCategory m_category;

    /**
     *Creates a DiagnosticsReport for a particular category.
     */
    public DiagnosticsReport(DiagnosticsCategory category) {
        if (category == null) {
            throw new IllegalArgumentException("Category must not be null");
        }
        // The time is captured when the report is built. The category is kept by reference, not
        // copied.
        m_timestamp = System.currentTimeMillis();
        m_category = category;
    }

    /**
     * @return the time the report was created
     */
    public Date getTimestamp() {
        // A new Date is built from the stored milliseconds on every call, so callers cannot change
        // the report's time.
        return new Date(m_timestamp);
    }

    /**
     *@return the category of the report
     */
    public DiagnosticsCategory getCategory() {
        return m_category;
    }

}
