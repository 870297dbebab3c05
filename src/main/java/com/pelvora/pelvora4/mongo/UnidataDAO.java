/*
 * Adapts AbstractDAO for obj4_unidata records. Each record is wrapped in a Unidata entity before
 * it reaches the Morphia datastore and unwrapped on reads. Counting, clearing, lookup and listing
 * all act on the Unidata collection, keyed by the string id that Unidata builds.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.google.code.morphia.Key;
import com.mongodb.WriteResult;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.ArrayList;
import java.util.List;

public class UnidataDAO extends AbstractDAO<obj4_unidata>{

	/**
	 * Constructor
	 * 
	 * @param ds
	 *            datastore
	 */
	public UnidataDAO(Datastore ds) {
		super(ds);
	}

	@Override
	protected Class<obj4_unidata> getClazz() {
		return obj4_unidata.class;
	}

	@Override
	public Object update(obj4_unidata t) {
		Key<Unidata> key = getDataStore().save( new Unidata(t) );
		// Returns the generated string key, not the record's numeric id.
		return key.getId();
	}
	
	@Override
	public void update(Iterable<obj4_unidata> list) {
		List<Unidata> unidataList = new ArrayList<Unidata>();
		int i=1;
		for(obj4_unidata t: list){
			// Renumbers the records 1, 2, 3… in iteration order, overwriting their ids; the
			// document key still comes from the name fields.
			t.setId(i++);
			unidataList.add(new Unidata(t));
		}
		getDataStore().save( unidataList );
	}

	// the entries are stored as Unidata documents, so count and clear that collection
	@Override
	public long getCount() {
		return getDataStore().getCount(Unidata.class);
	}

	@Override
	public void deleteAll() {
		// The drop is skipped when the collection holds no documents.
		if (getCount() > 0) getDataStore().getCollection(Unidata.class).drop();
	}

	@Override
	public boolean delete(obj4_unidata t) {
		// The wrapper carries the generated key, so the match is on mod name, mod key and
		// attribute name. The method returns true only when the write result reports at least one
		// affected document.
		WriteResult result = getDataStore().delete( new Unidata(t) );
		if (result.getN()>0) return true;
		return false;
	}

	@Override
	public obj4_unidata find(Object id) {
		Unidata unidata = getDataStore().get(Unidata.class, id);
		return (unidata!= null) ? unidata.getUnidata() : null;
	}

	@Override
	public List<obj4_unidata> findAll() {
		List<Unidata> unidataList = getDataStore().find(Unidata.class).asList();
		List<obj4_unidata> list = new ArrayList<obj4_unidata>();
		for(Unidata u : unidataList){
			list.add(u.getUnidata());
		}
		return list;
	}
	
}
