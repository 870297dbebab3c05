/*
 * Stores MonitorInfo records and summarizes them with a MongoDB aggregation. getList turns each
 * optional filter into one condition of an $and list, matches on it, keeps only the bytes, unit,
 * address and direction fields, and groups by unit, source, destination and direction while
 * summing bytes. The grouped rows become new MonitorInfo objects sorted by byte total, largest
 * first. getPortWhere parses the port filter text into the equality and range conditions that the
 * match uses.
 */
package com.pelvora.pelvora4.mongo;

import com.google.code.morphia.Datastore;
import com.mongodb.AggregationOutput;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.pelvora.pelvora4.types.MonitorInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MonitorDAO extends AbstractDAO<MonitorInfo> {

	public MonitorDAO(Datastore ds) {
		super(ds);
	}

	@Override
	protected Class<MonitorInfo> getClazz() {
		return MonitorInfo.class;
	}
	
	/**
	 * Every filter is optional: a zero or negative IP or dsId, a null startDate, a null or empty
	 * port and a null or empty acctunitId array each leave that condition out, and all present
	 * conditions must hold together.
	 */
	public List<MonitorInfo> getList(Date startDate, Date endDate, int[] acctunitId,
		long localIp, long remoteIp, int dsId, String port) throws SQLException {
        DBCollection collection = getDataStore().getCollection(MonitorInfo.class);
        List<BasicDBObject> andQueries = new ArrayList();
        
        // An address matches whether it appears as the record's source or its destination.
        if(localIp>0) {
            List<BasicDBObject> orQueries = new ArrayList();
            orQueries.add(new BasicDBObject("ip_src", localIp));
            orQueries.add(new BasicDBObject("ip_dst", localIp));
            andQueries.add(new BasicDBObject("$or", orQueries));
        }

        if(remoteIp>0) {
            List<BasicDBObject> orQueries = new ArrayList();
            orQueries.add(new BasicDBObject("ip_src", remoteIp));
            orQueries.add(new BasicDBObject("ip_dst", remoteIp));
            andQueries.add(new BasicDBObject("$or", orQueries));
        }

        // Both bounds are inclusive, and endDate is used only when startDate is given.
        if(startDate!=null) {
            andQueries.add(new BasicDBObject("ts", new BasicDBObject("$gte",startDate)));
            andQueries.add(new BasicDBObject("ts", new BasicDBObject("$lte",endDate)));
        }
        
        if(dsId > 0) {
            andQueries.add(new BasicDBObject("ds_id", dsId));
        }
        
        // Source and destination port conditions share one $or, so a record matches if either port
        // fits any listed port or range; "80,8000-8080" gives four alternatives.
        if(port!=null && port.length()>0) {
            List<BasicDBObject> orQueries = new ArrayList();
            getPortWhere(orQueries, "src_port", port);
            getPortWhere(orQueries, "dst_port", port);
            andQueries.add(new BasicDBObject("$or", orQueries));
        }
        
        // acctunit_id must be one of the given ids.
        if(acctunitId!=null && acctunitId.length>0) {
            andQueries.add(new BasicDBObject("acctunit_id", new BasicDBObject("$in", acctunitId)));
        }
        
        // With no filters the $and list is empty, so an empty match selecting all rows is used.
        DBObject match = new BasicDBObject("$match", andQueries.isEmpty()
            ? new BasicDBObject() : new BasicDBObject("$and", andQueries));
        
        // Fields the group stage does not use are dropped, and _id is excluded before grouping.
        DBObject fields = new BasicDBObject("bytes", 1);
        fields.put("acctunit_id", 1);
        fields.put("ip_src", 1);
        fields.put("ip_dst", 1);
        fields.put("direction", 1);
        fields.put("_id",0);
        DBObject project = new BasicDBObject("$project", fields);

        // Records with the same unit, source, destination and direction form one group; for
        // example two matching records with 100 and 50 bytes become one result with bytes 150.
        DBObject idFields = new BasicDBObject("acctunit_id", "$acctunit_id");
        idFields.put("ip_src", "$ip_src");
        idFields.put("ip_dst", "$ip_dst");
        idFields.put("direction", "$direction");
        DBObject groupFields = new BasicDBObject( "_id", idFields);
        groupFields.put("bytes", new BasicDBObject( "$sum", "$bytes"));
        DBObject group = new BasicDBObject("$group", groupFields);
        
        // The elapsed milliseconds of the aggregate call are printed after it returns.
        long t1 = System.currentTimeMillis();
          
        AggregationOutput output 
            = collection.aggregate(match, project, group);
        Iterable<DBObject> result = output.results();
        
        System.out.println( System.currentTimeMillis() - t1);
        
        System.out.println(result);
        
        List<MonitorInfo> list = new ArrayList();
        for(DBObject obj : result) {
            MonitorInfo mi = new MonitorInfo();
            // The grouping fields come back inside _id, and the casts need acctunit_id and
            // direction stored as Integer and the addresses as Long, or they throw
            // ClassCastException.
            DBObject fieldList = (DBObject)obj.get("_id");
            mi.setAcctunit_id((Integer)fieldList.get("acctunit_id"));
            mi.setIp_src((Long)fieldList.get("ip_src"));
            mi.setIp_dst((Long)fieldList.get("ip_dst"));
            mi.setDirection((Integer)fieldList.get("direction"));
            // The summed bytes may come back as Integer or Long, so they are read as a Number.
            mi.setBytes(((Number)obj.get("bytes")).intValue());
            list.add(mi);
        }
                
	    // Sorting in descending order of bytes puts the largest totals first.
	    Collections.sort(list, new Comparator<MonitorInfo>() {
	      @Override
	      public int compare(MonitorInfo o1, MonitorInfo o2) {
	        return o2.getBytes()-o1.getBytes();
	      }
	    });

         return list;
	}
    
    // Adds a condition per comma-separated port; "from-to" entries become a range
    private List<BasicDBObject> getPortWhere(List<BasicDBObject> orQueries, 
        String field, String port) {
        // Each comma-separated entry is handled on its own, and each part is trimmed before
        // parsing, so "80, 443" yields two equality conditions.
        String[] ports = port.split(",");
        for(String p : ports) {
            BasicDBObject where;
            int i = p.indexOf('-');
            // A dash after the first character marks a range, so "1000-2000" becomes $gte 1000 and
            // $lte 2000, both inclusive; a leading dash as in "-5" falls to the single-port branch
            // and parses as -5, and any non-numeric part throws NumberFormatException.
            if(i>0) {
                String p1 = p.substring(0, i);
                String p2 = p.substring(i+1);
                List<BasicDBObject> andQueries = new ArrayList();
                // ports are stored as numbers
                andQueries.add(new BasicDBObject(field, new BasicDBObject("$gte", Integer.valueOf(p1.trim()))));
                andQueries.add(new BasicDBObject(field, new BasicDBObject("$lte", Integer.valueOf(p2.trim()))));
                where = new BasicDBObject("$and", andQueries);
            } else {
                where = new BasicDBObject(field, Integer.valueOf(p.trim()));
            }
            // Conditions are appended to the caller's list, which is also returned; getList
            // ignores the return value.
            orQueries.add(where);
        }
        return orQueries;
    }
}
