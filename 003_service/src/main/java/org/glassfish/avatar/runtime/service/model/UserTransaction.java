package org.glassfish.avatar.runtime.service.model;

import javax.persistence.EntityManager;

/**
 * A transaction handed to the script by beginTx and given back to the entity operations,
 * commitTx and rollbackTx. On SQL stores it holds the entity manager whose transaction is open;
 * other stores ignore it.
 */
public class UserTransaction {

    final EntityManager em;

    UserTransaction(EntityManager em) {
        this.em = em;
    }

}
