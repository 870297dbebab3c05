/*
 * Binds the generic Morphia DAO to obj4_account; getClazz supplies the entity class for every
 * inherited query.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.pelvora.pelvora4.types.obj4_account;

public class AccountDAO extends AbstractDAO<obj4_account> {

	public AccountDAO(Datastore ds) {
		super(ds);
	}

	@Override
	protected Class<obj4_account> getClazz() {
		return obj4_account.class;
	}

}
