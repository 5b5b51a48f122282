package com.tortenex.server.actionlog.monitoring;

/** A class for storing a metric.*/
public final class Metric {
    private final String category;
    private final String name;
    private final String instance;
    /**
     * Any object or null, so not necessarily numeric.
     */
    private final Object value;
    private final long timestamp;
    
    
    /** Creates a Metric.
     * @param category Metric category
     * @param name Metric name
     * @param instance Metrics instance
     * @param timestamp Metric timestamp
     * @param value value
     */
    public Metric(String category, String name, String instance, long timestamp, Object value) {
        this.category = category;
        this.name = name;
        this.instance = instance;
        this.timestamp = timestamp;
        this.value = value; 
    }
    /**
     * Return category
     * @return category
     */
    public String getCategory() {
        return category;
    }

    /**
     * Return name
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Return instance
     * @return instance
     */
    public String getInstance() {
        return instance;
    }
    
    /**
     * Return the value as a number, or null if there is no value.
     * @return numeric value
     */
    public Number getNumberValue() {
        // Returns null for a null value, but throws ClassCastException for a non-numeric value, so
        // check hasNumberValue first.
        return (Number) value;
       
    }
    /**
     * Return true if metric has value and that value is numeric
     * @return true if metric has numeric value
     */
    public boolean hasNumberValue() {
        // False for a null value as well as for non-numeric values.
        return value instanceof Number;
       
    }
    /**
     * Return timestamp
     * @return timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }
}
