/*
 * Builds a currency and two instances of the nested entity test, each holding one map entry. It
 * then connects to MongoDB with the driver's default settings and saves only the second instance,
 * whose value is a plain string, to database "pelvora4" through a Morphia datastore.
 */
package com.pelvora.pelvora4;

import com.google.code.morphia.Datastore;
import com.google.code.morphia.Morphia;
import com.google.code.morphia.annotations.Entity;
import com.mongodb.Mongo;
import com.pelvora.pelvora4.types.obj4_currency;

import java.net.UnknownHostException;
import java.util.HashMap;

public class morpheatest {

	public static void main(String[] args) {
		Morphia morphia = new Morphia();
		
		HashMap<Integer,obj4_currency> hmc = new HashMap<Integer,obj4_currency>();
		
		obj4_currency cy = new obj4_currency();
		cy.setId(1);
		cy.setAbbreviation("RUR");
		cy.setDescription("Российский рубль");
		cy.setIso_code(640);
    	
		test t = new test();
		t.hm.put(1, cy);
		
		test t2 = new test();
		t2.hm.put(1, "abc");
		
		try {
			Mongo mongo = new Mongo();
			mongo.getDB("pelvora4");
			Datastore ds = morphia.createDatastore(mongo, "pelvora4");
			
			ds.save(t2);
			
		} catch (UnknownHostException e) {
			// When the host cannot be resolved the error is only printed and nothing is saved.
			e.printStackTrace();
		}
	}
	
	@Entity
	// static, and Object values: Morphia maps neither non-static inner classes nor type-variable fields
	public static class test {
		public HashMap<Integer,Object> hm;
		
		public test() {
			hm = new HashMap<Integer,Object>();
		}
	}
}
