/*
 * Builds the database-specific Persister. The constructor takes the pooled data source from the
 * DataSourceManager once. createPersister then borrows a connection and maps the pool's driver
 * class to a DatabaseType. It checks that the supplied access control is the subclass matching
 * that type and constructs the matching implementation from that connection, the attachment
 * manager and the configuration. The borrowed connection is closed before createPersister returns
 * or throws.
 */
package com.tortenex.ws.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.library.acl.AccessControl;
import com.tortenex.ws.library.acl.HypersonicAccessControl;
import com.tortenex.ws.library.acl.MSSQLAccessControl;
import com.tortenex.ws.library.acl.OracleAccessControl;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

public class PersisterFactory {
	private static final String CLASS = PersisterFactory.class.getName();
	private static Logger s_log = LogManager.getLogger( CLASS );

	private final PoolingDataSource m_dataSource;
	private final AccessControl m_accessControlManager;
	private final AttachmentManager m_attachmentManager;
	/**
	 * May be null, because the three-argument constructor passes null here; it is handed unchanged
	 * to the persister constructor.
	 */
	private final ConfigurationProperties m_configProps;

	public PersisterFactory( DataSourceManager dataSourceManager, AccessControl accessControlManager, AttachmentManager attachmentManager ) {
		this( dataSourceManager, accessControlManager, attachmentManager, null );
	}

	public PersisterFactory( DataSourceManager dataSourceManager, AccessControl accessControlManager, AttachmentManager attachmentManager, ConfigurationProperties configProps ) {
		m_dataSource = dataSourceManager.getDataSource();
		m_accessControlManager = accessControlManager;
		m_attachmentManager = attachmentManager;
		m_configProps = configProps;
	}

	/**
	 * Each call builds a new Persister; nothing is cached between calls.
	 */
	public Persister createPersister() throws ServerInitializationException {
		Connection con = null;
		try {
			s_log.debug( "Creating Persister" );

			// Used only during construction: the finally block closes it on every path, including
			// each throw below.
			con = m_dataSource.getConnection();

			Persister newPersister;
			String driverClass = m_dataSource.getDriverClass();
			DatabaseType dbType = DatabaseType.createFromDriverClass( driverClass );
			// The database types are tested in a fixed order. A mismatched access-control subclass
			// stops startup with a clear message instead of failing at the cast that follows.
			if( DatabaseType.ORACLE.isCompatibleWith( dbType ) ) {
				if( !( m_accessControlManager instanceof OracleAccessControl ) )
					throw new ServerInitializationException( "The supplied AccessControlManager is not an instance of OracleAccessControl" );
				OracleAccessControl acm = (OracleAccessControl)m_accessControlManager;

				newPersister = new OraclePersisterGeneric( acm, m_attachmentManager, con, m_configProps );
			} else if( DatabaseType.HSQLDB.isCompatibleWith( dbType ) ) {
				if( !( m_accessControlManager instanceof HypersonicAccessControl ) )
					throw new ServerInitializationException( "The supplied AccessControlManager is not an instance of HypersonicAccessControl" );
				HypersonicAccessControl acm = (HypersonicAccessControl)m_accessControlManager;

				newPersister = new HypersonicPersister( acm, m_attachmentManager, con, m_configProps );
			} else if( DatabaseType.MSSQL.isCompatibleWith( dbType ) ) {
				if( !( m_accessControlManager instanceof MSSQLAccessControl ) )
					throw new ServerInitializationException( "The supplied AccessControlManager is not an instance of MSSQLAccessControl" );
				MSSQLAccessControl acm = (MSSQLAccessControl)m_accessControlManager;

				newPersister = new MSSQLPersisterGeneric( acm, m_attachmentManager, con, m_configProps );
			} else {
				String msg = "Cannot create a Persister for driver class: " + driverClass;
				s_log.error( msg );
				throw new ServerInitializationException( msg );
			}
			s_log.debug( "...done creating Persister (" + newPersister.getClass().getName() + ")" );

			return newPersister;
		} catch( StorageException ex ) {
			throw new ServerInitializationException( "Failed to create a Persister", ex );
		} catch( SQLException ex ) {
			throw new ServerInitializationException( "Failed to create a Persister", ex );
		} finally {
			ConnectionUtil.close( con, null, null );
		}
	}

}
