/*
 * Checks a data-source configuration before a configurator command accepts it. It throws
 * CommandException when the minimum pool size is above a positive maximum, when either timeout is
 * negative, or when the pooling scheme is missing or unparseable.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.DataSourceConfiguration;
import com.tortenex.server.util.sql.PoolingDataSource;

public abstract class AbstractCommonDbConfigCommand extends AbstractConfiguratorCommand {

    protected void validate(DataSourceConfiguration dsConfig) throws CommandException {
        // A maximum of zero or less skips this comparison, so min 10 with max 0 passes but min 10
        // with max 5 fails.
        if (dsConfig.getMaxConnections() > 0
                && dsConfig.getMinConnections() > dsConfig.getMaxConnections()) {
            throw new CommandException("Illegal configuration: min-connections cannot be greater than max-connections");
        }

        if (dsConfig.getLoginTimeout() < 0) {
            throw new CommandException("The login timeout cannot be less than 0");
        }

        if (dsConfig.getConnectionTimeout() < 0) {
            throw new CommandException("The connection timeout cannot be less than 0");
        }

        if (StringUtil.isEmpty(dsConfig.getPoolingScheme())) {
            throw new CommandException("A pooling scheme must be specified");
        }

        // The parsed scheme is discarded; parsing serves only to reject unknown names, and the
        // parser's message is reused in the error.
        try {
            PoolingDataSource.PoolingScheme.parse(dsConfig.getPoolingScheme());
        } catch (IllegalArgumentException e) {
            throw new CommandException("Illegal pooling scheme: " + e.getMessage(), e);
        }
    }
}
