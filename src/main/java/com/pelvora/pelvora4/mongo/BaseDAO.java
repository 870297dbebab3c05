/*
 * Generic DAO for any obj4 subtype: the class given to the constructor is kept and returned by
 * getClazz for the inherited queries.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.pelvora.pelvora4.types.obj4;

public class BaseDAO<T extends obj4> extends AbstractDAO<T> {

	private Class<T> clazz;

	public BaseDAO(final Datastore ds, Class<T> clazz) {
		super(ds);
		this.clazz = clazz;
	}

	@Override
	protected Class<T> getClazz() {
		return this.clazz;
	}

}
