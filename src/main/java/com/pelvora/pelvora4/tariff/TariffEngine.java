package com.pelvora.pelvora4.tariff;

import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_currency;
import com.pelvora.pelvora4.types.obj4_service;
import com.pelvora.pelvora4.types.obj4_tariff;
import com.pelvora.pelvora4.types.ss_tariff;

import java.util.Vector;

/**
 * Base for billing engines. Each instance is bound to one tariff through ourtariff and configured
 * in init.
 */
public abstract class TariffEngine {

	public final static String svnRevision="$Rev: 224 $";

	public final static int PLANTYPE_ACTIVE=1;
	public final static int PLANTYPE_TESTING=2;
	public final static int PLANTYPE_EXPIRED=3;
	public final static int PLANTYPE_DELETED=4;
	public obj4_tariff ourtariff;
	public obj4_currency currency;
	
	public boolean is_customizable_per_service;
	
	public int volume_multiplier_int;
	public String volume_multiplier_str;
	/**
	 * A subclass's init sets this to true on success.
	 */
	public boolean is_initialized=false;
	/**
	 * Subclass constructors fill this with the settings they accept.
	 */
	public Vector<ss_tariff> parameters=new Vector<ss_tariff>();

	// return tariff classs name/title
	abstract public String getEngineName();

	// return tariff description
	abstract public String getEngineDescription();

	// called once (obviously after creation)
	abstract public int init(Database db);
	
	// service runtme action
	// called on account's service add/delete/modify action
	abstract public AuthInfoState service_action(Event.event_type action,obj4_service newS, obj4_service oldS, obj4_account ac);

	// called, when new authentication unit added
	abstract public int add_acctunit(obj4_acctunit unit);

	// called, when new authentication unit removed
	abstract public int remove_acctunit(obj4_acctunit unit);
	
	abstract public int timer_event(Database db, Event evt);

	// called for each ds_item to check possibility to accept it
	abstract public AuthInfoState ds_authorizarion(obj4_acctunit au,obj4_service s, obj4_account ac, DsAccountingInfo dsItem, DsMatchResult mr, TagSet tt);

	// called for each ds_item
	abstract public AuthInfoState ds_accounting(obj4_acctunit au, obj4_service s,obj4_account ac, DsAccountingInfo dsItem, DsMatchResult mr, TagSet tt) throws TariffException;

	// try to add funds action
	public AuthInfoState add_funds(obj4_service me, obj4_account ac) {
		// A zero balance still permits; only a negative balance blocks.
		if (ac.getBalance()>=0.0d) return AuthInfoState.PERMIT;
		return AuthInfoState.BLOCK;
	}
	
	// called, when service created, or modified
	abstract public boolean init_service_runtime(obj4_service s, boolean at_start);

	// called when loading unit
	abstract public boolean isCapable(DsAccountingInfo data);
	
	/**
	 * Returns records to persist for the service. The registered guest engine resets its counters
	 * here, so each call consumes them.
	 */
	abstract public Vector<obj4> sync_specific(obj4_service se);
	
	abstract public String dump();
	
}
