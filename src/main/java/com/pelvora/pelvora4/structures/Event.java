package com.pelvora.pelvora4.structures;

import com.pelvora.pelvora4.datasource.Datasource;
import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.types.obj4_account;
import com.pelvora.pelvora4.types.obj4_service;

import java.util.Vector;

/**
 * <h1>The object carry all necessary data for processing by MRE</h1>
 */
public class Event {
	/**
	 * DS_INPUT events carry payload, tags, account and service; other types may leave these fields
	 * null.
	 */
	public enum event_type { DS_INPUT, DS_ALIVE, ACCT_UPDATED, SERVICE_ADD, SERVICE_DEL, SERVICE_MOD, TIMER }

	/** timestamp of creating event */
	public long when;

	public event_type type;
	
	/** related object from which event was raised */
	public Datasource datasource;
	
	/** operation account for one (!) DS event received from DS router */
	public obj4_account ac;
	
	/** operation service for one (!) DS event received from DS router */
	public obj4_service se;
	
	/** list of retrieved packets */
	public Vector<DsAccountingInfo> input_payload;
	
	/** list of tags */
	public TagSet input_tagset;
	
	/**
	 * Constructor
	 *
	 */
	public Event(){
		// Timestamp is taken when the event is created, not when it is processed.
		when = System.currentTimeMillis();
	}
	
	/**
	 * Constructor
	 * 
	 * @param t initial type of event
	 */
	public Event( event_type t){
		this();
		type = t;
	}
}
