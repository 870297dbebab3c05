/*
 * Loads, starts and controls the pluggable datasource objects and routes queued auth messages to
 * them. The constructor scans the class path and the server jar for concrete Datasource
 * subclasses. It then builds one object by reflection, through initDataSource, for each usable
 * configuration entry. The first loop call starts those whose status reads RUNNING, and every call
 * drains the queue into matching running datasources. ds_cmd serves info, configuration, start,
 * stop, delete and creation requests against the same dslist, and finish asks each listed
 * datasource to finish.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.datasource.Datasource;
import com.pelvora.pelvora4.datasource.UnitAuthInfo;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.obj4_datasource;
import com.pelvora.pelvora4.types.obj4_unidata;

import java.lang.reflect.Modifier;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class DatasourceEngine extends EngineThread {

	/**
	 * Manager for all datasources (modules):
	 * it starts, stops and configures datasources
	 * and forwards queued auth messages to running datasources
	 */

	static Logger logger = Logger.getLogger(DatasourceEngine.class);

	private Database db;
	/**
	 * Makes the startup pass in loop happen on the first call only.
	 */
	private boolean run_once = true;

    /**
     * Holds one Datasource per configuration entry that initialised without error; ds_cmd adds
     * entries on "new" and removes them on "delete".
     */
    Vector<Datasource> dslist;
    /**
     * Computed once in the constructor and appended unchanged to every "info" reply.
     */
    Vector<obj4_unidata> dstypes;
    /**
     * Bounded by MAX_QUEUE_CAPACITY and created fair, so blocked producers are served in arrival
     * order; loop is the consumer.
     */
    public ArrayBlockingQueue<UnitAuthInfo> queue;

    public DatasourceEngine(Database database) {
    	super("datasource", database);
		logger.info("Init DatasourceEngine ...");
		this.db = database;
    	// Registers this engine so other components can reach it through db.map_datasource.
    	db.map_datasource = this;

    	dstypes = getListOfDatasourceTypes();

    	queue = new ArrayBlockingQueue<UnitAuthInfo>(MAX_QUEUE_CAPACITY, true);

    	/*
    	 * for all configured datasources
    	 * load new objects of given class name
    	 * and add these objects to dslist
    	 */

    	dslist = new Vector<Datasource>();

    	for (obj4_datasource d : db.cfg.Datasource.values())
    	{
    		// Entries with id -1 or no class name are skipped, and a failed initialisation is
    		// skipped rather than added as null.
    		if (d.getId() != -1 && d.getClassname() != null)
    		{
    			Datasource ds = initDataSource(d);
				if (ds != null) {
					dslist.add(ds);
				}
    		}
    	}
    }

    /**
     * Builds a Datasource from a configuration entry, returning null on the unsupported platform
     * combination or on any reflection or init failure.
     */
    private Datasource initDataSource(obj4_datasource d) {
		Datasource ds = null;

		// special check for BSD + 64-bit
		if ((d.getClassname().toLowerCase().contains("jpcaplocaldatasource")) &&
				(System.getProperty("os.name").toLowerCase().contains("bsd")) &&
				(System.getProperty("os.arch").toLowerCase().contains("64"))) {
			ExceptionManager.handleError("initDataSource unsupported BSD + jnetpcap at 64-bit platform");
			return null;
		}

		try {
			// The configured class name carries a suffix: "Foo.class" loads
			// "com.pelvora.pelvora4.datasource.Foo". A name with no dot makes substring throw; the
			// exception is caught below and null is returned.
			Class<?> c = Class.forName("com.pelvora.pelvora4.datasource."+d.getClassname().substring(0, d.getClassname().lastIndexOf('.')));
			ds = (Datasource)c.newInstance();
			// friendly_name is read as a static field with get(null); getDeclaredField does not
			// search superclasses, so each concrete class must declare it itself, or the lookup
			// throws and null is returned.
			ds.init(db, d.getId(), (String)c.getDeclaredField("friendly_name").get(null));
		} catch (Exception e) {
			ExceptionManager.handleError("initDataSource "+e.getMessage(), e);
			ds = null;
		}
		return ds;
    }

    public void loop() {

    	UnitAuthInfo uai;

    	if (run_once) {
    		run_once = false;
    		logger.debug("Number of configured datasources: "+dslist.size());
    		for (Datasource d : dslist) {
    			// The constant-first comparison tolerates a null status.
    			if ("RUNNING".equals(d.getOpStatus())) {
    				d.try_start();
    				logger.debug("running datasource: "+d.toString());
    			}
    		}
    	}

    	/*
    	 *  read entries from queue and send these entries to running datasources
    	 *  (ds_id 0 means all running datasources)
    	 */

    	while ((uai = queue.poll()) != null) {
    		// A message goes to the running datasource whose id equals ds_id, or to every running
    		// one when ds_id is 0. Messages for stopped or unknown datasources are dropped. A copy
    		// is walked, as ds_cmd adds and removes datasources from other threads.
    		for (Datasource d : new Vector<Datasource>(dslist))
    		{
    			if (	(d.getOpStatus().equals("RUNNING")) &&
    					((d.id==uai.ds_id) || (uai.ds_id==0)) )
    			{
    				d.forwardAuthActionMessage(uai);
    			}
    		}
    	}
    }

	public void finish() {

		// ask all datasources to finish
		for (Datasource d : dslist)
			d.finish();
	}

	/**
	 * Dispatches on command; id picks the target datasource, and an unknown command returns an
	 * empty vector. Example: "stop" with id 3 on a running datasource returns one row
	 * "startstop"/"3" carrying the pair from try_stop.
	 */
	public Vector<obj4_unidata> ds_cmd(String command, int id, String locale, Vector<obj4_unidata> params) {

		Vector<obj4_unidata> res = new Vector<obj4_unidata>();

		if (command.equals("info")) {
			for (Datasource d : dslist) {
				if (d.myself.data != null) {
					res.addAll(d.myself.data);
					// The whole accumulated result is passed each time, not just this datasource's
					// rows.
					Utils.localizeOutput(res, "datasource", "Datasource", locale);
					Utils.localizeOutput(res, "datasource", d.myself.getClassname(), locale);
				}
				res.addAll(d.getTypeAndVersion());
				res.add(d.getHealth());
			}
			res.addAll(dstypes);
		}
		else
		if (command.equals("get_cfg")) {
			for (Datasource d : dslist)
			{
				if (id==d.id)
				{
					res.addAll(d.myself.data);
					res.addAll(d.getCfgOptions());
					Utils.localizeOutput(res, "datasource", d.myself.getClassname(), locale);
				}
			}
		}
		else
		if (command.equals("set_cfg")) {
			for (Datasource d : dslist)
			{
				if (id==d.id)
				{
					d.set_cfg(params);
					res.addAll(d.myself.data);
					Utils.localizeOutput(res, "datasource", d.myself.getClassname(), locale);
				}
			}
		}
		else
		if (command.equals("status")) {
			for (Datasource d : dslist)
			{
				if (id==d.id)
				{
					res.addAll(d.status());
					Utils.localizeOutput(res, "datasource", d.myself.getClassname(), locale);
				}
			}
		}
		else
		if (command.equals("delete")) {
			String [] r = new String [] { "??","??" };
			Datasource x = null;
			for (Datasource d : dslist)
			{
				if (id==d.id) { x = d; }
			}
			// An unknown id leaves the list and configuration untouched and returns an empty
			// result.
			if (x != null) {
				// Stopping happens before removal, so the datasource is not left running after it
				// leaves dslist and the configuration.
				r = x.try_stop();
				dslist.remove(x);
				db.cfg.Datasource.remove(x.myself.getId());
				obj4_unidata i = new obj4_unidata();
				i.setMod_name("delete");
				i.setMod_key(Integer.toString(id));
				i.setAttribute_name(r[0]);
				i.setAttribute_value(r[1]);
				res.add(i);
			}
		}
		else
		if (command.equals("start") || command.equals("stop")) {
			// This "??" pair is reported when no datasource has the id or it is already in the
			// requested state.
			String [] r = new String [] { "??","??" };
			for (Datasource d : dslist)
			{
				if (id==d.id) {
					if (command.equals("start")) {
						if (!d.getOpStatus().equals("RUNNING")) { r = d.try_start(); }
					} else {
						if (d.getOpStatus().equals("RUNNING")) { r = d.try_stop(); }
					}
				}
			}
			obj4_unidata i = new obj4_unidata();
			i.setMod_name("startstop");
			i.setMod_key(Integer.toString(id));
			i.setAttribute_name(r[0]);
			i.setAttribute_value(r[1]);
			res.add(i);
		}
		else
		if (command.equals("new")) {
			obj4_unidata x;
			// params must hold at least one element, or firstElement throws; its mod_name is the
			// class name in the "Foo.class" form that initDataSource expects.
			x = params.firstElement();
			obj4_datasource d = new obj4_datasource();
			d.data = new Vector<obj4_unidata>();
			// The entry is added to the configuration before initialisation and removed again if
			// that fails, so a rejected class leaves no entry behind.
			d.setId(db.cfg.Datasource.getNextSpareId());
			db.cfg.Datasource.add(d);
			d.setClassname(x.getMod_name());
			Datasource ds = initDataSource(d);
			if (ds != null) {
				dslist.add(ds);
				res.addAll(d.data);
			} else {
				db.cfg.Datasource.remove(d.getId());
			}
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	private Vector<obj4_unidata> getListOfDatasourceTypes() {
		Vector<obj4_unidata> list = new Vector<obj4_unidata>();
		try {
		    Class<Datasource> basicds = (Class<Datasource>)Class.forName("com.pelvora.pelvora4.datasource.Datasource");

		    Vector<Class<?>> x = Utils.getJarClasses("com.pelvora.pelvora4.datasource", "bin/pelvora4-jserver.jar");
		    x.addAll(Utils.getDirClasses("com.pelvora.pelvora4.datasource"));
		    for (Class<?> z : x) {
		    	if ((basicds.isAssignableFrom(z)) &&
		    		(!basicds.getName().equals(z.getName())) && 
		    		(!Modifier.isAbstract(z.getModifiers()))) {
		    		obj4_unidata m = new obj4_unidata();
		    		m.setMod_key("-1");
		    		m.setMod_name(z.getSimpleName() + ".class");
		    		m.setAttribute_name((String) z.getDeclaredField("friendly_name").get(null));
		    		m.setAttribute_value((String) z.getDeclaredField("version").get(null));
		    		list.add(m);
		    	}
		    }
		} catch (Exception e) {
			ExceptionManager.handleError("getListOfDatasourceTypes", e);
		}
		logger.debug("available datasource types: "+list.size());
		return list;
	}

	/**
	 * Return list of UnitData elements with running state of this element
	 */

	public Vector<obj4_unidata> getDashBoardInfo() {
		// Reports the configured count and how many datasources currently report RUNNING.
		Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
		ud.add(DashBoardInfo.createElement("js_ds_number", "Number of configured data-sources", dslist.size()));
		int active_ds = 0;
		for (Datasource d : dslist) {
			if ("RUNNING".equals(d.getOpStatus())) { active_ds++; }
		}
		ud.add(DashBoardInfo.createElement("js_ds_running", "Number of running data-sources", active_ds));
		return ud;
	}

}
