/*
 * Describes a unit profile as a Morphia entity on obj4: a name, a ds_id and ds_tag pair, two
 * monitoring flags, and three policy strings named permit, block and restrict. Each setter first
 * calls the inherited setModified and then stores the value unchanged, with no checks. Null
 * strings and repeated values are therefore accepted and still flag a change. toString joins the
 * inherited id and test flag with all eight fields.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

@Entity
public class obj4_unitprofile extends obj4{
	final public static String svnRevision = "$Rev: 265 $";

	private static final long serialVersionUID = -3495339126724732489L;
	public static final int IDT=17;
	private String	name;
	private String	ds_id;
	private String	ds_tag;
	/**
	 * Both boolean flags are false until their setters run, because Java zero-initialises fields.
	 */
	private boolean	monitored; 
	private boolean	monitored_url;
	private String	policy_permit;  
	private String	policy_block;   
	private String	policy_restrict;

	public obj4_unitprofile(){super();}



	public String getName(){
		return name;
	}
	public void setName(String param){
		setModified();
		this.name = param;				
	}

	
	public String getDs_id(){
		return ds_id;
	}
	public void setDs_id(String param){
		setModified();
		this.ds_id = param;				
	}

	public String getDs_tag(){
		return ds_tag;
	}
	public void setDs_tag(String param){
		setModified();
		this.ds_tag = param;				
	}

	/**
	 * The boolean getters use the get prefix rather than is, so any code that finds accessors by
	 * name must look for getMonitored and getMonitored_url.
	 */
	public boolean getMonitored(){
		return monitored;
	}
	public void setMonitored(boolean param){
		setModified();
		this.monitored = param;				
	}

	
	public boolean getMonitored_url(){
		return monitored_url;
	}
	public void setMonitored_url(boolean param){
		setModified();
		this.monitored_url = param;				
	}

	public String getPolicy_permit(){
		return policy_permit;
	}
	public void setPolicy_permit(String param){
		setModified();
		this.policy_permit = param;				
	}

	public String getPolicy_block(){
		return policy_block;
	}
	public void setPolicy_block(String param){
		setModified();
		this.policy_block = param;				
	}

	public String getPolicy_restrict(){
		return policy_restrict;
	}
	public void setPolicy_restrict(String param){
		setModified();
		this.policy_restrict = param;				
	}

	/**
	 * Booleans print as true or false and unset strings as null, for example "monitored=false ...
	 * policy_block=null".
	 */
	public String toString(){
		StringBuilder buf=new StringBuilder();
		buf.append("ID=");
		buf.append(this.getId());
		buf.append(" test=");
		buf.append(this.getIs_test());
		buf.append(" name=");
		buf.append(this.name);     
		buf.append(" ds_id=");
		buf.append(this.ds_id);              
		buf.append(" ds_tag=");
		buf.append(this.ds_tag);                    
		buf.append(" monitored=");
		buf.append(this.monitored);                               
		buf.append(" monitored_url=");
		buf.append(this.monitored_url);                                         
		buf.append(" policy_permit=");
		buf.append(this.policy_permit);                                        
		buf.append(" policy_block=");
		buf.append(this.policy_block);                                         
		buf.append(" policy_restrict=");
		buf.append(this.policy_restrict); 
		return buf.toString();   
	}                          

}
