package com.tortenex.server.util.sql;

/**
 * Interface for a connection pool.
 */
interface ConnectionPool {

    /**
     * Returns a connection to the connection pool
     *
     * @param jdbcConnection connection to return
     */
    void returnConnection(PooledConnection jdbcConnection);

    /**
     * Returns the name of this connection pool
     *
     * @return the name of this connection pool
     */
    String getName();


}
