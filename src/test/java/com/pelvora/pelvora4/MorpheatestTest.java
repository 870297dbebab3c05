package com.pelvora.pelvora4;

import static org.junit.Assert.*;

import com.mongodb.DBObject;
import com.mongodb.Mongo;

import de.bwaldvogel.mongo.MongoServer;
import mongod.MongoStandIn;

import org.junit.Test;

/** morpheatest saves its entity through Morphia to the stand-in on the driver's default address. */
public class MorpheatestTest {

	@Test
	public void savesItsEntity() throws Exception {
		MongoServer mongo = MongoStandIn.start(27017);
		morpheatest.main(new String[0]);
		DBObject saved = new Mongo("127.0.0.1", 27017).getDB("pelvora4").getCollection("test").findOne();
		assertEquals("abc", ((DBObject) saved.get("hm")).get("1"));
		mongo.shutdownNow();
	}
}
