package com.tortenex.logging;

/**
 * Logging priority levels.
 *
 */
public interface Priority {

    /**
     * Trace priority. 
     */
    public static final int TRACE = 10;

    /**
     * Debug priority. 
     */
    public static final int DEBUG = 20;

    /**
     *  Informational priority. 
     */
    public static final int INFO = 30;

    /**  
     * Warn priority. 
     */
    public static final int WARN = 40;

    /** Error priority. 
     *  This generally indicates a serious error that does not cause the 
     *  program to stop running.
    */
    public static final int ERROR = 50;

    /**  
     * Fatal priority. 
     * Error so serious that the program is likely to terminate
     * as a result.
     */
    public static final int FATAL = 60;

}
