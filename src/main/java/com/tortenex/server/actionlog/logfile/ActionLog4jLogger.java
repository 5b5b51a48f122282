/*
 * Writes each action log event as one semicolon-delimited line, at trace level, to a dedicated
 * log4j logger, while a second class logger records lifecycle debug messages. logAll builds the
 * record in a fixed column order: machine, user, formatted original time, originating IP,
 * category, action, success flag, transaction ID, the two IDs, then the numbered args. Text fields
 * pass through clearDelimiterAndNull, so a value can never add or remove columns.
 */
package com.tortenex.server.actionlog.logfile;

import com.tortenex.logging.LogManager;
import com.tortenex.server.actionlog.AbstractActionLogger;
import com.tortenex.server.actionlog.ActionLogEvent;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.apache.logging.log4j.Logger;

/**
 * Logs LogEvents to log4j file.
 */
public class ActionLog4jLogger extends AbstractActionLogger {
    private static final Logger s_log = LogManager.getLogger(ActionLog4jLogger.class.getName());
    private static final Logger s_actionLogger = LogManager.getLogger("com.tortenex.server.actionlog.logfile.ACTIONLOG");
    private static final String SIMPLE_DATE_FORMAT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss,SSSZ";
    /**
     * The instant is rendered in the JVM's default zone with milliseconds and a numeric offset;
     * the formatter is immutable, so one static instance serves every call.
     */
    private static final DateTimeFormatter s_dateTimeFormatter = DateTimeFormatter.ofPattern(SIMPLE_DATE_FORMAT_PATTERN).withZone(ZoneId.systemDefault());
    private static final char LOG_DELIMITER = ';';


    static {
        s_log.debug("Initialized log4j action logger " + s_actionLogger.getName());
    }

    /**
     * Creates a new log4j based action log logger.
     */
    public ActionLog4jLogger() {
        s_log.debug("Initializing the action log log4j logger.");
    }

    /** {@inheritDoc} */
    @Override
    public void logAll(ActionLogEvent logEvent) {
        StringBuilder sb = new StringBuilder();
        
        sb.append(clearDelimiterAndNull(logEvent.getMachine()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getUser()));
        sb.append(LOG_DELIMITER);
        sb.append(s_dateTimeFormatter.format(logEvent.getOriginalTime().toInstant()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getOriginatingIP()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getCategory()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getAction()));
        sb.append(LOG_DELIMITER);
        // The boolean appends as "true" or "false", which cannot contain the delimiter, so it is
        // not cleaned.
        sb.append(logEvent.isSuccess());
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getTransactionIDString()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getId1()));
        sb.append(LOG_DELIMITER);
        sb.append(clearDelimiterAndNull(logEvent.getId2()));
        // Args are read 1-based, and each one is preceded by a delimiter, so every line has ten
        // fixed fields plus DEFAULT_NUM_ARGS arg fields, with null args written as empty strings.
        int count = 1;
        while (count <= ActionLogEvent.DEFAULT_NUM_ARGS) {
            sb.append(LOG_DELIMITER);
            sb.append(clearDelimiterAndNull(logEvent.getArg(count)));
            count++;
        }
        // Records appear only if the ACTIONLOG logger is configured to emit trace level.
        s_actionLogger.trace(sb.toString());
    }


    /** {@inheritDoc} */
    @Override
    protected void stop() {
        s_log.debug("Stopping the action log log4j logger.");
    }

    /**
     * Null becomes an empty string so its column stays in place, and each ';' becomes a space, so
     * "a;b" is written as "a b".
     */
    private String clearDelimiterAndNull(String s) {
        if (s == null)
            return "";
        return s.replace(LOG_DELIMITER, ' ');
    }
}
