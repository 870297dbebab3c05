package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.google.code.morphia.Key;
import com.mongodb.WriteResult;

import java.util.List;

/**
 * A base DAO over a Morphia Datastore; subclasses supply the entity class through getClazz().
 */
public abstract class AbstractDAO<T> {

	private Datastore dataStore;

	public AbstractDAO(final Datastore ds) {
		this.dataStore = ds;
	}

	public Datastore getDataStore() {
		return this.dataStore;
	}

	/**
	 * save() both inserts and updates, so this returns the id of the stored entity.
	 */
	public Object update(T t) {
		final Key<T> key = this.dataStore.save(t);
		return key.getId();
	}

	public void update(Iterable<T> t) {
		this.dataStore.save(t);
	}

	public boolean delete(T t) {
		final WriteResult result = this.dataStore.delete(t);
		// Returns true only if MongoDB reports at least one document removed.
		if (result.getN() > 0) {
			return true;
		}
		return false;
	}

	public T find(Object id) {
		return this.dataStore.get(this.getClazz(), id);
	}

	/**
	 * This drops the whole collection, not just its documents; one not created yet is left
	 * alone, as the server refuses to drop it.
	 */
	public void deleteAll() {
		if (getCount() > 0) this.dataStore.getCollection(this.getClazz()).drop();
	}

	public long getCount() {
		return this.dataStore.getCount(this.getClazz());
	}

	protected abstract Class<T> getClazz();

	public List<T> findAll() {
		return this.dataStore.find(this.getClazz()).asList();
	}
}
