/*
 * Wraps one obj4_unidata as a Morphia entity whose id is built from the record's own name fields,
 * so each record is stored and fetched as its own document.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.annotations.Embedded;
import com.google.code.morphia.annotations.Entity;
import com.google.code.morphia.annotations.Id;
import com.pelvora.pelvora4.types.obj4_unidata;

@Entity
public class Unidata {

	@Id
	private String id;
	
	@Embedded
	private obj4_unidata unidata;
	
	/**
	 * default constructor needed for Morphia
	 */
	public Unidata(){
	}
	
	public Unidata(obj4_unidata unidata){
		this.id = genKey(unidata);
		this.unidata = unidata;
	}

	public String getId() {
		return id;
	}

	protected void setId(String id) {
		this.id = id;
	}

	public obj4_unidata getUnidata() {
		return unidata;
	}

	protected void setUnidata(obj4_unidata unidata) {
		this.unidata = unidata;
	}
	
	/**
	 * Concatenates the mod name, mod key and attribute name, with null parts treated as empty. For
	 * example, "backup_restore", "xml" and "last_saved" give "backup_restorexmllast_saved".
	 * Records with equal parts get the same id.
	 */
	private String genKey(obj4_unidata u){
		String key = (u.getMod_name()!=null) ? u.getMod_name() : "";
		if (u.getMod_key() != null)
			key+=u.getMod_key();
		if (u.getAttribute_name() != null)
			key+=u.getAttribute_name();
		return key;
	}
}
