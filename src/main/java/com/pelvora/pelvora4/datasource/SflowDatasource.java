/*
 * Runs an sFlow collector as a pluggable datasource. init registers the listen address, UDP port
 * and accepted sender as config properties with defaults, then loads stored values into fields.
 * try_start marks the source RUNNING and spawns a worker thread that owns a UDP socket; try_stop
 * marks it STOPPED and closes that socket. The worker parses each accepted datagram, logs flow MAC
 * pairs and interface counters, and bumps counters that status() copies into its status entries.
 * set_cfg applies new values and tells the caller whether a restart is needed.
 */
package com.pelvora.pelvora4.datasource;

import com.pelvora.pelvora4.structures.Database;
import com.pelvora.pelvora4.structures.ExceptionManager;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.property_definition;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

import net.decix.jsflow.header.CounterRecordHeader;
import net.decix.jsflow.header.EthernetInterfaceCounterHeader;
import net.decix.jsflow.header.ExpandedCounterSampleHeader;
import net.decix.jsflow.header.ExpandedFlowSampleHeader;
import net.decix.jsflow.header.FlowRecordHeader;
import net.decix.jsflow.header.GenericInterfaceCounterHeader;
import net.decix.jsflow.header.HeaderParseException;
import net.decix.jsflow.header.SampleDataHeader;
import net.decix.jsflow.header.SflowHeader;

import org.apache.log4j.Logger;

public class SflowDatasource extends Datasource 
{
	static Logger logger = Logger.getLogger(SflowDatasource.class);

	public Inet4Address listen;
	public Inet4Address acceptfrom;

	public int port;


	/**
	 * Traffic counters: the worker thread increments them, status() publishes them and start()
	 * zeroes them on each launch.
	 */
	public long packets_in;
	public long flows_in;
	public long flows_lost;

	/**
	 * Null until the first start; finish() reaches the thread's socket through this reference.
	 */
	private SflowDatasourceThread worker_thread = null;

  public static String type = "Sflow";
  public static String version = "1.0";
  public static String friendly_name = "SflowDataSource";

	public SflowDatasource()
  {
		super();
		packets_in=0;
		flows_in=0;
		flows_lost=0;
  }

  /**
   * Resolves the address into the field and mirrors the raw string into the listen_at config item;
   * an unresolvable address leaves the field unchanged after the error is handled.
   */
  public void setListen(String addr)
 	{
			try
			{ listen=(Inet4Address)Inet4Address.getByName(addr); } 
			catch (UnknownHostException e) 
			{  ExceptionManager.handleError("setListen",e); }
			// config_element must find listen_at here, which init guarantees by adding a default
			// item before calling this.
			obj4_unidata u=config_element("listen_at");
			u.setAttribute_value(addr);
	}

  public void setAcceptfrom(String addr)
 	{
			try
			{ acceptfrom=(Inet4Address)Inet4Address.getByName(addr); } 
			catch (UnknownHostException e) 
			{  ExceptionManager.handleError("setAcceptfrom",e); }
			obj4_unidata u=config_element("accept_from");
			u.setAttribute_value(addr);
	}

	public String toString()
	{
		return type + ", id="+id+", ver="+version+
			",listen="+listen.getHostAddress()+", accept="+acceptfrom.getHostAddress()+
			", port="+port;
	}

  /**
   * The order matters: the default config items are added before the stored values in myself.data
   * are applied, so the setters and the port branch always find an item to update.
   */
  public void init(Database my_db,int my_id,String x)
  {
    super.init(my_db,my_id,x);

		property_definition prop;

    prop = new property_definition("Listen IP","Listen for flows at given local IP address","listen_at","0.0.0.0",property_definition.paramtype.STRING,true);
    prop_defs.add(prop);
    // A default item is added only when none exists, so values already loaded for this id are not
    // overwritten.
    if (config_element(prop.getDbkey())==null) config.add(property2cfgitem(prop));

    prop = new property_definition("Listen port","Listen for flows at given local UDP port","port","6343",property_definition.paramtype.INTEGER,true);
    prop_defs.add(prop);
    if (config_element(prop.getDbkey())==null) config.add(property2cfgitem(prop));

  	prop = new property_definition("Accept","Accept flows from given remote source IP address","accept_from","0.0.0.0",property_definition.paramtype.STRING,true);
    prop_defs.add(prop);
    if (config_element(prop.getDbkey())==null) config.add(property2cfgitem(prop));

    // The status entries start from the current counters; status() rewrites their values in place
    // later.
    status.add(createUnidata(Integer.toString(id),"Sflow packets came in","packets_in",Long.toString(packets_in)));
    status.add(createUnidata(Integer.toString(id),"Sflow flow records came in","flows_in",Long.toString(flows_in)));
    status.add(createUnidata(Integer.toString(id),"Sflow flows lost","flows_lost",Long.toString(flows_lost)));


  	for (obj4_unidata ud: myself.data) 
		{
			
			if (ud.getAttribute_name().equals("listen_at")) setListen(ud.getAttribute_value());		
			if (ud.getAttribute_name().equals("accept_from")) setAcceptfrom(ud.getAttribute_value());		
			if (ud.getAttribute_name().equals("port")) 
			{ 
				port=Integer.parseInt(ud.getAttribute_value()); 
				obj4_unidata u=config_element("port");
				u.setAttribute_value(ud.getAttribute_value());
			}
		}
	}

	/**
	 * A thread is created only while the op status is RUNNING, which try_start sets just before
	 * calling this; the counters restart from zero on each launch.
	 */
	public void start() throws Exception
	{
		logger.debug("SflowDatasource:"+id+" start thread");
    if (getOpStatus().equals("RUNNING"))
    {
      try
      {
        packets_in=0;
        flows_in=0;
        flows_lost=0;
        // The thread constructor binds the UDP port, so a port already in use fails here and
        // try_start reports STOPPED with that message.
        worker_thread=new SflowDatasourceThread("SflowDatasourceThread_worker_"+id,this);
        worker_thread.start();
        opstatus_msg="RUNNING";
      }
			catch (SocketException e)  { throw (new Exception(e.getMessage())); }
    }
	}
	
	public void finish()
	{
		logger.debug("SflowDatasource:"+id+" destroy thread");
    if (worker_thread!=null)
    {
      worker_thread.is_running=false;
      // Closing the socket wakes a receive() blocked in run(), which then throws; since is_running
      // is now false, the loop ends after that exception is printed.
      if (worker_thread.ds!=null) worker_thread.ds.close();
    }

    opstatus_msg="Terminated";
	}

  /**
   * Returns true when any of listen_at, accept_from or port actually changed value. Bad input
   * keeps the old value, and the config item is rewritten with the value in effect. Example: with
   * port 6343 and a request for 70000, the range check fails, nothing reloads and the item is
   * reset to 6343.
   */
  public boolean set_cfg(Vector<obj4_unidata> data)
  {
    super.set_cfg(data);

    boolean reload_required=false;

    for (obj4_unidata x: data)
    {
			if (x.getAttribute_name().equals("listen_at"))
      {
				obj4_unidata tmp=lookup_cfg_element(x);
        Inet4Address t=listen;
				try
				{ t=(Inet4Address)Inet4Address.getByName(x.getAttribute_value()); } 
				catch (UnknownHostException e) { }
        if (!t.equals(listen)) { reload_required=true; listen=t; }
				tmp.setAttribute_value(listen.getHostAddress());
        continue;
      }
			if (x.getAttribute_name().equals("accept_from"))
      {
        obj4_unidata tmp=lookup_cfg_element(x);
        Inet4Address t=acceptfrom;
        try
        { t=(Inet4Address)Inet4Address.getByName(x.getAttribute_value()); }
        catch (UnknownHostException e) { }
        if (!t.equals(acceptfrom)) { reload_required=true; acceptfrom=t; }
        tmp.setAttribute_value(acceptfrom.getHostAddress());
        continue;
      }
			if (x.getAttribute_name().equals("port"))
      {
        obj4_unidata tmp=lookup_cfg_element(x);
        // A non-numeric port throws NumberFormatException out of set_cfg; only 1 to 65534 is
        // accepted.
        int t=Integer.parseInt(x.getAttribute_value());
        if ( (t>0) && (t<65535) && (t!=port) ) { reload_required=true; port=t; }
        tmp.setAttribute_value(Integer.toString(port));
				continue;
      }
		}
    return reload_required;
  }

  /**
   * Refreshes the three counter entries in place and returns the same shared vector, not a copy.
   */
  public Vector<obj4_unidata> status()
  {
    for (obj4_unidata x: status)
    {
			if (x.getAttribute_name().equals("packets_in"))
      {
        x.setAttribute_value(Long.toString(packets_in));
      }
			if (x.getAttribute_name().equals("flows_in"))
      {
        x.setAttribute_value(Long.toString(flows_in));
      }
			if (x.getAttribute_name().equals("flows_lost"))
      {
        x.setAttribute_value(Long.toString(flows_lost));
      }
		}
		return status;
  }
	
  public String[] try_start()
  {
		// RUNNING must be set before start(), since start() only launches the worker when it sees
		// that status.
		setOpStatus("RUNNING");
		try
		{ start(); }
		catch (Exception e) 
		{ 
			setOpStatus("STOPPED");
			return (new String[] {getOpStatus(),e.getMessage()});
		}
		return (new String[] {getOpStatus(),getOpstatus_msg()});
	}

  public String[] try_stop() 
	{ 
		// STOPPED is set before the socket is closed, so a datagram arriving in between makes
		// run() break out.
		setOpStatus("STOPPED");
		finish(); 
		return (new String[] {getOpStatus(),getOpstatus_msg()});
	}

  public obj4_unidata getHealth()
  {
    obj4_unidata t=super.getHealth();
    // Health is reported as OK whether or not the worker is running.
    t.setAttribute_value("OK");
    return t;
  }

  public Vector<obj4_unidata> getTypeAndVersion()
  {
    Vector<obj4_unidata> res=new Vector<obj4_unidata>(2);

    obj4_unidata t1=new obj4_unidata(); 
    t1.setMod_key(Integer.toString(id));
    t1.setAttribute_name("ds_type");
    t1.setAttribute_value(SflowDatasource.type);
    res.add(t1);

    obj4_unidata t2=new obj4_unidata(); 
    t2.setMod_key(Integer.toString(id));
    t2.setAttribute_name("ds_version");
    t2.setAttribute_value(SflowDatasource.version);
    res.add(t2);

    return res;
  }

  public boolean forwardAuthActionMessage(UnitAuthInfo uai)
  {
    // Always false: this source does not handle auth action messages.
    return false;
  }

  class SflowDatasourceThread extends Thread
  {
    public boolean is_running;
    private SflowDatasource local;
    public DatagramSocket ds;
    private DatagramPacket dp;
    private byte data[];

    public SflowDatasourceThread(String s,SflowDatasource local_t) throws Exception
    {
      super(s);
      is_running=true;
      local=local_t;
      ds = new DatagramSocket(local.port);
      dp = null;
	// The 2500-byte buffer caps each datagram; a longer one is truncated by DatagramSocket.
	byte[] data = new byte[2500];
      dp = new DatagramPacket(data, data.length);
    }

    public void run()
    {
      while (is_running)
      {
        try
        {
		ds.receive(dp);
		// The op status is read from the enclosing datasource, so try_stop ends the loop even if a
		// datagram slips in after the close was requested.
		if (!getOpStatus().equals("RUNNING")) break;
		if (local.acceptfrom!=null && !local.acceptfrom.isAnyLocalAddress() && !local.acceptfrom.equals(dp.getAddress())) continue;
                local.packets_in++;

		// The whole reused buffer is handed to the parser; a HeaderParseException is printed and
		// the loop goes on to the next datagram.
		SflowHeader rph = SflowHeader.parse(dp.getData());
				
		Vector<SampleDataHeader> sdhs =rph.getSampleDataHeaders();
        			
		// Obtain filtered "Samplings from SNMP-Agent" from Header
        	sdhs = rph.getSampleDataHeaders();
                        
        	// Iterate through all "Samplings from SNMP-Agent", if this Header has
        	// used formats...
        	for(SampleDataHeader sdh: sdhs)
        	{
				// ... if the sample was a flow
				if(sdh.getSampleDataFormat()==3)
				{
					// ...get flow sample
					ExpandedFlowSampleHeader efsh = sdh.getExpandedFlowSampleHeader();
						
					// - extract here for MAC addresses from the flow record. You need those inner header information.
					Vector<FlowRecordHeader> frhs = efsh.getFlowRecords();
					for(FlowRecordHeader frh: frhs)
					{
                        // Each flow record adds one to flows_in.
                        local.flows_in++;    
                        frh.getRawPacketHeader().getHeaderProtocol();
	                    long macSource = frh.getRawPacketHeader().getMacHeader().getSource();
                        long macDestination = frh.getRawPacketHeader().getMacHeader().getDestination();
						logger.debug("SflowDatasource:"+id+" FlowRecord: Communication "+macSource+"->"+macDestination);
					}
				}
					
        		// if this was a counter record:
				if(sdh.getSampleDataFormat()==4)
				{
					// ... get counter sample
					ExpandedCounterSampleHeader ecsh = sdh.getExpandedCounterSampleHeader();
						
					// ... extract information from the counter record
					Vector<CounterRecordHeader> crhs = ecsh.getCounterRecords();
					for(CounterRecordHeader crh: crhs)
					{
						// Counter records also add to flows_in, so that counter mixes flow and
						// counter records.
						local.flows_in++;
						// Format 2 carries Ethernet interface counters and format 1 generic
						// interface counters; any other format is counted but not logged.
						if(crh.getCounterDataFormat()==2)
						{
							EthernetInterfaceCounterHeader eich = crh.getEthernetInterfaceCounterHeader();
							logger.debug("SflowDatasource:"+id+" If: "+ecsh.getSourceIDIndex());
							logger.debug("SflowDatasource:"+id+"   Excessive Collisions: "+eich.getDot3StatsExcessiveCollisions()+" Late Collisions: "+eich.getDot3StatsLateCollisions());
						}
						if(crh.getCounterDataFormat()==1)
						{
							GenericInterfaceCounterHeader gic=crh.getGenericInterfaceCounterHeader();
							logger.debug("SflowDatasource:"+id+" If: "+gic.getIfIndex()+" Direction: "+gic.getIfDirection());
							logger.debug("SflowDatasource:"+id+"   In: Errs: "+gic.getIfInErrors()+" Unicast: "+gic.getIfInUcastPkts()+" Multicast: "+gic.getIfInMulticastPkts()+" Broadcast: "+gic.getIfInBroadcastPkts());
							logger.debug("SflowDatasource:"+id+"  Out: Errs: "+gic.getIfOutErrors()+" Unicast: "+gic.getIfOutUcastPkts()+" Multicast: "+gic.getIfOutMulticastPkts()+" Broadcast: "+gic.getIfOutBroadcastPkts());
			            }
					}
						
				}
			}

        } catch (IOException ex) { ex.printStackTrace();
        } catch (HeaderParseException ex) { ex.printStackTrace(); }

      }
    }
  }
	
	
}
