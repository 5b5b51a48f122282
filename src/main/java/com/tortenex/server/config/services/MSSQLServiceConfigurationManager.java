/*
 * Provides the SQL Server variant of the service configuration manager, inheriting everything else
 * from ServiceConfigurationManager and overriding only how a duplicate-key failure is recognised.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.AttachmentManager;

import java.sql.SQLException;

import javax.sql.DataSource;

public class MSSQLServiceConfigurationManager extends ServiceConfigurationManager {

    public MSSQLServiceConfigurationManager() {}

    public MSSQLServiceConfigurationManager(DataSource dataSource, AttachmentManager attachmentManager,
            Guid serverId) {
        super(dataSource, attachmentManager, serverId);
    }

    @Override
    protected boolean isUniqueConstraintViolation(SQLException e) {
        // Matches on the driver's vendor error code, whereas the Oracle variant inspects the
        // message text.
        return (e.getErrorCode() == 2627);
    }

}
