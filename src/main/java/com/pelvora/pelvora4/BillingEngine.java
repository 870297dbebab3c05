/*
 * Runs the billing thread. A single loop takes events from a bounded, fair queue and dispatches
 * them: datasource input, 30-second timer ticks, newly alive datasources, service add or modify,
 * and account updates. Each input record is matched against accounting units, optionally
 * monitored, and then charged by the tariff engine of each active service cached on the unit. The
 * resulting auth state updates the service's billing block time and is sent as per-unit BLOCK or
 * PERMIT notices on the datasource module's queue. The constructor loads tariff engines by
 * reflection, builds each unit's service cache and block time, and starts the timer; shared config
 * access is guarded by synchronizing on db.cfg.
 */
package com.pelvora.pelvora4;

import com.pelvora.pelvora4.datasource.Datasource;
import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.datasource.UnitAuthInfo;
import com.pelvora.pelvora4.structures.DashBoardInfo;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.EngineThread;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.tariff.PeriodicFeeBase;
import com.pelvora.pelvora4.tariff.TariffEngine;
import com.pelvora.pelvora4.tariff.TariffException;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_unitprofile;
import com.pelvora.pelvora4.types.obj4_utilization;
import com.pelvora.pelvora4.types.ss_tariff;

import java.sql.Date;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BillingEngine extends EngineThread {

	static Logger logger=Logger.getLogger(BillingEngine.class);
	
	/**
	 * Filled by addEvent from other threads and from the timer scheduler, and drained only by
	 * loop, so event handlers run one at a time.
	 */
	private ArrayBlockingQueue<Event> events;
	/**
	 * Stays true until the first TIMER event, which logs the loaded engines and seeds
	 * timer_run_last.
	 */
	private boolean timer_run_once=true;
	/**
	 * Event time in milliseconds of the last utilization sync, compared against each TIMER event
	 * to space syncs at least 30 seconds apart.
	 */
	private long timer_run_last;
	/**
	 * The billing/config/last_online record; the timer stores wall-clock milliseconds in it as a
	 * string.
	 */
	private obj4_unidata last_online;
	/**
	 * One-thread scheduler whose only job is to enqueue TIMER events; it is shut down in finish.
	 */
	private ScheduledExecutorService bevents_ses;
	
	/**
	 * One engine per loaded tariff; most lookups match an engine by reference identity (ourtariff
	 * == t), while billing_account_updated matches by tariff id.
	 */
	public Vector<TariffEngine> engines;
	private Database db;
	/**
	 * Counts every DsAccountingInfo taken from an input payload, matched or not; it is incremented
	 * only on the loop thread.
	 */
	private long flows_processed;
	
	private boolean global_monitoring_enabled=false;
	private boolean global_monitoring_url_enabled=false;
	
	/**
	 * Octets seen since the last getBillingTrafficInOut call, split by match direction.
	 */
	private Long traffic_delta_in, traffic_delta_out;
	
	/**
	 * Catalogue of tariff engine classes found on the classpath, built once in the constructor.
	 */
	public Vector<ss_tariff> list_te;
	private boolean skip_internal_traffic=false;
	
	public BillingEngine(Database database) {
		super("billing", database);
		logger.info("Init BillingEngine ...");
		db=database;
		db.map_billing=this;
		flows_processed=0;
		
		traffic_delta_in = new Long(0);
		traffic_delta_out = new Long(0);
		
		/**
		 * initialize main events queue
		 */
		events = new ArrayBlockingQueue<Event>(MAX_QUEUE_CAPACITY, true);
		
		
		// The first tick comes 10 seconds after construction, then one every 30 seconds; if the
		// queue is full, addEvent drops that tick.
		bevents_ses = Executors.newScheduledThreadPool(1);
		/* execute once in 30 seconds */
		bevents_ses.scheduleAtFixedRate(new Runnable() {
			public void run() {
				Thread.currentThread().setName("Billing_periodic_events");
				Event evt = new Event();
				evt.type = Event.event_type.TIMER;
				try { addEvent(evt); } catch (Exception e) {}
			}}, 10, 30, TimeUnit.SECONDS);
		
		
		// collect the available tariff engine classes
		list_te = getListOfTariffEngines();
		
		// Initial capacity is the tariff count; tariffs that are not ACTIVE get no engine, so the
		// vector can end up smaller.
		engines = new Vector<TariffEngine>(
				db.cfg.Tariff.size());

		Vector<obj4_tariff> failed_tariffs = new Vector<obj4_tariff>();
		// Failures are collected first and removed only after the loop, so the tariff map is not
		// changed while its values are iterated; loadTariffEngine returns true for inactive
		// tariffs, so only active tariffs whose engine fails to start are dropped.
		for(obj4_tariff t : db.cfg.Tariff.values())
			if(!loadTariffEngine(t)) failed_tariffs.add(t);
		if(failed_tariffs.size() > 0) {
			for(obj4_tariff t : failed_tariffs)
				db.cfg.Tariff.remove(t.getId());
			logger.info("removed "+failed_tariffs.size()+" failed tariffs from the config.");
		}
		
		
		// dynamic units lose their IP on startup
		long reset_ips=0,dynamic_units=0;
		// A dynamic unit must learn its address again from a datasource, so any stored IP is
		// cleared to 0, which billing_notify_datasource treats as no address.
		for(obj4_acctunit au : db.cfg.Acctunit.values()) {
			if(au.getDynamicip()) {
				dynamic_units++;
				if(au.getIp()!=0) {
					reset_ips++;
					au.setIp(0);
				}
			}
		}
		logger.info("number of dynamic units: "+dynamic_units
				+", IP's reset: "+reset_ips);
		
		
		// when the timer last ran ...
		last_online=null;
		// If several records match, the last one seen is kept.
		for(obj4_unidata tmp : db.cfg.Unidata.values()) {
			if(
				tmp.getMod_name().equals("billing") &&
				tmp.getMod_key().equals("config") &&
				tmp.getAttribute_name().equals("last_online")
			) {
				last_online=tmp;
			}
		}
		// On first start the record is created with the next spare id and value "0", so the timer
		// always has a record to update.
		if(last_online==null) {
			last_online = new obj4_unidata();
			last_online.setId(db.cfg.Unidata.getNextSpareId());
			last_online.setMod_name("billing");
			last_online.setMod_key("config");
			last_online.setAttribute_name("last_online");
			last_online.setAttribute_value("0");
			db.cfg.Unidata.add(last_online);
		}
		

		// global monitoring
		obj4_unidata tmp = db.cfg.Unidata.get("backup_restoresysglobal_monitoring");
		// A missing entry leaves the flag false; parseBoolean yields true only for "true" in any
		// letter case.
		if(tmp!=null) {
			global_monitoring_enabled = Boolean.parseBoolean(tmp.getAttribute_value());
			logger.info("global monitoring is "+(global_monitoring_enabled?"enabled":"disabled"));
		}

		tmp = db.cfg.Unidata.get("backup_restoresysglobal_monitoring_url");
		if(tmp!=null) {
			global_monitoring_url_enabled = Boolean.parseBoolean(tmp.getAttribute_value());
			logger.info("global monitoring for URLS only is "+(global_monitoring_url_enabled?"enabled":"disabled"));
		}
		
		tmp = db.cfg.Unidata.get("backup_restoresysskip_internal_traffic");
		if(tmp!=null) {
			skip_internal_traffic = Boolean.parseBoolean(tmp.getAttribute_value());
			logger.info("skip internal traffic processing (ds_item MATCH_BOTH) is "+(skip_internal_traffic?"enabled":"disabled"));
		}
		
		// now add all services to unit cache
		logger.info("populate unit["+db.cfg.Acctunit.size()+"]->service["+db.cfg.Service.size()+"] reference cache");
		// Each unit gets up to 31 service ids, which leaves at least slot 31 at zero to end the
		// cache scans. Its block time is the latest block time of those services: block states 0,
		// 500 and 200 give 500.
		for(obj4_acctunit au : db.cfg.Acctunit.values()) {
			int ref=0;
			au.service_cache = new int[32];
			au.setWhen_blocked(0);
			long wb=0;
			for(obj4_service se : db.cfg.Service.values()) {
				if(se.getWhen_deleted()!=0) continue;
				if(!Utils.isInList(se.getAcctunit_list(), au.getId())) continue;
				if(ref>=31) continue;
				au.service_cache[ref]=se.getId();
				wb=Math.max(wb, billing_get_service_blockstate(se));
				ref++;
			}
			au.setWhen_blocked(wb);
		}

		// Each non-deleted service whose tariff has a loaded engine gets init_service_runtime with
		// the startup flag true; i counts candidates and j counts those the engine accepted.
		int i=0,j=0;
		for(obj4_service se : db.cfg.Service.values()) {
			if(se.getWhen_deleted()!=0) continue;
			++i;
			if(i%100==0 && i<0) logger.info("Startup init_service_runtime: "+i+" svc prosessed so far...");
			
			obj4_tariff t = db.cfg.Tariff.getById(se.getTariff_id());
			TariffEngine te=null;
			for(TariffEngine tt : engines)
				if(tt.ourtariff == t) { te=tt; break; }
			if(te==null) {
				continue;
			}
			if(te.init_service_runtime(se,true)) ++j;
		}
		logger.info("Startup init_service_runtime: total_svc="+i+", ok_svc="+j);
	}

	/**
	 * Blocks on take until an event arrives and returns when interrupted. Service events run under
	 * the db.cfg lock, DS_ALIVE events without a datasource are dropped, and any other type is
	 * ignored.
	 */
	public void loop() {
		Event evt=null;
		
		while(is_running) {
			try {
				evt = events.take();
			} catch (InterruptedException e) {
				logger.debug("loop interrupted, finishing...");
				return;
			}
			
			if(evt.type==Event.event_type.DS_INPUT) billing_input_event(evt); else
			if(evt.type==Event.event_type.TIMER) billing_timer_event(evt); else
			if(evt.type==Event.event_type.DS_ALIVE && evt.datasource!=null) billing_new_datasource(evt); else
			if(evt.type==Event.event_type.SERVICE_ADD || evt.type==Event.event_type.SERVICE_MOD) synchronized(db.cfg) { billing_service_changed(evt); } else
			if(evt.type==Event.event_type.ACCT_UPDATED) billing_account_updated(evt);
		}
	}
	
	

	
	/**
	 * for each unit this ds_item matches: monitoring, then
	 * ds_accounting by the tariff engine of each active service
	 * 
	 * @param evt
	 */
	private void billing_input_event(Event evt) {
		// One tag set covers every record in the payload.
		TagSet tags=evt.input_tagset;
		AuthInfoState a;
		
		try {
			int this_datasource_id = evt.datasource.id;
			
			for(DsAccountingInfo ds_item : evt.input_payload) {
				flows_processed++;
				boolean some_unit_matched=false;
				
				// cache over 1-8 search results ...
				synchronized(db.cfg) {
					// Fresh arrays for every record mean the first null slot marks the end of the
					// hits in the loops below.
					int hit_c=0;
					obj4_acctunit[] hit_au = new obj4_acctunit[8];
					DsMatchResult[] hit_mr = new DsMatchResult[8];
					// hit_au+hit_mr=legitime search results
					
					for(obj4_acctunit au : db.cfg.Acctunit.values()) {
						if(au.getWhen_deleted()!=0) continue;
						DsMatchResult mr = new DsMatchResult(au, ds_item, tags);
						// Keys MATCH_SRC, MATCH_DST, MATCH_BOTH and MATCH_ANY count as a match.
						// updateTrafficInOutCounters treats MATCH_SRC as outgoing, MATCH_DST as
						// incoming and MATCH_BOTH as both. At most 8 units are collected;
						// further matches are ignored.
						if(
							mr.getKey()==DsMatchResult.MATCH_SRC ||
							mr.getKey()==DsMatchResult.MATCH_DST ||
							mr.getKey()==DsMatchResult.MATCH_BOTH ||
							mr.getKey()==DsMatchResult.MATCH_ANY
						) {
							hit_au[hit_c]=au;
							hit_mr[hit_c]=mr;
							some_unit_matched=true;

							if(++hit_c==8) { logger.debug("hit_c>8, overflow"); break; }
						}
					}
					
					// skip flows whose source and destination both are known units
					if(skip_internal_traffic && hit_c>1) {
						boolean m_s=false,m_d=false;
						for(int c=0; c<hit_au.length && hit_au[c]!=null; ++c) {
							if(hit_mr[c].getKey()==DsMatchResult.MATCH_SRC) m_s=true;
							if(hit_mr[c].getKey()==DsMatchResult.MATCH_DST) m_d=true;
						}
						if(skip_internal_traffic && m_s && m_d) {
							logger.debug("this ds_item skipped as matched two acctunits");
							continue;
						}
					}
					
					
					// hit_c is reused here as an index over the collected hits; continue l2 moves
					// on to the next matched unit.
					l2:
					for(hit_c=0; hit_c<hit_au.length && hit_au[hit_c]!=null; ++hit_c) {
						obj4_acctunit au=hit_au[hit_c];
						DsMatchResult mr=hit_mr[hit_c];
						// Last-active time and traffic counters are updated before the profile
						// filters, so a unit that is filtered out below still counts as active and
						// its octets are counted.
						au.setLastactive(evt.when);
						updateTrafficInOutCounters(ds_item.octets, mr.getKey());
						
						boolean unit_should_be_monitored=false;
						if(au.getProfile()!=0) {
							obj4_unitprofile up = db.cfg.Unitprofile.getById(au.getProfile());
							// A unit whose profile id points to a missing profile gets neither
							// monitoring nor accounting for this record.
							if(up==null) continue;
							
							// Datasource filter: "-1" excludes every datasource; otherwise the
							// value is a comma list, and entries that do not parse become -1. For
							// example, "3,5" passes records from datasource 5 and skips those from
							// datasource 4.
							if(up.getDs_id()!=null && !up.getDs_id().equals("")) {
								if(up.getDs_id().equals("-1")) continue l2;
								boolean m = false;
								for(String s : up.getDs_id().split(",")) {
									if(Utils.safeParseInt(s, -1)==this_datasource_id) {
										m = true;
									}
								}
								// got ds in acctunit.ds_filter, 
								// but this is not "our" ds
								if(!m) continue l2;
							}
							
							// if "unit_should_be_monitored"==true
							// skip global monitoring
							// (not to have multiple copies
							// of the same record in db)
							if(
									up.getMonitored() &&
									(
										(!up.getMonitored_url()) ||
										( up.getMonitored_url() && ds_item.url!=null )
									)
							) unit_should_be_monitored=true;
						}
						
						
						try {
							// do we need to skip non-URL flows here?
							if( (global_monitoring_enabled && (!global_monitoring_url_enabled || ( global_monitoring_url_enabled && ds_item.url!=null ) )) || unit_should_be_monitored) {
								db.monitor(evt.when, au, ds_item, tags, mr);
							}
						} catch(IllegalStateException e) { exception_count++; }
						
						
						// for service types
						int se_ref;
						// The scan stops at the first zero slot or after 32 slots. Each cached id
						// is checked again against the live service, because ids are never taken
						// out of the cache.
						CACHE:
						for(int se_ref_id=0; se_ref_id<32 && (se_ref=au.service_cache[se_ref_id])!=0; se_ref_id++) {
							obj4_service se = db.cfg.Service.getById(se_ref);
							// если таки да, есть и служба с этим id в базе, и "не удалено"
							if(se==null || se.getWhen_deleted()!=0) continue CACHE;
							// дополнительная проверка для уверенности
							if(!Utils.isInList(se.getAcctunit_list(), au.getId())) continue CACHE;


							boolean is_active = ServiceIsActive(se, evt.when);
							// пропускаем неактивные службы
							if(!is_active) continue CACHE;
							
							// The engine is found by tariff object identity; services with no
							// tariff or engine, or whose engine cannot handle this kind of record,
							// are not charged.
							obj4_tariff t = db.cfg.Tariff.getById(se.getTariff_id());
							TariffEngine te=null;
							for(TariffEngine tt : engines)
								if(tt.ourtariff == t) { te=tt; break; }
							
							if(t==null || te==null) continue CACHE;
							if(!te.isCapable(ds_item)) continue CACHE;
							
							obj4_account ac = db.cfg.Account.getById(se.getAccount_id());
							
	
							// The engine's verdict goes straight into billing_process_ais, which
							// may change the service's billing block and queue notices to the
							// units.
							a = te.ds_accounting(au, se, ac, ds_item, mr, tags);
							
							billing_process_ais(se,a,evt.datasource,evt.when);
						}
					}
				} // synchronized config...
				
				// A record that no unit matched goes to discovery. If the datasource has a
				// feedback channel, it gets a NOTFOUND notice built around a placeholder unit that
				// carries the record's source IP, with the destination IP as the remote address.
				if(!some_unit_matched) {
					// что делать с сырыми данными?
					db.map_discovery.discovery(ds_item, tags);
					
					// do we need to notify this ds about its policy (deny_unknown/allow_unknown)?
					if( evt.datasource.hasFeedbackChannel() != Datasource.FeedbackPolicy.DISABLED ) {
						UnitAuthInfo uai = new UnitAuthInfo();
						uai.state=AuthInfoState.NOTFOUND;
						uai.unit=new obj4_acctunit();
						uai.unit.setIp(ds_item.ip_src);
						uai.cached_ip=ds_item.ip_src;
						uai.remoteip=ds_item.ip_dst;
						uai.ds_id=this_datasource_id;
						try { db.map_datasource.queue.add(uai); } catch (Exception e) {}
					}
				}
			}
		} catch (TariffException e) {
			exception_count++;
			logger.info(e.getMessage());
		} catch (Exception e) {
			exception_count++;
			logger.info(e.getMessage());
			e.printStackTrace(System.err);
		} finally {
			loop_count++;
		}
	}
	
	
	
	
	/**
	 * periodic timer: tariff engine timers and utilization sync
	 * 
	 * @param evt
	 */
	private void billing_timer_event(Event evt) {
		
		
		// On the first tick the sync clock is seeded with this tick's time, so the first
		// utilization sync happens on a later tick.
		if(timer_run_once) {
			timer_run_once=false;
			timer_run_last=evt.when;
			for(TariffEngine t : engines) {
				logger.debug("TariffEngine: "+
						"'"+t.getEngineName()+"'"+
						", tariff ID="+t.ourtariff.getId()+
						", name='"+t.ourtariff.getName()+"'");
			}
		}

		// Engines are ticked only for locked tariffs, unless the rpc bridge is set to treat every
		// tariff as always unlocked.
		for(TariffEngine t : engines) {
			if(!t.ourtariff.getLocked()) {
				if(!db.map_rpcbridge.always_unlocked_tariffs) continue;
			}
			t.timer_event(db, evt);
		}
		
		// The gap is taken in whole seconds of event time; a tick 30 seconds after the last sync
		// qualifies.
		if( ((evt.when - timer_run_last)/1000) >= 30 ) {
			timer_run_last=evt.when;
			
			last_online.setAttribute_value(String.valueOf(System.currentTimeMillis()));
			synchronized(db.cfg) {
				try {
					// сохранение в базу сумматоров расхода в час/сутки
					for(obj4_service se : db.cfg.Service.values()) {
						if(se.getSp()==null) continue;
						if(se.getSp().is_dirty) {
							obj4_tariff t = db.cfg.Tariff.getById(se.getTariff_id());
							TariffEngine te=null;
							for(TariffEngine tt : engines)
								if(tt.ourtariff == t) { te=tt; break; }
							if(te==null) continue;
							
							Vector<obj4> to_sync = te.sync_specific(se);
							for(obj4 tmp : to_sync) {
								if(tmp instanceof obj4_utilization) {
									obj4_utilization tmp_u = (obj4_utilization)tmp;
									db.utilization(se.getId(), new Date(evt.when),
											tmp_u.getService_key(),
											tmp_u.getService_volume(),
											tmp_u.getCost());
								}
							}
						}
					}
				} catch(IllegalStateException e) { exception_count++; }
			}
		}
		
		int i = (int)(evt.when / 1000) % 60;
		
		int i1 = (int)(evt.when / 1000) % 2;
	}
	
	
	
	
	/**
	 * latest of the admin, billing and user block times
	 */
	private long billing_get_service_blockstate(obj4_service s)
	{
		return Math.max( 
				s.getBlocked_by_admin(),
				Math.max(
						s.getBlocked_by_billing(),
						s.getBlocked_by_user()
				));
	}
	
	/**
	 * Returns false, with no notice sent, when the state is null, when BLOCK finds the service
	 * already billing-blocked, or when PERMIT finds no block at all. Any other state skips both
	 * branches and notifies units with the unchanged combined block time. For example, with an
	 * admin block at 700 and a billing block at 900, PERMIT clears the billing block, and the
	 * units are then told 700, which is still a block.
	 */
	public boolean billing_process_ais(obj4_service sx, AuthInfoState a, Datasource datasource, long when) {
		// Both values are read before any change, so each branch compares against the state the
		// service had on entry.
		long wb = billing_get_service_blockstate(sx);
		long bb = sx.getBlocked_by_billing();
		
		if(a==null) { logger.warn("AIS is null for service id="+sx.getId()); return false; }
		if(a.equals(AuthInfoState.BLOCK)) {
            /**
             * already blocked by billing,
             * nothing to update
             */
			if(bb!=0) return false;
			
			
			/**
			 * if we still have it in the unblocked state
			 * in the database, bring it back being blocked
			 */
			sx.setBlocked_by_billing(when);
			wb=when;
			
		} else if (a.equals(AuthInfoState.PERMIT)) {
			
			/**
			 * auth still think we're legal,
			 * do we know?
			 */
			if( bb==0 && wb==0 ) {
				// nothing changed, no notification needed
				return false;
			}
				
			// lift the billing block
			sx.setBlocked_by_billing(0);
			wb=billing_get_service_blockstate(sx);
		}
		
		
		// сообщаем всем прислугам ;)
		billing_progress_units_notify(sx,wb,datasource);
		return true;
	}
	
	
	
	/**
	 * notifies each unit of service
	 * about state change ...
	 * 
	 * @param sx
	 * @param blocktime
	 * @param datasource source of the change, may be null
	 */
	private void billing_progress_units_notify(obj4_service sx, long blocktime, Datasource datasource) {
		// Only transitions are sent: a unit is skipped when both it and the new block time are
		// zero, and also when both are nonzero, so an already blocked unit keeps its earlier block
		// time. For example, a unit blocked at 500 gets 0 and PERMIT when blocktime is 0, and a
		// unit at 0 gets 900 and BLOCK when blocktime is 900. Datasource id 0 is passed when no
		// datasource is given.
		int au_i;
		int [] au_id_all = Utils.splitList(sx.getAcctunit_list());
		
		try {
		for(int i=0; i<au_id_all.length; i++) {
			au_i=au_id_all[i];
			obj4_acctunit au = db.cfg.Acctunit.getById(au_i);
			if(au==null) continue;
			
			/**
			     * if both - block or permit status are 0
			     * avoid unnecessary notification
			     */
			if(! (blocktime!=0 || au.getWhen_blocked()!=0)
			) continue;

			/* обработка единственного значения всегда, ok.
			 * но при двух ненулевых значениях плохо... 
			 */
			if(
					blocktime>0 &&
					au.getWhen_blocked()>0 
			) continue;
			
			au.setWhen_blocked(blocktime);
			logger.debug("billing_progress_units_notify SE="+sx.getId()+", AU="+au.getId()+", ip="+Utils.longToString(au.getIp())+
					", DS="+(datasource==null ? 0 : datasource.id)+
					", blocktime="+String.valueOf(blocktime)
					);
			billing_notify_datasource(
					blocktime==0
					? AuthInfoState.PERMIT : AuthInfoState.BLOCK,
					au,
					datasource==null ? 0 : datasource.id,
					0);
		}
		} catch(Exception e) {}
	}
	
	
	
	
	
	/**
	 * определить новое значение блока службы на основании решения
	 * о блоке, полученного от услуги
	 * 
	 * @param evt
	 */	
	private void billing_account_updated(Event evt) {
		// Each active service of this account is re-evaluated: the engine is found by tariff id,
		// add_funds supplies the new state, and the state is applied with no source datasource.
		obj4_account oa = evt.ac;
		if(oa==null) return;
		
		logger.debug("billing_account_updated AC="+oa.getId()+", now="+evt.when);
		
		// account was updated, re-evaluate its active services
		for(obj4_service s : db.cfg.Service.values()) {
			if(!ServiceIsActive(s, evt.when)) continue;
			if(!(s.getAccount_id()==oa.getId())) continue;
			
			TariffEngine te=null;
			for(TariffEngine t : engines)
				if(t.ourtariff.getId() == s.getTariff_id()) { te=t; break; }
			if(te!=null) {
				logger.debug("billing_account_updated AC="+oa.getId()+", SE="+s.getId()+", Tariff="+te.ourtariff.getId());
				AuthInfoState a = te.add_funds(s,oa);
				logger.debug("billing_account_updated, add_funds state="+a.name()+", billing_get_service_blockstate="+billing_get_service_blockstate(s));
				billing_process_ais(s,a,null,evt.when);
			}
		}
	}
	
	
	/**
	 * a service was added or modified
	 * 
	 */
	private void billing_service_changed(Event evt) {
		// Runs under the config lock from loop. Every unit listed on the service gets the service
		// id in its cache: the id is left alone if present, otherwise it goes into the first zero
		// slot. If all 32 slots hold other ids, the last value of last_id is 31, so slot 31 is
		// overwritten.
		obj4_service s = evt.se;
		
		int au_i,last_id;
		int [] au_id_all = Utils.splitList(s.getAcctunit_list());
		for(int i=0; i<au_id_all.length; i++) {
			au_i=au_id_all[i];
			obj4_acctunit au = db.cfg.Acctunit.getById(au_i);
			if(au==null) continue;
			if(au.service_cache==null) au.service_cache=new int[32];
			// ok, go on and update cache ...
			last_id=0;
			for(int j=0; j<32; j++) {
				if(au.service_cache[j]==s.getId()) {
					last_id=-1;
					break;
				}
				if(au.service_cache[j]==0) { last_id=j; break; }
				else last_id=j;
			}
			if(last_id==-1) continue; // ok, exists. good.
			au.service_cache[last_id]=s.getId(); // added to cache. good.
		}
		

		
		// With no engine for the tariff or no account, only the cache update above takes effect.
		obj4_tariff t = db.cfg.Tariff.getById(s.getTariff_id());
		TariffEngine te=null;
		for(TariffEngine tt : engines)
			if(tt.ourtariff == t) { te=tt; break; }
		if(te==null) return;
		
		obj4_account ac = db.cfg.Account.getById(s.getAccount_id());
		if(ac==null) return;


		/**
		 * Now bind this service to the proper tariff engine
		 * and let it fill the internal structures for fast packets transfer ...
		 */

		
		if( evt.type==Event.event_type.SERVICE_ADD ) {
			// A new service gets its runtime set up with the startup flag false before the engine
			// decides on it. If that decision changes nothing, every listed unit still gets its
			// current state sent with datasource id 0, so the new binding is announced.
			logger.debug("billing_service_add SE="+s.getId()+", AC="+ac.getId());
			te.init_service_runtime(s, false);
			
			AuthInfoState a;
			a=te.service_action(Event.event_type.SERVICE_ADD, s, null, ac);
			if(!billing_process_ais(s,a,null,evt.when)) {
				int [] units = Utils.splitList(s.getAcctunit_list());
				try {
				for(int i=0; i<units.length; i++) {
					obj4_acctunit au = db.cfg.Acctunit.getById(units[i]);
					if(au==null) continue;
					logger.debug("billing_progress_units_notify new SE="+s.getId()+", AU="+au.getId()+", ip="+Utils.longToString(au.getIp()));
					billing_notify_datasource(
							au.getWhen_blocked()==0
							? AuthInfoState.PERMIT : AuthInfoState.BLOCK,
							au, 0, 0);
				}
				} catch(Exception e) {}
			}
			
		} else if( evt.type==Event.event_type.SERVICE_MOD ) {
			
			// The combined block time is read before service_action, so it can be re-sent
			// unchanged when the engine's answer changes nothing.
			long x = billing_get_service_blockstate(s);
			
			// was deleted/deactivated by admin,
			// so remove now
			if(!ServiceIsActive(s,evt.when)) {
				logger.debug("billing_service_mod deactivate SE="+s.getId());
				// Passing the event time as the block time blocks every listed unit whose block
				// time is still zero.
				billing_progress_units_notify(s, evt.when, null);
				
			} else {
				// ok, оно работает, need to ask auth engine ...
				logger.debug("billing_service_mod SE="+s.getId()+", AC="+ac.getId()+", BS="+x);
				AuthInfoState a;
				a=te.service_action(Event.event_type.SERVICE_MOD, s, null, ac);
				if(!billing_process_ais(s,a,null,evt.when))
					billing_progress_units_notify(s, x, null);
			}

		} // end mod
	}
	
	
	
	
	
	
	
	
	

	
	/**
	 * a datasource came alive: send it the current
	 * block state of the known units
	 * 
	 * @param evt
	 */
	private void billing_new_datasource(Event evt) {
		// DISABLED sends nothing. DENY sends PERMIT only to unblocked units, UNSPEC sends every
		// unit its current state, and any other policy sends BLOCK only to blocked units. j counts
		// only notices that were queued, since units without an IP are refused.
		if(evt.datasource.hasFeedbackChannel() == Datasource.FeedbackPolicy.DISABLED) return;
		
		// default policy for all (known) units
		boolean bl=true;
		int j=0;
		boolean bl_unspec=false;
		
		if(evt.datasource.hasFeedbackChannel() == Datasource.FeedbackPolicy.DENY) bl=false;
		else if(evt.datasource.hasFeedbackChannel() == Datasource.FeedbackPolicy.UNSPEC) bl_unspec=true;
		
		for(obj4_acctunit au : db.cfg.Acctunit.values()) {
			if(bl_unspec) {
				if(billing_notify_datasource(
						au.getWhen_blocked()>0
						? AuthInfoState.BLOCK : AuthInfoState.PERMIT, au, evt.datasource.id, 0))
					j++;
			}
			else if(bl && au.getWhen_blocked()>0) { // blocked
				if(billing_notify_datasource(AuthInfoState.BLOCK, au, evt.datasource.id, 0))
					j++;
			} else if(!bl && au.getWhen_blocked()==0) { // unblocked
				if(billing_notify_datasource(AuthInfoState.PERMIT, au, evt.datasource.id, 0))
					j++;
			}
		}
		
		// log how many units were notified
		if(bl_unspec)
			logger.debug("billing_new_datasource DS_ID="+evt.datasource.id+", notified for "+j+" (total) acctunits");
		else
			logger.debug("billing_new_datasource DS_ID="+evt.datasource.id+", notified for "+j+" "+
				(bl?"":"UN")+"BLOCKED acctunits");
	}
	
	
	
	
	
	
	/**
	 * queue the unit's auth state, with the policy rule
	 * of its profile, for the datasource thread;
	 * returns false if the unit has no IP
	 */
	@SuppressWarnings("unchecked")
	public boolean billing_notify_datasource(AuthInfoState ais, obj4_acctunit au, int ds_id, long cached_ip)
	{
		// A positive cached_ip overrides the unit's own IP; if neither gives an address the method
		// returns false and queues nothing. Once an address is known it returns true, including
		// when adding to the queue throws, because that exception is caught and ignored.
		try {			
			UnitAuthInfo uai = new UnitAuthInfo();
			uai.state=ais;
			uai.unit=au;
			uai.cached_ip = cached_ip>0 ? cached_ip : au.getIp();
			if(uai.cached_ip==0) return false;
			uai.ds_id = ds_id;
			
			// policy rule from the unit profile
			if(au.getProfile()!=0) {
				obj4_unitprofile pro = db.cfg.Unitprofile.getById(au.getProfile());
				if(pro!=null) {
					if( ais.equals(AuthInfoState.PERMIT) ||
							ais.equals(AuthInfoState.LOGIN) ) {
						uai.rule = pro.getPolicy_permit();
					} else
					if( ais.equals(AuthInfoState.BLOCK) ||
							ais.equals(AuthInfoState.LOGOUT) ) {
						uai.rule = pro.getPolicy_block();
					} else
					if( ais.equals(AuthInfoState.RESTRICT) ) {
						uai.rule = pro.getPolicy_restrict();
					}
				}
			}
			
			logger.debug(
					"billing_notify_datasource "+uai.state+", AU="+au.getId()+", ip="+Utils.longToString(uai.cached_ip)+
					", DS="+uai.ds_id+", rule=["+(uai.rule==null?"":uai.rule)+"]");
			
			db.map_datasource.queue.add(uai);
		} catch (Exception e) {
		}
		return true;
	}
	
	
	
	
	
	/**
	 * сборка статистики потоков для веба ...
	 * 
	 * @return
	 */
	public long getBillingFlowsProcessed() {
		return flows_processed;
	}
	
	
	/**
	 * Only MATCH_DST, MATCH_SRC and MATCH_BOTH change the totals. For example, a 100-octet
	 * MATCH_SRC followed by a 50-octet MATCH_BOTH adds 50 in and 150 out.
	 */
	private void updateTrafficInOutCounters(long octets, int mr_key) {
		// if this adds anything to reduce the performance, go away!
		synchronized(traffic_delta_in) {
			// MATCH_DST counts as incoming, MATCH_SRC as outgoing, and MATCH_BOTH as both. Other
			// keys are not counted.
			if(mr_key==DsMatchResult.MATCH_DST) traffic_delta_in+=octets; else
			if(mr_key==DsMatchResult.MATCH_SRC) traffic_delta_out+=octets; else
			if(mr_key==DsMatchResult.MATCH_BOTH) { traffic_delta_in+=octets; traffic_delta_out+=octets; }
		}
	}
	
	/**
	 * returns two values and resets them:
	 * 0 - incoming octets since the last call
	 * 1 - outgoing octets since the last call
	 * 
	 * @return
	 */
	public long[] getBillingTrafficInOut() {
		// Both totals are read and then set back to zero, so each call reports only what arrived
		// since the previous one.
		long in,out;
		synchronized(traffic_delta_in) {
			in=traffic_delta_in;
			traffic_delta_in=0L;
			
			out=traffic_delta_out;
			traffic_delta_out=0L;
		}
		return new long[] {in,out};
	}
	
	
	
	
	/**
	 * A valid_from of 0 means no start and a valid_until of 1 means no end. Both bounds are
	 * exclusive: with from=1000 and until=2000, time 1000 is inactive, 1500 is active and 2000 is
	 * inactive.
	 */
	private boolean ServiceIsActive(obj4_service se, long time_now) {
		if(	(se.getValid_from()!=0 && se.getValid_from()>=time_now) ||
			(se.getValid_until()!=1 && se.getValid_until()<=time_now) ) {
			return false;
		}
		return true;
	}
	
	private boolean ServiceShouldDeactivate(obj4_service se, long time_now) {
		if(se.getBlocked_by_billing()!=0) {
			if( (se.getValid_from()!=0 && se.getValid_from()>time_now ) ||
				(se.getValid_until()!=1 && se.getValid_until()<time_now) ) {
				return true;
			}
		}
		return false;
	}
	
	private boolean ServiceShouldActivate(obj4_service se, long time_now) {
		if(se.getBlocked_by_billing()!=0) {
			if( (se.getValid_from()==0 || se.getValid_from()<=time_now ) &&
				(se.getValid_until()==1 || se.getValid_until()>time_now) ) {
				return true;
			}
		}
		return false;
	}
	
	
	
	
	
	@Override
	public void finish() {
		// Only the timer scheduler is stopped here; the loop itself exits through is_running or an
		// interrupt.
		bevents_ses.shutdownNow();
	}


	@Override
	public Vector<obj4_unidata> getDashBoardInfo() {
		// Reports the inherited loop and exception counters together with the current queue
		// length.
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>(2);
		ret.add(DashBoardInfo.createElement("js_billing_loop", "Billing loop count", loop_count));
		ret.add(DashBoardInfo.createElement("js_billing_queue", "Billing queue size", events.size()));
		ret.add(DashBoardInfo.createElement("js_billing_exceptions", "Billing tariff exception count", exception_count));
		return ret;
	}
	
	
	
	
	
	/**
	 * Returns true without creating an engine for a tariff that is not ACTIVE in any letter case.
	 * A tariff that already has an engine (same object) is re-initialised in place. Otherwise the
	 * class named by the tariff is loaded from the tariff package and created with its no-argument
	 * constructor; ourtariff is set before init because init may read it. Any failure is reported
	 * and returns false, leaving engines unchanged.
	 */
	public boolean loadTariffEngine(obj4_tariff t) {
		if(!t.getStatus().toUpperCase().equals("ACTIVE")) return true;
		
		TariffEngine existing_te=null;
		for(TariffEngine te_tmp : engines) {
			if(te_tmp.ourtariff == t) {
				existing_te=te_tmp;
				break;
			}
		}
		
		if(existing_te==null) {
			logger.info(	"load: {"+t.toString().replace("\n", "; ")+"} ["+t.data.size()+"]" );
			try {
				@SuppressWarnings("unchecked")
				Class<TariffEngine> c = (Class<TariffEngine>) Class.forName("com.pelvora.pelvora4.tariff."+t.getClassname());
				TariffEngine te = c.newInstance();
				te.ourtariff = t;
				te.init(db);
				engines.add(te);
				return true;
			} catch(Exception e) {
				ExceptionManager.handleError("Failure starting Tariff Engine for tariff ID="+t.getId()+
						", class=\""+t.getClassname()+"\", details=["+e.getMessage()+"]",e);
				return false;
			}
		} else {
			logger.info(	"reload: {"+t.toString().replace("\n", "; ")+"} ["+t.data.size()+"]" );
			existing_te.init(db);
			return true;
		}
	}
	
	
	
	
	
	/**
	 * сейчас активных пользователей
	 * 
	 * @return
	 */
	public long getActiveAcctUnits() {
		// A unit counts as active if it was last seen by billing_input_event within the last 300
		// seconds of wall-clock time.
		long j=0;
		long now = System.currentTimeMillis();
		for(obj4_acctunit au : db.cfg.Acctunit.values()) {
			if(now-au.getLastactive()<300*1000) j++;
		}
		return j;
	}
	
	
	
	
	
	@SuppressWarnings("unchecked")
	private Vector<ss_tariff> getListOfTariffEngines() {
		Vector<ss_tariff> list = new Vector<ss_tariff>();
		
		try {
			Class<TariffEngine> basicte = (Class<TariffEngine>) Class.forName("com.pelvora.pelvora4.tariff.TariffEngine");
			Class<PeriodicFeeBase> pfbase = (Class<PeriodicFeeBase>) Class.forName("com.pelvora.pelvora4.tariff.PeriodicFeeBase");
			
			Vector<Class<?>> x = Utils.getJarClasses("com.pelvora.pelvora4.tariff",
					"bin/pelvora4-jserver.jar");
			x.addAll(Utils.getDirClasses("com.pelvora.pelvora4.tariff"));
			TariffEngine tmp;
			for(Class<?> z : x) {
				if(basicte.isAssignableFrom(z) &&
						!basicte.getName().equals(z.getName()) &&
						!pfbase.getName().equals(z.getName()) ) {
					tmp=(TariffEngine) z.newInstance();
					
					ss_tariff m = new ss_tariff();
					m.setDbkey(z.getSimpleName());
					m.setName(tmp.getEngineName());
					m.setDescription(tmp.getEngineDescription());
					list.add(m);
				}
			}
		} catch(Exception e) { ExceptionManager.handleError("getListOfTariffEngines",e); }
		
		logger.info("available tariff engines: "+list.size());
		return list;
	}
	
	
	
	/**
	 * Never blocks: when the queue is full, add throws, the event is dropped and the inherited
	 * exception counter goes up.
	 */
	public void addEvent(Event evt) {
		try { events.add(evt); } catch (Exception x) {
			exception_count++;
		}
	}
	
	
	
	
	public String getBillingEventQueueSize() {
		return events.size()+"";
	}

}
