/*
 * Provides the Oracle variant of the service configuration manager, which the factory also returns
 * for HSQLDB. It supplies the SQL text for each lookup and update the base class asks for. Names,
 * capabilities and area names are compared case-insensitively by applying upper() to both sides.
 * Duplicate-key failures are recognised from the error message.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.util.Guid;
import com.tortenex.ws.attachment.AttachmentManager;

import java.sql.SQLException;

import javax.sql.DataSource;

public class OracleServiceConfigurationManager extends ServiceConfigurationManager {

    public OracleServiceConfigurationManager() {}

    public OracleServiceConfigurationManager(DataSource dataSource, AttachmentManager attachmentManager,
            Guid serverId) {
        super(dataSource, attachmentManager, serverId);
    }

    @Override
    protected String getDefaultConfigIdQuery() {
        // Binds three parameters in order: deployment area name, capability, default flag. The
        // joins go from a configuration to its package (matching PKG_ID to SERIE_ID and
        // PKG_VERSION to VERSION), then through distribution contents and areas to the area
        // definition that holds the name.
        return "select sc.CONFIG_ID from SERVICE_CONFIGS sc " +
                "join DEP_PACKAGES dp on " +
                    "sc.PKG_ID = dp.SERIE_ID and " +
                    "sc.PKG_VERSION = dp.VERSION " +
                "join DEP_DISTRIBUTION_CONTENTS ddc on " +
                    "dp.PACKAGE_ID = ddc.PACKAGE_ID " +
                "join DEP_AREAS da on " +
                    "ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID " +
                "join DEP_AREAS_DEF daf on " +
                    "da.AREA_ID = daf.AREA_ID " +
                "where upper(daf.DEP_AREA_NAME) = upper(?) and " +
                    "upper(sc.CAPABILITY) = upper(?) and " +
                    "sc.IS_DEFAULT = ?";
    }

    @Override
    protected String getDefaultConfigQuery() {
        // This is the same join chain as the default id query, but it stops at DEP_AREAS and
        // filters on an area id that is already known. Parameters: area id, capability, default
        // flag.
        return "select sc.DATA from SERVICE_CONFIGS sc " +
                "join DEP_PACKAGES dp on " +
                    "sc.PKG_ID = dp.SERIE_ID and " +
                    "sc.PKG_VERSION = dp.VERSION " +
                "join DEP_DISTRIBUTION_CONTENTS ddc on " +
                    "dp.PACKAGE_ID = ddc.PACKAGE_ID " +
                "join DEP_AREAS da on " +
                    "ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID " +
                "where da.AREA_ID = ? and " +
                    "upper(sc.CAPABILITY) = upper(?) and " +
                    "sc.IS_DEFAULT = ?";
    }

    @Override
    protected String getAreaIdQuery() {
        return "select AREA_ID from DEP_AREAS_DEF where upper(DEP_AREA_NAME) = upper(?)";
    }

    @Override
    protected String getConfigQuery() {
        // Finds a configuration by name regardless of case, so "Web" and "WEB" select the same
        // row; the selected columns correspond to the fields of ServiceConfiguration.
        return "select CONFIG_ID, CONFIG_NAME, CAPABILITY, PKG_VERSION, IS_DEFAULT, MODIFICATION_DATE, CONFIG_VERSION " + 
                "from SERVICE_CONFIGS " + 
                "where upper(CONFIG_NAME) = upper(?)";
    }

    @Override
    protected String getCapabilityClause(String tableName) {
        // Returns a fragment with one placeholder and a trailing space, so the caller must bind a
        // capability and can append further SQL directly after it.
        return "upper(" + tableName + ".CAPABILITY) = upper(?) ";
    }

    @Override
    protected String updateSiteServiceConfigStatement() {
        // Parameters: the new config id, the site id, then the capability.
        return "update SITE_SERVICE_CONFIGS set CONFIG_ID = ? " +
                "where SITE_ID = ? and upper(CAPABILITY) = upper(?)";
    }

    @Override
    protected String deleteSiteServiceConfigStatement() {
        return "delete from SITE_SERVICE_CONFIGS " +
                "where SITE_ID = ? and upper(CAPABILITY) = upper(?)";
    }

    @Override
    protected String getServerServiceConfigMySite() {
        // Parameters: capability, then node id; it returns the configuration data assigned to the
        // site that the node belongs to.
        return "select DATA from SERVICE_CONFIGS SC" + 
                "  inner join SITE_SERVICE_CONFIGS SSC on SC.CONFIG_ID = SSC.CONFIG_ID" + 
                "  inner join NODES N on N.SITE_ID = SSC.SITE_ID" + 
                "  where upper(SSC.CAPABILITY) =  upper(?) AND N.ID = ?";
    }

    @Override
    protected boolean isUniqueConstraintViolation(SQLException e) {
        // A message containing the Oracle code ORA-00001 anywhere is treated as a
        // unique-constraint violation.
        return e.getMessage().indexOf("ORA-00001") > -1;
    }

}
