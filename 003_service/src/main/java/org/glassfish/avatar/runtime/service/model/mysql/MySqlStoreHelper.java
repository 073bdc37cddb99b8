/*
 * Performs MySQL table maintenance on top of the shared SQL store helper: dropping every table in
 * the connection's database, and creating the table that holds sequence counters. Both use the
 * base class's entity manager factory and executeStmtInTx.
 */
package org.glassfish.avatar.runtime.service.model.mysql;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.openjdk.nashorn.internal.runtime.ScriptObject;

import org.glassfish.avatar.runtime.service.ServiceContainer;
import org.glassfish.avatar.runtime.service.model.SqlStoreHelper;

public class MySqlStoreHelper extends SqlStoreHelper {

    public MySqlStoreHelper(ServiceContainer container, ScriptObject properties) {
        super(container);
    }

    @Override
    public void dropTables(String database) {
        EntityManager em = emf.createEntityManager();
        try {
            // Foreign key checks go off first so tables can be dropped in whatever order SHOW
            // TABLES lists them, even when other tables reference them.
            executeStmtInTx("SET foreign_key_checks = 0");
            Query q = em.createNativeQuery("SHOW TABLES");
            q.getResultList().stream().forEach((t) -> {
                // Each table name is pasted into its own DROP statement; if one throws, the loop
                // stops and the tables already dropped stay dropped.
                executeStmtInTx("DROP TABLE " + t);
            });
        } finally {
            // Checks are turned back on after the drops, also when one fails; the failure goes
            // to the caller.
            executeStmtInTx("SET foreign_key_checks = 1");
            em.close();
        }
    }

    @Override
    public void createSequenceTable(String database) {
        // SEQ_NAME is the primary key, so there is one row per sequence name, and its count holds
        // up to 15 digits.
        executeStmtInTx("CREATE TABLE SEQUENCE (SEQ_NAME VARCHAR(50) NOT NULL, SEQ_COUNT DECIMAL(15), PRIMARY KEY (SEQ_NAME))");
    }
}
