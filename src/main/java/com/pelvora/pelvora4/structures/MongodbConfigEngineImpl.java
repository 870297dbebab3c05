/*
 * ConfigEngine backed by MongoDB through DAOFactory. A new factory is opened for each save, load
 * and dashboard request and closed afterwards. load() keeps the last loaded configuration in
 * tmp_cfg, which sync() writes back. save() stamps a Unidata record with the save time before
 * writing. Connection failures are logged and lead to no save, a null configuration or an empty
 * dashboard list.
 */
package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.mongo.DAOFactory;
import com.pelvora.pelvora4.types.collection;
import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_subnet;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;

public class MongodbConfigEngineImpl implements ConfigEngine {

	/**
	 * Default database name
	 */
	public final static String DEFAULTDBNAME = "pelvora4";
	private static Logger logger = Logger.getLogger(MongodbConfigEngineImpl.class);

	private configuration tmp_cfg = null;
	
	private Properties props;
	
	public MongodbConfigEngineImpl(Properties props){
		this.props = props;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#save(com.pelvora.pelvora4.types.configuration)
	 */
	@Override
	public void save(configuration cfg) {
		try {
			DAOFactory factory = new DAOFactory(props);
			// Locks the configuration so the timestamp update and the write are not interleaved
			// with other code synchronising on the same object.
			synchronized (cfg){
				// updating UNIDATA, saving time of backup
				obj4_unidata last_cfg = cfg.Unidata.get("backup_restorexmllast_saved");
				if (last_cfg == null) {
					last_cfg = new obj4_unidata();
					last_cfg.setId(cfg.Unidata.getNextSpareId());
					last_cfg.setMod_name("backup_restore");
					last_cfg.setMod_key("xml");
					last_cfg.setAttribute_name("last_saved");
					cfg.Unidata.add(last_cfg);
				}
				// Milliseconds since the epoch, stored as a string.
				last_cfg.setAttribute_value(String.valueOf(System.currentTimeMillis()));
				
				factory.save(cfg);
				factory.close();
			}
		} catch(UnknownHostException e){
			logger.error("Error saving configuration onto MongoDB, nested exception is: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#sync()
	 */
	@Override
	public void sync() {
		// Does nothing until load() has succeeded at least once.
		if (tmp_cfg!=null) save(tmp_cfg);
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#close()
	 */
	@Override
	public void close() {
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#load()
	 */
	@Override
	public configuration load() {
		try {
			DAOFactory factory = new DAOFactory(props);
			tmp_cfg = factory.load();
			factory.close();
			
			// Verify that subnet 1 is inet
			if (tmp_cfg.Subnet==null)
				tmp_cfg.Subnet=new collection<obj4_subnet>();
			if (tmp_cfg.Subnet.get(1)==null){
				obj4_subnet subnet = new obj4_subnet();
				subnet.setId(1);
				subnet.setName("inet");
				subnet.setSubnettype("subnet");
				subnet.setDescription("All Internet addresses");
				subnet.setHr("0.0.0.0/0");
				tmp_cfg.Subnet.add(subnet);
			}

			// The copy constructor builds a new object. That copy is what tmp_cfg, and so sync(),
			// refer to from now on.
			tmp_cfg = new configuration(tmp_cfg);
		} catch(UnknownHostException e){
			logger.error("Error loading configuration from MongoDB, nested exception is: "+e.getMessage());
			e.printStackTrace();
			// Callers receive null and must handle a missing configuration.
			return null;
		}
		return tmp_cfg;
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#getDashBoardInfo()
	 */
	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		DAOFactory factory;
		try {
			factory = new DAOFactory(props);
			try {
				// The finally block closes the factory even if the query throws. The empty ud is
				// returned only when the factory cannot be created.
				return factory.getDashBoardInfo();
			} finally {
				factory.close();
			}
		} catch (UnknownHostException e) {
			logger.error("Error getting MongoDB info, nested exception is: "+e.getMessage());
			e.printStackTrace();
		}
		return ud;
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#backup()
	 */
	@Override
	public void backup() throws Exception {
		// not needed  
	}

	/* (non-Javadoc)
	 * @see com.pelvora.pelvora4.structures.ConfigEngine#restore()
	 */
	@Override
	public void restore() throws Exception {
		// not needed  
	}
}
