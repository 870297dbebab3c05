package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.types.configuration;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.util.Vector;

/**
 * Persistence for the whole configuration object, as opposed to SQLEngine which stores usage, log
 * and accounting records.
 */
public interface ConfigEngine {
	    /**
		 * save configuration into persistence storage
		 */
		public void save(configuration cfg);

		/**
		 * Synchronize configuration to already opened storage
		 */
		public void sync();

		/**
		 * Disconnect
		 */
		public void close();

		/**
		 * Load configuration
		 * 
		 * @return configuration with Datasource, nas, acctunit lists
		 */
		public configuration load();
		
		/**
		 * Status entries describing the configuration storage, for the dashboard.
		 */
		public Vector<obj4_unidata> getDashBoardInfo();
		
		/**
		 * Implementations may leave backup and restore empty.
		 */
		public void backup() throws Exception;
		
		public void restore() throws Exception;
}
