/*
 * Records one usage figure for a service over a period as a Morphia entity on obj4: a numeric
 * service id, a service key, a volume as a long and a cost as a double. Every setter calls
 * setModified before writing. The period is set from epoch milliseconds but read back as a Date,
 * so callers pass a long and receive an object.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.Date;

@Entity
public class obj4_utilization extends obj4{
	final public static String svnRevision = "$Rev: 265 $";
	private static final long serialVersionUID = -3495339126724732493L;
	public static final int IDT=12;
	private int	service_id;

	private Date period;
	private String service_key;
	private long   service_volume;
	private double cost;
	
	public obj4_utilization(){super();}

	
	public int getService_id(){
		return service_id;
	}
	public void setService_id(int param){
		setModified();
		this.service_id = param;				
	}

	public Date getPeriod(){
		return period;
	}
	/**
	 * Wraps the millisecond count in a new Date, so setPeriod(0L) stores the epoch instant.
	 * getPeriod hands out this same Date object, so changing it alters the stored period without
	 * calling setModified.
	 */
	public void setPeriod(long param){
		setModified();
		this.period = new Date(param);
	}

	public String getService_key(){
		return service_key;
	}
	public void setService_key(String param){
		setModified();
		this.service_key = param;				
	}

	public long getService_volume(){
		return service_volume;
	}
	public void setService_volume(long param){
		setModified();
		this.service_volume = param;				
	}

	public double getCost(){
		return cost;
	}
	public void setCost(double param){
		setModified();
		this.cost = param;				
	}

	public String toString(){
		StringBuilder buf=new StringBuilder();
		buf.append("ID=");
		buf.append(this.getId());
		buf.append(" test=");
		buf.append(this.getIs_test());
		buf.append(" service_id=");
		buf.append(this.service_id);     
		buf.append(" period=");
		buf.append(this.period);              
		buf.append(" service_key=");
		buf.append(this.service_key);                     
		buf.append(" service_volume=");
		buf.append(this.service_volume);                               
		buf.append(" cost=");
		buf.append(this.cost);                                         
		return buf.toString();   
	}                          

}
