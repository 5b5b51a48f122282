/*
 * Exposes a ConfigurationProperties object to Spring's environment, answering each lookup with its
 * getString value and tracing the result.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;

import org.apache.logging.log4j.Logger;
import org.springframework.core.env.PropertySource;

/**
 * A {@link PropertySource} that retrieves its properties from a
 * {@link ConfigurationProperties} instance.
 */
public class TortenexPropertySource extends PropertySource<ConfigurationProperties> {
    private static final Logger s_log = LogManager.getLogger(TortenexPropertySource.class.getName());

    public TortenexPropertySource(String name, ConfigurationProperties source) {
        super(name, source);
    }

    @Override
    public Object getProperty(String name) {
        // No defaults or trimming are applied here; the value is returned exactly as getString
        // yields it.
        final String value = getSource().getString(name);
        if (s_log.isTraceEnabled()) {
            s_log.trace("Returning '" + value + "' as value of property '" + name + "'");
        }

        return value;
    }

}
