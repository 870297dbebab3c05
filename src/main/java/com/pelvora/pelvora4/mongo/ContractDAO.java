/*
 * Binds the shared AbstractDAO operations, such as find, update and deleteAll, to obj4_contract by
 * returning its class from getClazz.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.pelvora.pelvora4.types.obj4_contract;

public class ContractDAO extends AbstractDAO<obj4_contract> {
    
    public ContractDAO(Datastore ds) {
        super(ds);
    }

    @Override
    protected Class<obj4_contract> getClazz() {
        return obj4_contract.class;
    }   
}
