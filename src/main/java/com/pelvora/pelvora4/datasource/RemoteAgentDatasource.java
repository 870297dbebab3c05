/*
 * Runs a UDP signalling endpoint that registers remote capture agents, checks each datagram's
 * source, size, header and password hash, and turns data messages into DS_INPUT events for the
 * billing map. init builds the configuration and status entries and starts a once-a-minute task
 * that drops agents silent for too long. try_start sets the RUNNING status before start creates
 * the receive thread, whose loop feeds every datagram to handlePacket. forwardAuthActionMessage
 * uses the same agent list to push block and permit actions back to agents that report they can
 * block. The counters, the agent list and the configuration fields are shared by the worker
 * thread, the expiry task and callers of status and set_cfg.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.Event;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.structures.Tag;
import com.pelvora.pelvora4.structures.TagSet;
import com.pelvora.pelvora4.structures.Utils;
import com.pelvora.pelvora4.types.AuthInfoState;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nettrack.util.ByteUtil;

import org.apache.log4j.Logger;

public class RemoteAgentDatasource extends Datasource
{
	static Logger logger = Logger.getLogger(RemoteAgentDatasource.class);
	/**
	 * Created by start and cleared by try_stop; status only refreshes its counters while this is
	 * non-null.
	 */
	public RemoteAgentDatasourceThread worker_thread = null;
	
	/**
	 * Expiry limit in seconds, compared against the whole seconds since an agent's last accepted
	 * packet.
	 */
	protected static final long AGENT_EXPIRY_TIMEOUT=60*2;
	
	//configuration parameters
	public Inet4Address listen;
	/**
	 * A source is accepted if it equals any of these addresses, or if any entry is the wildcard
	 * address.
	 */
	public InetAddress[] acceptfrom;
	public int port;
	/**
	 * Key for both checking the hash of incoming messages and hashing outgoing ones.
	 */
	public String password;	
	public String iface;
	public String rule;
	public boolean enable_url_check;
	public boolean enable_dpi;
	/**
	 * Mapped by hasFeedbackChannel to a FeedbackPolicy.
	 */
	public String default_policy;
	
	//status variables
	public long packets_in;
	public long packets_out;
	public long bad_packets;
	/**
	 * Grows by the gap between consecutive version 2 record sequence numbers.
	 */
	public long lost_records;
	/**
	 * Sequence number of the last record in the latest version 2 data message; start resets it to
	 * 0.
	 */
	public long last_record_seq;
	
	
	/**
	 * Registered agents, keyed in effect by source address and port; readers iterate over a copy
	 * so the expiry task or finish can change the list meanwhile.
	 */
	protected Vector<RemoteAgent> connected_agents;
	
	public static String type="RemoteAgent";
	public static String version="2.2";
	public static String friendly_name="RemoteAgentDatasource";
	
	
	/**
	 * If the name does not resolve, the error goes to ExceptionManager and listen keeps its old
	 * value, but the raw string is still written to the listen_at config element.
	 */
	public void setListen(String addr)
	{
		try
		{
			this.listen=(Inet4Address)Inet4Address.getByName(addr);
		}
		catch (UnknownHostException e)
		{
			ExceptionManager.handleError("setListen", e);
		}
		obj4_unidata u=this.config_element("listen_at");
		u.setAttribute_value(addr);
	}
	
	/**
	 * Resolves the name to all its addresses; on failure acceptfrom is unchanged while accept_from
	 * still stores the given string.
	 */
	public void setAcceptfrom(String addr)
	{
		try
		{
			this.acceptfrom=Inet4Address.getAllByName(addr);
		}
		catch (UnknownHostException e)
		{
			ExceptionManager.handleError("setAcceptfrom", e);
		}
		obj4_unidata u=this.config_element("accept_from");
		u.setAttribute_value(addr);
	}

	
	/**
	 * The accept list is written with a comma after every address, including the last.
	 */
	public String toString()
	{
		StringBuffer ax=new StringBuffer();
		for(int i=0;i<this.acceptfrom.length;i++)
			ax.append(this.acceptfrom[i].getHostAddress()+",");
			
		return type+", id="+this.id+", ver="+version+",listen="+this.listen.getHostAddress()+", accept="+ax.toString()+", port="+this.port;
	}
	
	public RemoteAgentDatasource()
	{
		super();
	}
	
	/**
	 * Config entries are added only when missing, so stored values survive; fields are first set
	 * from defaults and then overwritten by any matching attribute in myself.data.
	 */
	public void init(Database my_db, int my_id, String params)
	{
		super.init(my_db, my_id, params);
		
		this.connected_agents=new Vector<RemoteAgent>();
		// Single-thread scheduler for agent expiry, first run after 2 minutes and then every
		// minute.
		ScheduledExecutorService connected_check=Executors.newScheduledThreadPool(1);
		connected_check.scheduleAtFixedRate(new Runnable() {
			public void run()
			{
				Thread.currentThread().setName("RemoteAgentDatasource_connectedCheck");
				//scanning connected list and removing long dead agents
				long time_now=System.currentTimeMillis();
				Vector<RemoteAgent> to_remove_agents=new Vector<RemoteAgent>();
				// Iterates a copy so removal below cannot disturb the scan.
				for(RemoteAgent ra:new Vector<RemoteAgent>(connected_agents))
				{
					// Integer division truncates: an agent last heard 120.9 s ago gives 120 and
					// stays; it goes once 121 s have passed, so removal happens roughly 121 to 181
					// s after its last packet.
					if((time_now-ra.last_packet_received)/1000 > AGENT_EXPIRY_TIMEOUT)
						to_remove_agents.add(ra);
				}
				if(to_remove_agents.size()>0)
					for(RemoteAgent ra:to_remove_agents)
					{
						logger.debug("remove expired Remote agent "+ra.toString());
						connected_agents.remove(ra);
					}
				return;
			}
		}, 2, 1, TimeUnit.MINUTES);

        property_definition prop;

        prop=new property_definition("Listen IP", "Listen for remote agents at given local IP address", "listen_at", "0.0.0.0", property_definition.paramtype.STRING, true);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        // Applies the stored or default listen address; the element is guaranteed to exist by the
        // add just above.
        this.setListen(this.config_element("listen_at").getAttribute_value());

        prop=new property_definition("Listen port", "Listen for agent signalling at given local UDP port", "port", "20002", property_definition.paramtype.INTEGER, true);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        // Default only; a port attribute in myself.data replaces it in the loop below.
        this.port=20002;

        prop=new property_definition("Accept", "Accept flows from given remote source IP address(es)", "accept_from", "0.0.0.0", property_definition.paramtype.STRING, true);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.setAcceptfrom(this.config_element("accept_from").getAttribute_value());
        
        prop=new property_definition("Password", "Secure communication with password, 5 to 20 symbols", "password", "password", property_definition.paramtype.STRING, true);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        // Default only; the stored value is applied from myself.data below.
        this.password="password";

        prop=new property_definition("Interface", "Source will capture packets at following interface", "interface", "", property_definition.paramtype.STRING, false);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.iface="";

        prop=new property_definition("Rule", "Source will apply following filter rule", "rule", "", property_definition.paramtype.STRING, false);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.rule="";
        
        prop=new property_definition("URL detect", "Enable URL detection in flows", "url_detect", "false", property_definition.paramtype.STRING, false);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.enable_url_check=false;

        prop=new property_definition("DPI", "Enable deep packet inspection (DPI)", "enable_dpi", "false", property_definition.paramtype.STRING, false);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.enable_dpi=false;

        prop=new property_definition("Policy", "Default traffic policy", "default_policy", "permit", property_definition.paramtype.STRING, false);
        this.prop_defs.add(prop);
        if(this.config_element(prop.getDbkey())==null)
            this.config.add(this.property2cfgitem(prop));
        this.default_policy="permit";

        //status variables
        this.status.add(createUnidata(Integer.toString(this.id), "Signaling packets came in", "packets_in", Long.toString(this.packets_in)));
        this.status.add(createUnidata(Integer.toString(this.id), "Signaling packets sent out", "packets_out", Long.toString(this.packets_out)));
        this.status.add(createUnidata(Integer.toString(this.id), "Wrong signaling packets received", "bad_packets", Long.toString(this.bad_packets)));
        this.status.add(createUnidata(Integer.toString(this.id), "Data records lost", "lost_records", Long.toString(this.lost_records)));
        this.status.add(createUnidata(Integer.toString(this.id), "Number of connected remote agents", "connected_agents", Integer.toString(this.connected_agents.size())));

        //set attributes if present
        for (obj4_unidata ud : this.myself.data)
        {
            if (ud.getAttribute_name().equals("listen_at")) setListen(ud.getAttribute_value());
            if (ud.getAttribute_name().equals("accept_from")) this.setAcceptfrom(ud.getAttribute_value());
            if (ud.getAttribute_name().equals("port"))
            {
                // Parsed with Integer.parseInt, so a non-numeric stored port throws
                // NumberFormatException out of init.
                this.port = Integer.parseInt(ud.getAttribute_value());
                obj4_unidata u = this.config_element("port");
                u.setAttribute_value(ud.getAttribute_value());
            }
            if(ud.getAttribute_name().equals("password")) this.password=ud.getAttribute_value();
            if (ud.getAttribute_name().equals("interface")) this.iface = ud.getAttribute_value();
            if (ud.getAttribute_name().equals("rule")) this.rule = ud.getAttribute_value();
            // Boolean parsing yields true only for "true" in any letter case; anything else gives
            // false.
            if (ud.getAttribute_name().equals("url_detect")) this.enable_url_check = new Boolean(ud.getAttribute_value());
            if (ud.getAttribute_name().equals("enable_dpi")) this.enable_dpi = new Boolean(ud.getAttribute_value());
            if (ud.getAttribute_name().equals("default_policy")) this.default_policy = ud.getAttribute_value();
        }
		return;
	}
	
	
	
	
	public void start() throws Exception
	{
		logger.debug("RemoteAgentDatasource:"+this.id+" start thread");
		// try_start sets RUNNING before calling here, so the thread is created on that path.
		if(this.getOpStatus().equals("RUNNING"))
			try
			{
				this.worker_thread=new RemoteAgentDatasourceThread("RemoteAgentDatasource_worker_"+id);
				this.worker_thread.start();
			} catch (Exception e) 
			{
				throw new Exception(e.getMessage());
			}
		this.opstatus_msg=this.worker_thread.getOpStatus();		
		// Counters are reset after the thread has started, so packets it receives in between are
		// not counted.
		this.packets_in=0;
		this.packets_out=0;
		this.bad_packets=0;
		this.lost_records=0;
		this.last_record_seq=0;
		
		return;
	}
	
	/**
	 * Clearing is_running before closing the socket lets the blocked receive end with an exception
	 * that the run loop treats as shutdown.
	 */
	public void finish()
	{
		logger.debug("RemoteAgentDatasource:"+this.id+" destroy thread");
		if(this.worker_thread!=null)
		{
			this.worker_thread.is_running=false;
			this.worker_thread.closeSocket();
		}
		if(this.connected_agents!=null)
			this.connected_agents.clear();
		this.opstatus_msg="Terminated";	
		
		return;
	}
	
	/**
	 * Returns true only when the listen address, accepted sources or port changed, since those
	 * need a new socket; the other settings change in place. Each stored element is rewritten with
	 * the value actually kept, so rejected input shows the previous value.
	 */
	public boolean set_cfg(Vector<obj4_unidata> data)
	{
		super.set_cfg(data);
		
		boolean reload_required=false;
		for(obj4_unidata x:data)
		{
            if(x.getAttribute_name().equals("listen_at"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
            	// An unresolvable name keeps the current address, so no reload is triggered.
            	Inet4Address resolved=this.listen;
            	try
            	{
            		resolved=(Inet4Address)Inet4Address.getByName(x.getAttribute_value());
            	} catch (UnknownHostException e) { }

                if(!resolved.equals(this.listen))
                {
                    reload_required=true;
                    this.listen=resolved;
                }
                tmp.setAttribute_value(this.listen.getHostAddress());
            
            }else if(x.getAttribute_name().equals("accept_from"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
            	InetAddress[] resolved=this.acceptfrom;
            	try
            	{
            		resolved=Inet4Address.getAllByName(x.getAttribute_value());
            	} catch (UnknownHostException e) { }

                // Arrays.equals compares element by element, so the same addresses in a different
                // order count as a change.
                if(!Arrays.equals(resolved, this.acceptfrom))
                {
                    reload_required=true;
                    this.acceptfrom=resolved;
                }
                StringBuffer ax=new StringBuffer();
        		for(int i=0;i<this.acceptfrom.length;i++)
        			ax.append(this.acceptfrom[i].getHostAddress()+((i<(this.acceptfrom.length-1))?",":""));
        		tmp.setAttribute_value(ax.toString());

            }else if(x.getAttribute_name().equals("port"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                // A non-numeric value throws NumberFormatException out of set_cfg.
                int new_port=Integer.parseInt(x.getAttribute_value());
                
                // Accepts 1 to 65534; e.g. 70000 or 0 leave the old port and the element shows it
                // again.
                if((new_port>0)&&(new_port<65535)&&(new_port!=this.port))
                {
                	reload_required=true;
                	this.port=new_port;
                }
                tmp.setAttribute_value(Integer.toString(this.port));

            }else if (x.getAttribute_name().equals("password"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                String p=x.getAttribute_value();
                // Accepted only at 6 to 19 characters; "abc" keeps the previous password.
                if(p.length()>5&&p.length()<20)
                {
                	password=p;
                }
                tmp.setAttribute_value(this.password);
            	
            } else if (x.getAttribute_name().equals("interface"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                String p=x.getAttribute_value();
                // Interface names of 20 characters or more are rejected.
                if(p.length()<20)
                {
                	this.iface=p;
                }
                tmp.setAttribute_value(this.iface);

            } else if (x.getAttribute_name().equals("rule"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                String p=x.getAttribute_value();
                // Rules of 255 characters or more are rejected.
                if(p.length()<255)
                {
                	this.rule=p;
                }
                tmp.setAttribute_value(this.rule);

            } else if (x.getAttribute_name().equals("url_detect"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                // Only "true" in any case gives true; the flags take effect without a reload.
                Boolean new_flag=new Boolean(x.getAttribute_value());
                
                if(new_flag!=this.enable_url_check)
                {
                	this.enable_url_check=new_flag;
                }
                tmp.setAttribute_value(Boolean.valueOf(this.enable_url_check).toString());

            } else if (x.getAttribute_name().equals("enable_dpi"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                Boolean new_flag=new Boolean(x.getAttribute_value());
                
                if(new_flag!=this.enable_dpi)
                {
                	this.enable_dpi=new_flag;
                }
                tmp.setAttribute_value(Boolean.valueOf(this.enable_dpi).toString());

            } else if (x.getAttribute_name().equals("default_policy"))
            {
            	obj4_unidata tmp=this.lookup_cfg_element(x);
                
                // Any string is accepted; hasFeedbackChannel treats unknown ones as DISABLED.
                this.default_policy=x.getAttribute_value();
                
                tmp.setAttribute_value(this.default_policy);
            }
		}
		
		return reload_required;
	}
	
	/**
	 * Returns the shared status vector itself, updated in place.
	 */
	public Vector<obj4_unidata> status()
	{		
		if(this.worker_thread!=null)
		{
			for(obj4_unidata x:this.status)
			{
				if(x.getAttribute_name().equals("packets_in")) x.setAttribute_value(Long.toString(this.packets_in));
				if(x.getAttribute_name().equals("packets_out")) x.setAttribute_value(Long.toString(this.packets_out));
				if(x.getAttribute_name().equals("bad_packets")) x.setAttribute_value(Long.toString(this.bad_packets));
				if(x.getAttribute_name().equals("lost_records")) x.setAttribute_value(Long.toString(this.lost_records));
				// Agent count is the current list size, so it drops as the expiry task removes
				// agents.
				if(x.getAttribute_name().equals("connected_agents")) x.setAttribute_value(Long.toString(this.connected_agents.size()));
			}
		}
		
		return this.status;
	}

	
	/**
	 * Returns a pair of operation status and message; on failure the status is reverted to STOPPED
	 * and the exception text is returned.
	 */
	public String[] try_start()
	{
		this.setOpStatus("RUNNING");
		try
		{
			this.start();
		}catch (Exception e)
		{
			this.setOpStatus("STOPPED");
			return new String[] {this.getOpStatus(), e.getMessage()};
		}
		return new String[] {this.getOpStatus(), this.getOpstatus_msg()};
	}

	public String[] try_stop()
	{
		this.setOpStatus("STOPPED");
		this.finish();
		// Cleared after finish so status stops refreshing counters and a later start creates a new
		// thread.
		this.worker_thread=null;
		return new String[] {this.getOpStatus(), this.getOpstatus_msg()};
	}
	
	public obj4_unidata getHealth()
	{
		// Always reports OK, independent of socket or agent state.
		obj4_unidata t =super.getHealth();
		t.setAttribute_value("OK");
		return t;
	}

	public Vector<obj4_unidata> getTypeAndVersion()
	{
		// Two rows keyed by this datasource id: the type and the version.
		Vector<obj4_unidata> res=new Vector<obj4_unidata>(2);
		obj4_unidata typeItem=new obj4_unidata();
		typeItem.setMod_key(Integer.toString(this.id));
		typeItem.setAttribute_name("ds_type");
		typeItem.setAttribute_value(RemoteAgentDatasource.type);
		res.add(typeItem);
		obj4_unidata versionItem = new obj4_unidata();
		versionItem.setMod_key(Integer.toString(this.id));
		versionItem.setAttribute_name("ds_version");
		versionItem.setAttribute_value(RemoteAgentDatasource.version);
		res.add(versionItem);
		
		return res;
	}
	
	/**
	 * Lists the allowed values for the choice settings as rows named _options_, keyed 0 to 6: two
	 * each for url_detect and enable_dpi, three for default_policy.
	 */
	public Vector<obj4_unidata> getCfgOptions()
	{
		Vector<obj4_unidata> ret = new Vector<obj4_unidata>(4);
		int j=0;
		
		obj4_unidata url_on = new obj4_unidata();
		url_on.setMod_name("_options_");
		url_on.setMod_key((j++)+"");
		url_on.setAttribute_name("url_detect");
		url_on.setAttribute_value("true");			
		ret.add(url_on);
		obj4_unidata url_off = new obj4_unidata();
		url_off.setMod_name("_options_");
		url_off.setMod_key((j++)+"");
		url_off.setAttribute_name("url_detect");
		url_off.setAttribute_value("false");			
		ret.add(url_off);
		
		obj4_unidata dpi_on = new obj4_unidata();
		dpi_on.setMod_name("_options_");
		dpi_on.setMod_key((j++)+"");
		dpi_on.setAttribute_name("enable_dpi");
		dpi_on.setAttribute_value("true");			
		ret.add(dpi_on);
		obj4_unidata dpi_off = new obj4_unidata();
		dpi_off.setMod_name("_options_");
		dpi_off.setMod_key((j++)+"");
		dpi_off.setAttribute_name("enable_dpi");
		dpi_off.setAttribute_value("false");			
		ret.add(dpi_off);

		obj4_unidata policy_permit = new obj4_unidata();
		policy_permit.setMod_name("_options_");
		policy_permit.setMod_key((j++)+"");
		policy_permit.setAttribute_name("default_policy");
		policy_permit.setAttribute_value("permit");			
		ret.add(policy_permit);
		obj4_unidata policy_deny = new obj4_unidata();
		policy_deny.setMod_name("_options_");
		policy_deny.setMod_key((j++)+"");
		policy_deny.setAttribute_name("default_policy");
		policy_deny.setAttribute_value("deny");			
		ret.add(policy_deny);
		obj4_unidata policy_unspec = new obj4_unidata();
		policy_unspec.setMod_name("_options_");
		policy_unspec.setMod_key((j++)+"");
		policy_unspec.setAttribute_name("default_policy");
		policy_unspec.setAttribute_value("unspec");			
		ret.add(policy_unspec);

		return ret;
	}
		

	/**
	 * State for one registered agent, matched by source address and port.
	 */
	class RemoteAgent
	{
		public int id;
		/**
		 * Set from the registration flags field; only agents with this set receive auth action
		 * messages.
		 */
		public boolean can_block;
		public InetAddress address;
		public int port;
		/**
		 * The datasource's own listening socket, used to send replies back to this agent.
		 */
		public DatagramSocket socket;
		public String name;
		/**
		 * Set only when the registration name contains no '$'.
		 */
		public String tag;
		/**
		 * Milliseconds timestamp refreshed on every accepted packet; the expiry task compares it
		 * against AGENT_EXPIRY_TIMEOUT.
		 */
		public long last_packet_received;
		
		public RemoteAgent(InetAddress addr, int portNum)
		{
			this.address=addr;
			this.port=portNum;
			this.name="";
			this.tag=null; //only when there is a real "remote ds" identification
		}
		
		public InetAddress getAddress()
		{
			return this.address;
		}
		public int getPort()
		{
			return this.port;
		}
		@Override
		public String toString()
		{
			return new String("{"+this.id+"# "+address.getHostAddress()+":"+port+", canblock="+can_block+", \""+this.name+"\"}");
		}
	}
	
	class RemoteAgentDatasourceThread extends Thread
	{
		
		public boolean is_running=true;
		DatagramSocket socket = null;
		DatagramPacket packet = null;
		byte[] buffer = null;
		
		/**
		 * Binds the UDP socket to the configured port when the thread object is built, so a busy
		 * port fails start before the thread runs.
		 */
		public RemoteAgentDatasourceThread (String s) throws Exception
		{
			super(s);
			try
			{
				// Bound to the port on the wildcard address; the listen field is not passed here.
				this.socket=new DatagramSocket(port);
				this.socket.setReceiveBufferSize(65536); //64kb
				// Datagrams larger than 2048 bytes are truncated by receive.
				this.buffer= new byte[2048];
				
				this.packet = new DatagramPacket(buffer, buffer.length);

			} catch (SocketException e)
			{
				logger.error("Could not open the socket: \n"+e.getMessage());
				throw new Exception("UDP socket problem");
			}
		}

		public void closeSocket()
		{
			this.is_running=false;
			if(this.socket!=null)
				this.socket.close();
			// Cleared so a second call does nothing more.
			this.socket=null;
		}

		public String getOpStatus()
		{
			// Always an empty string, which start copies into opstatus_msg.
			return "";
		}
		
		@Override
		public void run() 
		{
			while(this.is_running)
			{
				try {
					// A fresh buffer also resets the packet length to 2048; without it the length
					// would stay at the size of the previous datagram and cut off longer ones.
					packet.setData(new byte[2048]);
					socket.receive(packet);
					// Packets are handled one at a time on this thread, so a slow handler delays
					// the next receive.
					handlePacket(packet,socket);
				} catch (Exception e)
				{
					// After closeSocket the pending receive throws; this return ends the thread
					// quietly instead of printing the trace.
					if(!this.is_running) return;
					e.printStackTrace();
				} 
			}
		}
	}
	
	/**
	 * Checks run in order: source address, size, version and header length, then password hash;
	 * each failure counts a bad packet and drops it. A valid packet from an unknown sender is
	 * either a registration, which is answered and recorded, or prompts a registration request.
	 * Only data messages from registered agents, while RUNNING, become events.
	 */
	public void handlePacket(DatagramPacket packet, DatagramSocket socket)
	{
		this.packets_in++;
		// Stays false only if no accept entry matches the sender and none is the wildcard address.
		boolean known_source=false;
		
		for(InetAddress ia:this.acceptfrom)
		{
			if(ia.equals(packet.getAddress())) known_source=true;
			if(ia.isAnyLocalAddress()) known_source=true;
		}
		
		if(!known_source)
		{
			this.bad_packets++;
			logger.debug("SC I");
			return;
		}
		
		// Size limits come from UDPMessage and are checked before parsing.
		if((packet.getLength()<UDPMessage.MIN_LEN)||(packet.getLength()>UDPMessage.MAX_LEN)) //drop too short or too large packets
		{
			this.bad_packets++;
			logger.debug("SC II ("+packet.getLength()+")");
			return;
		}
		
		// Copies only the received bytes, starting at offset 0.
		UDPMessage msg=new UDPMessage(packet.getLength());
		msg.setData(packet.getData(), packet.getLength(), 0); //write UDP message into UDPMessage class object
		
		//check for truncated message
		if((msg.getVersion()<1)||(msg.getLength()!=packet.getLength()))
		{
			// Rejects a version below 1 or a length field that differs from the datagram size,
			// e.g. a header claiming 60 bytes in a 48-byte datagram.
			this.bad_packets++;
			logger.debug("SC III - "+msg.getLength()+" - "+packet.getLength());
			return;
		}
		
		//check hash
		if(msg.getHashValue()!=msg.calculateHash(this.password))
		{
			// Hash mismatch usually means the agent uses a different password.
			this.bad_packets++;
			logger.debug("SC IV (got="+msg.getHashValue()+", should="+msg.calculateHash(this.password)+")");
			return;
		}
		//packet seems to be consistent, let us look at its contents
		
		//first lookup if the sender was previously regisetered
		RemoteAgent r = null;
		// Matches on both address and port, so two agents on one host are kept apart by port.
		for(RemoteAgent m:new Vector<RemoteAgent>(this.connected_agents))
		{
			if(m.getAddress().equals(packet.getAddress())&&(m.getPort()==packet.getPort()))
				r=m;
		}
		
		if(r==null) //unknown sender, is it a registration attempt?
		{
			//drop packet if it is not registration
			if(msg.getMessageType()!=UDPMessage.MSG_REGISTER) 
			{
				// Non-registration traffic from an unregistered sender counts as bad, but still
				// gets a registration request so the agent can re-register, e.g. after expiry.
				this.bad_packets++;
				logger.debug("SC noreg msg, asking...");
				// Header-only reply: version 2, length, MSG_REGISTER type and hash, sent back to
				// the sender's address and port.
				UDPMessage outm=new UDPMessage(10);
				outm.setVersion(2);
				outm.setLength();
				outm.setMessageType(UDPMessage.MSG_REGISTER); //registration request
				outm.addHash(this.password);
				byte[] outb=outm.getBytes();
				DatagramPacket outp = new DatagramPacket(outb, outb.length, packet.getAddress(), packet.getPort());
				this.packets_out++;
				try
				{
					socket.send(outp);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
				return;
			}
			
			r = new RemoteAgent(packet.getAddress(), packet.getPort());
			//read actual flags field for: can_block
			int blockFlag=ByteUtil.getUShort(msg.getBytes(),8);				
			// Any non-zero flags value marks the agent as able to block.
			if(blockFlag>0)
				r.can_block=true;
			else
				r.can_block=false;
			
			//register at this socket
			r.socket=socket;
			
			//get remote DS name 
			byte[] bts=msg.getBytes(10);
			// Name is read from up to 32 bytes after offset 10 and ends at the first zero byte;
			// with no zero byte all 32 are kept.
			int q=32;
			for(int x=0;x<32;x++)
				if(bts[x]==0)
				{ 
					q=x; 
					break; 
				}
			r.name=(new String(bts)).substring(0, q);
			
			// Numbered from the current list size plus one.
			r.id=this.connected_agents.size()+1;
			// For a name without '$', the tag is the text after the first space, e.g. "agent
			// office1" gives "office1"; with no space indexOf returns -1, so the whole name is
			// used.
			if(r.name.indexOf('$')==-1) //there is a real "remote ds" identification
				r.tag=r.name.substring(r.name.indexOf(' ')+1); //strip everything up to the first space
			
			//register it in list
			r.last_packet_received=System.currentTimeMillis();
			this.connected_agents.add(r);
			
			logger.debug("new Remote agent "+r.toString());
			
			// Reply payload: interface, rule, URL flag and DPI flag, tab-separated, with "-" for
			// an empty interface or rule and 1 or 0 for the flags.
			String info=new String( (this.iface.equals("")?"-":this.iface) + "\t" + (this.rule.equals("")?"-":this.rule) + "\t" + (this.enable_url_check?"1":"0") + "\t" + (this.enable_dpi?"1":"0"));
			//send back information
			UDPMessage outm=new UDPMessage(10+info.length());
			outm.setVersion(2);
			outm.setLength();
			// Type 2 is the registration reply expected by the agent.
			outm.setMessageType(2); //registration reply
			byte[] buffer=info.getBytes(); 
			// Payload goes right after the 8-byte header.
			outm.setData(buffer, buffer.length, 8);
			outm.addHash(this.password);
			
			byte[] outb=outm.getBytes();
			DatagramPacket outp = new DatagramPacket(outb, outb.length, packet.getAddress(), packet.getPort());
			this.packets_out++;
			try
			{
				socket.send(outp);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			
			// Announces the datasource as alive on each new registration.
			Event dsreg=new Event(Event.event_type.DS_ALIVE);
			dsreg.datasource=this;
			this.db.map_billing.addEvent(dsreg);
		}
		
		//update last packet time
		r.last_packet_received=System.currentTimeMillis();
		
		
		// Registration and listening messages both stop here, after the agent's timestamp has been
		// refreshed.
		if(msg.getMessageType()==4) //"we are listening" 
		{
			//ignore it
			return;
		}
		
		if(msg.getMessageType()!=UDPMessage.MSG_DATA) //"here is data" 
		{
			//ignore it
			return;
		}
		
		// Data is dropped, though still timestamped, while the datasource is not RUNNING.
		if(!this.getOpStatus().equals("RUNNING"))
		{
			return;
		}
			
		if(this.db.map_billing!=null)
		{
			Event evt=new Event(Event.event_type.DS_INPUT);
			TagSet ts=new TagSet();
			ts.addTag(new Tag("ds-type", "RemoteAgentDatasource"));
			ts.addTag(new Tag("ds-id", this.id+""));
			// The exporter tag carries the agent's toString, including its id, address, port and
			// name.
			ts.addTag(new Tag("exporter", r.toString()));
			if(r.tag!=null)
				ts.addTag(new Tag("ds-tag", r.tag));
			evt.input_tagset=ts;
			evt.datasource=this;
			
			if(msg.getVersion()==1) //old-style data packet
			{
				// Version 1 carries one record, parsed from the bytes after the 8-byte header.
				evt.input_payload=new Vector<DsAccountingInfo>(1);
				
				DsAccountingInfo one=this.parseData(msg.getBytes(8));
				one.type=DsDataType.RAGENT;
				evt.input_payload.add(one);
			} 
			else
			if(msg.getVersion()==2) //new-style data packet
			{
				// Version 2 carries a list of records; the payload length is the message length
				// minus the 8-byte header.
				evt.input_payload=IPPayload.parseV2Data(msg.getLength()-8, msg.getBytes(8));
			
				if(evt.input_payload.size()!=0)
				{
					long first_seq=evt.input_payload.firstElement().seq;
					// Gap from the previous message's last sequence, e.g. last 10 and first 15
					// gives 4 lost records; a continuous stream gives 0.
					long delta=first_seq-this.last_record_seq-1;
					if(delta!=0)
						this.lost_records+=delta;
					// Tracks the last record in this message, not the first, so the next gap is
					// measured from the end of this batch.
					this.last_record_seq=evt.input_payload.lastElement().seq;
				}
			}
			try
			{
				// Events with no records are not queued.
				if(evt.input_payload.size()>0)
				{
					this.db.map_billing.addEvent(evt);
				}
			} catch(Exception x)
			{
				//throw away bad packet
				this.bad_packets++;
			}
			
		}

		return;
	}
	
	public FeedbackPolicy hasFeedbackChannel()
	{
		// Maps the policy string exactly; any other value, including a different case, gives
		// DISABLED.
		if("permit".equals(this.default_policy))
			return FeedbackPolicy.PERMIT;
		else
		if("deny".equals(this.default_policy))
			return FeedbackPolicy.DENY;
		else
		if("unspec".equals(this.default_policy))
			return FeedbackPolicy.UNSPEC;
		else	
			return FeedbackPolicy.DISABLED;
	}
	
	/**
	 * Sends the action to each registered agent that can block, over the shared socket; a failed
	 * send is printed and the loop continues, and the method returns true in every case.
	 */
	public boolean forwardAuthActionMessage(UnitAuthInfo uai)
	{
		
		for(RemoteAgent m:new Vector<RemoteAgent>(this.connected_agents))
		{
			if((m.socket!=null)&&m.can_block)
			{
				// 38-byte message: 8-byte header, action code at 8, IP at 9, mask bits or remote
				// IP at 13, unit id at 17 and 16 bytes of rule text at 21.
				UDPMessage outm=new UDPMessage(8+30);
				outm.setVersion(2);
				outm.setLength();
				outm.setMessageType(UDPMessage.MSG_AUTHACTION); //block/unblock action message
				// One 4-byte scratch array is reused for every field, so each field is copied out
				// before the next is written.
				byte[] tmp=new byte[4];
				// Action codes: PERMIT 1, BLOCK 2, NOTFOUND 3, LOGIN 4, LOGOUT 5; any other state
				// leaves 0.
				if(uai.state==AuthInfoState.PERMIT)	tmp[0]=1;
				else if(uai.state==AuthInfoState.BLOCK)	tmp[0]=2;
				else if(uai.state==AuthInfoState.NOTFOUND)	tmp[0]=3;
            	else if(uai.state == AuthInfoState.LOGIN) tmp[0] = 4;
            	else if(uai.state == AuthInfoState.LOGOUT) tmp[0] = 5;

                outm.setData(tmp, 1, 8); //flag
				long ip=uai.cached_ip;
				ByteUtil.setULong(tmp, 0, ip);
				outm.setData(tmp, 4, 9); //ip
				if(uai.state==AuthInfoState.PERMIT||uai.state==AuthInfoState.BLOCK||uai.state == AuthInfoState.LOGIN || uai.state == AuthInfoState.LOGOUT)
				{
					ByteUtil.setUShort(tmp, 0, uai.unit.getMaskbits());
					// Only two bytes of mask bits are written at 13, leaving 15 and 16 as they are
					// in the message.
					outm.setData(tmp, 2, 13); //mask bits
				}else if(uai.state==AuthInfoState.NOTFOUND)
				{
					// For NOTFOUND the 4-byte remote IP takes the place of the mask bits.
					ByteUtil.setULong(tmp, 0, uai.remoteip);
					outm.setData(tmp, 4, 13); //cameToCheckUser_ip
				}
				ByteUtil.setULong(tmp, 0, uai.unit.getId());
				outm.setData(tmp, 4, 17); //userid
				String rule_text=new String(uai.rule!=null?uai.rule:"");
				byte[] buffer=rule_text.getBytes();
				// Rule text is cut to 16 bytes or zero-padded to 16, e.g. "web" becomes three
				// bytes followed by 13 zeros.
				byte[] buffer2=new byte[16];
				for(int i=0;i<(buffer.length<16?buffer.length:16);i++)
					buffer2[i]=buffer[i];
				outm.setData(buffer2, 16, 21); //flagtext

				outm.addHash(this.password);
				
				byte[] outb=outm.getBytes();
				DatagramPacket outp = new DatagramPacket(outb, outb.length, m.getAddress(), m.getPort());
				this.packets_out++;
				try
				{
					m.socket.send(outp);
					if(uai.state!=AuthInfoState.NOTFOUND)
						logger.debug("forwardAuthActionMessage to "+m.getAddress().getHostAddress()+":"+m.getPort()+" "+uai.state+" for "+Utils.longToString(ip)+(uai.state==AuthInfoState.NOTFOUND?(" "+Utils.longToString(uai.remoteip)):""));
					// Actions for unit id 0 are sent but not written to the action log.
					if(uai.unit.getId()!=0)
						this.db.extactionlog(this.id, Utils.stringToLong(m.address.getHostAddress()), uai.state.name(), uai.unit.getId(), ip, uai.unit.getMaskbits());
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return true;
	}
	
	/**
	 * RETURNS NULL WHEN BAD PACKET FOR CONCRETE DS, SO WE WILL DROP IT
	 * @param bytes
	 */
	private DsAccountingInfo parseData(byte[] bytes)
	{
		// Logs fatally and returns null when the bytes do not pass the IP payload check.
		if(!IPPayload.isIPPayload(bytes))
		{
			logger.fatal("RemoteAgentDatasource received non-ip data payload!");
			return null;
		}
		
		// Parsing starts at offset 1 of the given bytes.
		return IPPayload.parseData(bytes, 1);
	}
	
}
