package com.meltatia.ebean;

import io.ebean.SqlQuery;

public interface JpaManager {

    /**
     * Runs the block in one transaction: it commits when the block returns and rolls back when it
     * throws.
     */
    void execute(Runnable block);

    void save(Object bean);

    SqlQuery sqlQuery(String sql);
}
