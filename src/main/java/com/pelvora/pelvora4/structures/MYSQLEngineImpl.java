/*
 * Persists accounting, traffic-monitoring, event-log and change records to a MySQL database over
 * one shared JDBC connection, and reads them back for reports and the dashboard. The constructor
 * fixes up the URL, opens the connection (creating the database when the server reports it
 * missing), creates or upgrades the tables, then starts a background writer thread. monitor and
 * utilization only put a request on a bounded queue; the writer thread takes requests in order and
 * performs the inserts through real_monitor and real_utilization. Every other method works
 * directly through getConnection, which reopens the connection lazily, and most write paths close
 * it on failure so the next call reconnects.
 */
package com.pelvora.pelvora4.structures;

import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;
import com.pelvora.pelvora4.datasource.DsAccountingInfo;
import com.pelvora.pelvora4.datasource.DsMatchResult;
import com.pelvora.pelvora4.types.AccntEntry;
import com.pelvora.pelvora4.types.ChangeEntry;
import com.pelvora.pelvora4.types.MonitorInfo;
import com.pelvora.pelvora4.types.aem_event;
import com.pelvora.pelvora4.types.obj4_acctunit;
import com.pelvora.pelvora4.types.obj4_unidata;
import com.pelvora.pelvora4.types.obj4_utilization;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

/**
 * SQLEngine implementation for MySQL database server
 */
public class MYSQLEngineImpl implements SQLEngine{
  /**
   * Single connection shared by every method and by the writer thread; null means it has not been
   * opened yet or close() ran, and getConnection then opens a new one.
   */
  private Connection conn = null;
  /**
   * May be rewritten by the constructor to carry the reconnect and UTF-8 parameters;
   * create_database and getDashBoardInfo both rely on that rewritten form.
   */
  private String url;
  private String username;
  private String password;

  
  /**  Logger */
  private static Logger logger =  Logger.getLogger(MYSQLEngineImpl.class);
  
  
  /**
   * Pending writes from monitor and utilization, created in the constructor with capacity 10000
   * and fair ordering; because callers use add, a full queue makes add throw IllegalStateException
   * instead of blocking.
   */
  private ArrayBlockingQueue<WriteElement> queue;

  /**
   * Each setting falls back to a default when its property is absent, so an empty Properties
   * object targets a local server as root with an empty password.
   */
  public MYSQLEngineImpl(Properties props){
    this.url = props.getProperty("db.sql.mysql.url", "jdbc:mysql://localhost/pelvora4");
    this.username = props.getProperty("db.sql.mysql.user", "root");
    this.password = props.getProperty("db.sql.mysql.password", "");
    
    //set utf-8 attributes
    if(!url.contains("useUnicode") && !url.contains("characterEncoding")){
      int qIndex = url.indexOf('?');
      if(qIndex != -1) url = url.substring(0, qIndex);
      url = url.concat("?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8");
    }
    
    
    try {
      // Loading the driver class registers it with DriverManager before getConnection asks for a
      // connection.
      Class.forName("com.mysql.jdbc.Driver").newInstance();
      getConnection();
    }
    catch(SQLException ex){
      // MySQL reports an unknown database as SQLState 42000 with vendor code 1049; a client that
      // cannot establish a connection gets 08001, and with vendor code 0 the code treats it the
      // same way, so both cases try to create the database.
      if(ex.getSQLState().equals("42000") && ex.getErrorCode() == 1049){
        create_database(url);
      }else if(ex.getSQLState().equals("08001") && ex.getErrorCode() == 0){
        create_database(url);
      }else{
        // Any other SQL failure while connecting is reported and ends the whole process with
        // status -1.
        ExceptionManager.handleError("constructor\nSQLException: " + ex.getMessage() +
            "\nSQLState: " + ex.getSQLState() + "\nVendorError: " + ex.getErrorCode(),
            ex);
        
        logger.fatal("Exiting. Configured MySQL engine is not running.");
        System.exit(-1);
      }
    }
    catch(Exception e){
      // Non-SQL failures, such as the driver class not being found, are only reported, and
      // construction goes on.
      ExceptionManager.handleError("constructor", e);
    }
    
    // Runs after any database creation; create_tables calls getConnection, which opens the
    // connection afresh if the first attempt failed.
    create_tables();
    
    // The queue has to exist before the writer thread starts, because run() takes from it straight
    // away.
    queue = new ArrayBlockingQueue<WriteElement>(10000, true);
    
    try{
      // WriteElementWriter is an inner class, so the thread reads this instance's queue and
      // connection; a failure to start it is only logged, and queued writes would then never be
      // performed.
      com.pelvora.pelvora4.structures.MYSQLEngineImpl.WriteElementWriter wew = new com.pelvora.pelvora4.structures.MYSQLEngineImpl.WriteElementWriter();
      new Thread(wew).start();
    }catch(Throwable e){
      logger.error(e);
    }
  }
  
  /**
   * create tables if not exists
   */
  private void create_tables(){
    Statement stmt = null;
    try {
      // Each CREATE uses IF NOT EXISTS, so running this on every start leaves existing tables and
      // their data untouched.
      stmt = getConnection().createStatement();
      // The message column is 256 characters wide; log() cuts messages to 250 characters so they
      // fit.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS log ("+
                            "seq INTEGER NOT NULL AUTO_INCREMENT," + 
                            "element_id INTEGER," +
                            "ts DATETIME," +
                            "ekey VARCHAR(64)," + 
                            "owner VARCHAR(64)," + 
                            "message VARCHAR(256)," +
                           "PRIMARY KEY(seq), KEY(element_id), KEY(ts), KEY(ekey)" +
                        ") DEFAULT CHARSET=utf8;");

      // No primary key, so several rows may share service_id, period and key; selectPeriod sums
      // them per key.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS utilization ("+
                            "service_id INTEGER NOT NULL," + 
                            "period DATETIME," +
                            "service_key VARCHAR(64)," +
                            "service_volume numeric(15)," +
                            "service_cost DOUBLE," +
                          "KEY(service_id), KEY(period), KEY(service_key)" +
                        ") DEFAULT CHARSET=utf8;");

      // Addresses go into unsigned integer columns; tags is 64 wide, matching the truncation in
      // real_monitor. This definition has no direction column, which only the ALTER further down
      // adds.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS monitor ("+
                            "acctunit_id INTEGER NOT NULL," + 
                            "ts DATETIME," +
                            "bytes numeric(15)," +
                            "packets INTEGER," +
                            "proto INTEGER, " + 
                            "tos INTEGER, " +
                            "src_ip INTEGER UNSIGNED, " +
                            "dst_ip INTEGER UNSIGNED," +
                            "src_port INTEGER, "+
                            "dst_port INTEGER,"+
                            "ds_id INTEGER, "+
                            "tags VARCHAR(64),"+
                          "KEY(acctunit_id), KEY(ts)" +
                        ") DEFAULT CHARSET=utf8;");
      
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS extactionlog ("+
                            "ds_id INTEGER NOT NULL," + 
                            "ts DATETIME," +
                            "remote_agent_ip INTEGER UNSIGNED," +
                            "command CHAR(16)," +
                            "unit_id INTEGER," +
                            "unit_ip INTEGER UNSIGNED, " + 
                            "unit_maskbits INTEGER," +
                          "KEY(ts), KEY(unit_id), KEY(unit_ip)" +
                        ") DEFAULT CHARSET=utf8;");

      // pay_type and stat are already in this definition, so on a freshly created table the
      // matching ALTERs below fail and their errors are ignored.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS operation ("+
                            "id INTEGER NOT NULL AUTO_INCREMENT ," +
                            "ts DATETIME," +
                            "account_id INTEGER NOT NULL," +
                            "amount NUMERIC(15,2)," +
                            "inv_id INTEGER," +
                            "descr VARCHAR(255)," + 
                            "user VARCHAR(64)," +
                            "ip NUMERIC(15)," +
                            "pay_type varchar(20)," +
                            "stat INTEGER," +
                          "PRIMARY KEY(id)" +
                        ") DEFAULT CHARSET=utf8;");

      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS invoices ("+
                            "id INTEGER NOT NULL AUTO_INCREMENT," +
                            "create_date DATETIME," +
                            "amount NUMERIC(15,2)," +
                            "account_id INTEGER NOT NULL," +
                            "pay_type varchar(20) NOT NULL," +
                            "descr VARCHAR(255)," + 
                            "status smallint," +
                            "pay_date DATETIME," +
                            "user VARCHAR(64)," +
                            "ip NUMERIC(15)," +
                          "PRIMARY KEY(id)" +
                        ") DEFAULT CHARSET=utf8;");
      
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS changes ("+
                         "id INTEGER NOT NULL AUTO_INCREMENT ," +
                         "ts DATETIME NOT NULL," +
                         "contract_id INTEGER," +
                         "element_type VARCHAR(32)," +
                         "element_id INTEGER," +
                         "action VARCHAR(32)," +
                         "changes VARCHAR(255)," +
                         "user VARCHAR(64)," +
                         "ip NUMERIC(15)," +
                       "PRIMARY KEY(id)" +
                     ") DEFAULT CHARSET=utf8;");
      
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS messages ("+
                         "id INTEGER NOT NULL AUTO_INCREMENT ," +
                         "send_date DATETIME NOT NULL," +
                         "contract_id INTEGER," +
                         "sender VARCHAR(50)," +
                         "receiver VARCHAR(50)," +
                         "direction SMALLINT," +
                         "topic VARCHAR(255)," +
                         "mess BLOB," +
                         "attach_name VARCHAR(255)," +
                         "attach LONGBLOB," +
                         "parent_id INTEGER," +
                       "PRIMARY KEY(id)" +
                     ") DEFAULT CHARSET=utf8;");
      
      // The key pairs id with contract_id, so each message can hold one status row per contract.
      stmt.executeUpdate("CREATE TABLE IF NOT EXISTS message_status ("+
                         "id INTEGER NOT NULL," +
                         "contract_id INTEGER NOT NULL," +
                         "read_date DATETIME," +
                         "status SMALLINT," +
                       "PRIMARY KEY(id, contract_id)" +
                     ") DEFAULT CHARSET=utf8;");
      
      
      // upgrade columns of older schemas
      stmt.execute(
          "alter table utilization change service_volume service_volume numeric(15)");
      
      // The column change just before this is not guarded, so if it fails the remaining upgrades
      // and stmt.close() are skipped and control goes to the catch below. Each ADD sits in its own
      // try because MySQL rejects adding a column that already exists; ignoring that error lets
      // later upgrades still run.
      try{
        stmt.execute(
            "alter table operation add pay_type varchar(20)");
      }catch (Exception e){
      }
      
      try{
        stmt.execute(
            "alter table operation add stat INTEGER");
      }catch (Exception e){
      }
      // real_monitor and rsToObj both use direction, so they depend on this ALTER having succeeded
      // at least once.
      try{
        stmt.execute(
            "alter table monitor add direction INTEGER");
      }catch (Exception e){
      }
      
      stmt.close();
    }
    catch(SQLException e){
      // Errors are only reported; the constructor continues and starts the writer regardless.
      ExceptionManager.handleError("create_tables", e);
    }
    
  }
  
  /**
   * create new database
   * @param url
   */
  private void create_database(String url){
    String dbname = url.substring(url.lastIndexOf('/')+1);
    dbname = dbname.substring(0, dbname.indexOf('?'));
    String urlx = url.substring(0, url.lastIndexOf('/'));
    Statement stmt = null;
    try {
      // Connects to the server without choosing a database and does not store this connection in
      // conn; the tables are later created through getConnection with the full URL.
      Connection connx = DriverManager.getConnection(urlx, username, password);
      stmt = connx.createStatement();
      // IF NOT EXISTS keeps this from failing when the database appears between the connect error
      // and this call; the USE affects only this temporary connection.
      stmt.executeUpdate("CREATE DATABASE IF NOT EXISTS "+dbname+";");
      stmt.executeUpdate("USE "+dbname+";");
      stmt.close();
      
      logger.info("creating database " + dbname + " at " + urlx);
    }
    catch(SQLException e){
      ExceptionManager.handleError("create_database " + dbname + " ", e);
    }
  }
  
  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#close()
   */
  public void close(){
    try {
      // conn is set to null even if closing throws, so the next getConnection always builds a new
      // connection.
      if(conn != null)conn.close();
    }
    catch(Exception e){
      ExceptionManager.handleError("close", e);
    }
    conn = null;
  }

  /**
   * connect to db
   * @return connection
   * @throws SQLException
   */
  protected synchronized Connection getConnection() throws SQLException{
    // Synchronized so the writer thread and callers cannot open two connections at once; only this
    // check-and-open is serialized, and statements then run on the shared connection without
    // locking.
    if(conn == null || conn.isClosed()){
      // Credentials and options go in a Properties object; useUnicode and characterEncoding repeat
      // what the constructor may have put in the URL.
      Properties prop = new Properties();
      prop.setProperty("user", username);
      prop.setProperty("password", password);
      
      // utf-8 settings
      prop.setProperty("useUnicode", "true");
      prop.setProperty("characterEncoding", "UTF-8");
      
      prop.setProperty("wait_timeout", "1800000");
      prop.setProperty("interactive_timeout", "1800000");
      prop.setProperty("tcpKeepalive", "true");
      prop.setProperty("autoReconnect", "true");
      conn = DriverManager.getConnection(url, prop);
    }
    
    // Callers close only their statements and result sets, never this connection, which stays
    // owned by the instance until close().
    return conn;
  }
  
  public void log(int eId, long ts, String key, String owner, String message)
      throws SQLException{
    
    try{
      String query = "insert into log(element_id,ts,ekey,owner,message) values(?,?,?,?,?)";
      // The connection is used through getConnection rather than conn directly, so a connection
      // dropped by an earlier failure is reopened here.
      PreparedStatement stmt = getConnection().prepareStatement(query);
      try{
        stmt.setInt(1, eId);
        stmt.setTimestamp(2, new Timestamp(ts));
        stmt.setString(3, key);
        stmt.setString(4, owner);
        // Messages of 250 characters or more are cut to exactly 250, e.g. a 300-character text
        // keeps its first 250; null is stored as NULL.
        stmt.setString(5, (message!=null && message.length() >= 250 ? message.substring(0, 250) : message));
        stmt.execute();
      }finally{
        stmt.close();
      }
    }catch(SQLException e){
      // Closing on failure makes the next call reconnect; non-SQL failures are wrapped so callers
      // only deal with SQLException.
      close();
      throw e;
    }
    catch(Exception e){
      close();
      throw new SQLException(e);
    }
  }

  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#save()
   */
  public void save(){
  }
  
  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#sync()
   */
  public void sync()  {
    // ping connection
    try{
      // Pings with "select 1"; getConnection may already reopen a closed connection before the
      // ping runs.
      Statement stat = getConnection().createStatement();
      try{
        stat.execute("select 1");  
      }finally{
        stat.close();
      }
    }catch(CommunicationsException ce){   
      // try to reopen connection
      logger.error("mysql sync: " + ce.getMessage(), ce);
      // A communications failure closes the connection and reopens it at once; if reopening fails,
      // the error is only logged and the next call will try again.
      close();
      try{
        getConnection();
      }catch(Exception e){
      logger.error("mysql reopen: " + ce.getMessage(), ce);
      }
    }catch(Exception e){
      // Any other failure only closes the connection, leaving the reopen to the next
      // getConnection.
      close();
      logger.error(e.getMessage(), e);
    }
  }

  /**
   * queued write request, processed by WriteElementWriter
   */
  private interface WriteElement{
    
  }
  
  /**
   * Holds the arguments of utilization() until the writer thread runs real_utilization with them.
   */
  private class WriteElementUtilization implements WriteElement{
    int serviceId;
    Date period;
    String serviceKey;
    long serviceVolume;
    double serviceCost;
    
    public WriteElementUtilization(int serviceId, Date period, String serviceKey,
        long serviceVolume, double serviceCost){
      this.serviceId = serviceId;
      this.period = period;
      this.serviceKey = serviceKey;
      this.serviceVolume = serviceVolume;
      this.serviceCost = serviceCost;
    }
  }
  
  /**
   * Holds references to the caller's objects, not snapshots, so real_monitor reads their fields
   * when the writer gets to this request; changes made after monitor() returned show up in the
   * stored row.
   */
  private class WriteElementMonitor implements WriteElement{
    long ts;
    obj4_acctunit au;
    DsAccountingInfo dsItem;
    TagSet tags;
    DsMatchResult mr;
    
    public WriteElementMonitor(long ts, obj4_acctunit au, DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr){
      this.ts = ts;
      this.au = au;
      this.dsItem = dsItem;
      this.tags = tags;
      this.mr = mr;
    }
    
  }
  
  /**
   * background thread writing queued elements to the database
   */
  private class WriteElementWriter implements Runnable {    
    /**
     * Runs forever: take() blocks while the queue is empty and hands over requests in FIFO order,
     * one insert at a time.
     */
    public final void run () {
      Thread thread = Thread.currentThread();
      thread.setName("MYSQLEngineImpl_WriteElementWriter");
      WriteElement e = null;
      for (;;) {
        try {      
          e = queue.take();
        
          // The two request types are told apart with instanceof; any other WriteElement would be
          // taken and silently dropped.
          if (e instanceof WriteElementMonitor) {
            WriteElementMonitor em = (WriteElementMonitor)e;  
            real_monitor(em.ts, em.au, em.dsItem, em.tags, em.mr);
          }else if (e instanceof WriteElementUtilization){
            WriteElementUtilization eu = (WriteElementUtilization)e;  
            real_utilization(eu.serviceId, eu.period, eu.serviceKey,
                eu.serviceVolume, eu.serviceCost);
          }
        } catch (InterruptedException ie){
        } catch (SQLException ex){
          // A failed insert is reported and its request is discarded, not retried; an interrupt is
          // swallowed, so the loop keeps going. An unchecked exception reaching this loop ends the
          // thread.
          ExceptionManager.handleError("monitor", ex);  
        } 
      }
    }
  }
  
  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#utilization(int, java.util.Date, java.lang.String, long, double)
   */
  public void utilization(int serviceId, Date period, String serviceKey,
      long serviceVolume, double serviceCost) throws SQLException{
    // Returns as soon as the request is queued; database errors surface only in the writer thread,
    // so this throws no SQLException in practice.
    WriteElementUtilization e =  new WriteElementUtilization(serviceId, period, serviceKey, serviceVolume, serviceCost);
    queue.add(e);
  }  
  
  /**
   * @see utilization
   */
  public void real_utilization(int serviceId, Date period, String serviceKey,
      long serviceVolume, double serviceCost) throws SQLException{
    
    // period must not be null; a NullPointerException from period.getTime() is caught below and
    // rethrown wrapped in SQLException.
    try{
      String sql = "INSERT INTO utilization(service_id, period, service_key, service_volume, service_cost) values(?,?,?,?,?)";
      PreparedStatement stmt = getConnection().prepareStatement(sql);
      try{
        stmt.setInt(1, serviceId);
        stmt.setTimestamp(2, new Timestamp(period.getTime()));
        stmt.setString(3, serviceKey);
        stmt.setLong(4, serviceVolume);
        stmt.setDouble(5, serviceCost);
        stmt.execute();
      }finally{
        stmt.close();
      }
      
    }catch(SQLException e){
      // Logs the values that failed to insert, then closes the connection so the writer's next
      // request reconnects.
      logger.error(e.getMessage() + " utilization: s_id=" + serviceId + ", key=" + serviceKey + ", vol=" + serviceVolume + ", cost=" + serviceCost);
      close();
      throw e;
    }
    catch(Exception e){
      close();
      throw new SQLException(e);
    }
    
  }

  public void extactionlog(int ds_id, long remote_agent_ip, String command,  
      int unit_id, long unit_ip, int unit_maskbits) throws SQLException{

    try{
      // Numeric arguments are concatenated into the statement text and only command is bound; the
      // timestamp comes from the server's now(), not the caller.
      PreparedStatement stmt = getConnection().prepareStatement("INSERT INTO extactionlog SET ds_id="+ds_id+", ts=now(), remote_agent_ip="+remote_agent_ip+
              ", command=?"+", unit_id="+unit_id+", unit_ip="+unit_ip+", unit_maskbits="+unit_maskbits);
      stmt.setString(1, command);
      stmt.executeUpdate();
      stmt.close();
    }catch(SQLException e){
      close();
      throw e;
    }
    catch(Exception e){
      close();
      throw new SQLException(e);
    }
  }
  
  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#select(int, java.lang.String[], java.util.Date, java.util.Date)
   */
  public Vector<obj4_utilization> select(int serviceId, String[] serviceKeys,
      Date from, Date to){     
    
    // Splits the range into hourly, daily or monthly buckets depending on its length and queries
    // each bucket with selectPeriod. Since every bucket adds two entries (first key, then second
    // key), the result holds two entries per bucket in time order. serviceKeys needs at least two
    // elements; the debug line already reads both.
    Vector<obj4_utilization> res = new Vector<obj4_utilization>();
    
    logger.debug("quick select: s_id=" + serviceId + ", from=" + from + ", to=" + to + ", key_in=" + serviceKeys[0] + ", key_out=" + serviceKeys[1]);
    
    // select data hour by hour, if period is less then one day
    long tval_from = from.getTime()/1000;
    long tval_to = to.getTime()/1000;
    // Both values are in seconds. abs() makes the granularity independent of argument order, but
    // if to precedes from every loop below is skipped and the result is empty.
    long tdelta = Math.abs(tval_to - tval_from);
    
    // Hourly case, e.g. from 10:20 to 12:05: the start drops to 10:00 and the buckets are
    // (10:00,11:00], (11:00,12:00] and (12:00,12:05], giving six entries. The first bucket starts
    // before from, so data from the start of that hour is included.
    if(tdelta < 24*3600){

      Calendar c1 = Calendar.getInstance();
      c1.setTime(from);
      c1.set(Calendar.MINUTE, 0);
      c1.set(Calendar.SECOND, 0);
      
      Calendar c2 = Calendar.getInstance();
      c2.setTime(to);
      
      Calendar c3 = Calendar.getInstance();
      while(c1.before(c2)){

        c3.setTime(c1.getTime());
        c3.set(Calendar.HOUR, c3.get(Calendar.HOUR)+1);
        // The last bucket is cut at to; after this c1 equals to, so the loop ends.
        if(c3.after(c2))c3 = c2;
        res.addAll(selectPeriod(serviceId, serviceKeys, c1.getTime(), c3.getTime()));
        c1.setTime(c3.getTime());
      }
      
      return res;
    }else if(tdelta >= 24*3600 && tdelta < 31*24*3600){

      // day by day, if period is less then 31 days
      Calendar c1 = Calendar.getInstance();
      c1.setTime(from);
      c1.set(Calendar.HOUR_OF_DAY, 0);
      c1.set(Calendar.MINUTE, 0);
      c1.set(Calendar.SECOND, 0);
      
      Calendar c2 = Calendar.getInstance();
      c2.setTime(to);
      
      Calendar c3 = Calendar.getInstance();
      while(c1.before(c2)){

        c3.setTime(c1.getTime());
        c3.add(Calendar.DAY_OF_YEAR, 1);
        if(c3.after(c2))c3 = c2;
        res.addAll(selectPeriod(serviceId, serviceKeys, c1.getTime(), c3.getTime()));
        c1.setTime(c3.getTime());
      }

      return res;
    }

    // month by month otherwise
    Calendar c1 = Calendar.getInstance();
    c1.setTime(from);
    c1.set(Calendar.DAY_OF_MONTH, 1);
    c1.set(Calendar.HOUR_OF_DAY, 0);
    c1.set(Calendar.MINUTE, 0);
    c1.set(Calendar.SECOND, 0);
    
    Calendar c2 = Calendar.getInstance();
    c2.setTime(to);
    
    Calendar c3 = Calendar.getInstance();
    while(c1.before(c2)){

      c3.setTime(c1.getTime());
      c3.add(Calendar.MONTH, 1);
      if(c3.after(c2))c3 = c2;
      res.addAll(selectPeriod(serviceId, serviceKeys, c1.getTime(), c3.getTime()));
      c1.setTime(c3.getTime());
    }
    
    return res;
  }  
    
  /**
   * sums utilization of the in and out keys over (from, to]
   * @return in and out entries, zero-filled if no data
   */
  private Vector<obj4_utilization> selectPeriod(int serviceId, String[] serviceKeys,
      Date from, Date to){

    Vector<obj4_utilization> res = new Vector<obj4_utilization>();
    PreparedStatement stmt = null;
    
    obj4_utilization u_in = null;
    obj4_utilization u_out = null;
    
    try {
      // Bounds are sent as whole seconds through FROM_UNIXTIME: period must be after from and at
      // or before to, so consecutive buckets from select never count a row twice. GROUP BY gives
      // at most one summed row for each of the two keys.
      stmt = getConnection().prepareStatement(
          "SELECT service_key, sum(service_volume), sum(service_cost) FROM utilization WHERE service_id="+
          serviceId + " AND period>FROM_UNIXTIME("+from.getTime()/1000 + ")" +
          " AND period<=FROM_UNIXTIME("+to.getTime()/1000 + ")" +
          " AND service_key IN(?,?)" + 
          " GROUP BY service_key");
      stmt.setString(1, serviceKeys[0]);
      stmt.setString(2, serviceKeys[1]);
      ResultSet r =  stmt.executeQuery();

      while(r.next()){

        obj4_utilization u = new obj4_utilization();

        u.setService_id(serviceId);
        // Each entry is labelled with its bucket start, not with the timestamps of the rows that
        // were summed.
        u.setPeriod(from.getTime());
        u.setService_key(r.getString(1));
        u.setService_volume(r.getLong(2));
        u.setCost(r.getDouble(3));

        if(u.getService_key().equals(serviceKeys[0]))u_in = u;
        else if(u.getService_key().equals(serviceKeys[1]))u_out = u;
      }

      r.close();
      stmt.close();
    }
    catch(SQLException e){
      ExceptionManager.handleError("quick select", e);
      // On failure the connection is closed and both entries fall through to the zero-filled
      // placeholders below, so callers still get two entries.
      close();
    }

    // Always returns exactly two entries, first key then second key, using zero volume and cost
    // for any key without rows.
    if(u_in == null)u_in = selectZeroData(serviceId, from, serviceKeys[0]);
    if(u_out == null)u_out = selectZeroData(serviceId, from, serviceKeys[1]);

    res.add(u_in);
    res.add(u_out);

    return res;
  }
  
  private obj4_utilization selectZeroData(int serviceId, Date from, String key){
    obj4_utilization u = new obj4_utilization();
    u.setService_id(serviceId);
    u.setPeriod(from.getTime());
    u.setService_key(key);
    u.setService_volume(0);
    u.setCost(0);
    return u;
  }
  
  /*(non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#getDashBoardInfo()
   */
  public Vector<obj4_unidata> getDashBoardInfo(){

    Vector<obj4_unidata> ud = new Vector<obj4_unidata>();
    
    // Removes only the exact suffix the constructor appends, so a URL configured with its own
    // parameters is shown unchanged.
    ud.add(DashBoardInfo.createElement("js_sql_url", "Path to SQL database", 
        url.replaceFirst("\\?autoReconnect=true&useUnicode=true&characterEncoding=UTF-8", "")));
    
    try{
      DatabaseMetaData md = getConnection().getMetaData();
      ud.add(
          DashBoardInfo.createElement("js_sql_name", "SQL database ", 
              md.getDatabaseProductName() + " " + md.getDatabaseProductVersion()));
      
      Statement stmt = null;
      try{
        stmt = getConnection().createStatement();
        // Adds data and index length over all tables of the current schema and divides by 1024
        // twice to get megabytes; the value is shown with two decimals, e.g. 12.3456 as "12.35
        // Mb".
        ResultSet r =  stmt.executeQuery("SELECT Sum( Data_length + Index_length ) / 1024 / 1024 " +
                                         "FROM Information_schema.TABLES where Table_schema=database()");
        r.first();
        double m = r.getDouble(1);

        String d = String.format("%1$.2f", m);
        ud.add(DashBoardInfo.createElement("js_sql_size", "SQL database disk size", d + " Mb"));
          
        r.close();
        stmt.close();
      }catch(SQLException e){
        e.printStackTrace();
      }
      
      // Keeps the driver version only up to its first space and strips the "mysql-connector-java-"
      // prefix before appending it to the driver name.
      String drvv = md.getDriverVersion();
      int x = drvv.indexOf(' ');
      if(x != -1)drvv = drvv.substring(0, x);
      drvv= drvv.replace("mysql-connector-java-", "");
      ud.add(
          DashBoardInfo.createElement("js_jdbc_name", "JDBC driver name", 
              md.getDriverName() + " " + drvv));
    } catch (Exception e) {
      ExceptionManager.handleError("getDashBoardInfo", e);
      // A metadata failure closes the connection; entries added before the failure stay in the
      // list.
      close();
    }
    
    // The queue length is added even when the database part failed, so the list always ends with
    // it.
    ud.add(
        DashBoardInfo.createElement("js_sql_queue", "SQL write queue length", 
            String.valueOf(queue.size())));
    
    return ud;
  }
  
  /* (non-Javadoc)
   * @see com.pelvora.pelvora4.structures.SQLEngine#monitor(long, obj4_acctunit, DsAccountingInfo, TagSet, DsMatchResult)
   */
  public void monitor(long ts, obj4_acctunit au, DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr) throws SQLException{
    // Like utilization, this only queues the request; the row is written later by the writer
    // thread through real_monitor.
    WriteElementMonitor e = new WriteElementMonitor(ts, au, dsItem, tags, mr);
    queue.add(e);
  }

  /**
   * @see monitor
   */
  public void real_monitor(long ts, obj4_acctunit au, DsAccountingInfo dsItem, TagSet tags, DsMatchResult mr) throws SQLException{
    PreparedStatement stmt = null;
    
    int ds_id = 0;
    // ds_id stays 0 when the "ds-id" tag is absent; otherwise the tag text goes through
    // Utils.safeParseInt with 0 as its second argument.
    String s = tags.getTag("ds-id");
    if(s != null)ds_id = Utils.safeParseInt(s, 0);
    // The data source URL goes into the tags column: null becomes an empty string, and anything
    // longer than 64 characters keeps its first 64.
    String dstUrl = dsItem.url != null ? dsItem.url : "";
    if(dstUrl.length() > 64)dstUrl = dstUrl.substring(0, 64);
    
    String query = "";
    try{
      // A ts of 0 stores the server's now(); otherwise milliseconds are cut to whole seconds, e.g.
      // 1500 becomes from_unixtime(1). The counters, addresses, ports and mr.getKey() as direction
      // are concatenated into the text, and only the tags value is bound.
      query = 
        "INSERT INTO monitor SET acctunit_id=" + au.getId()
            + ",ts=" + (ts==0 ? "now()" : "from_unixtime("+ts/1000+")")
            + ",bytes=" + dsItem.octets
            + ",packets=" + dsItem.frames
            + ",proto=" + dsItem.ip_proto
            + ",tos=" + dsItem.ip_tos
            + ",src_ip=" + dsItem.ip_src
            + ",dst_ip=" + dsItem.ip_dst
            + ",src_port=" + dsItem.src_port
            + ",dst_port=" + dsItem.dst_port
            + ",ds_id=" + ds_id
            + ",direction=" + mr.getKey()
            + ",tags=?";
      stmt = getConnection().prepareStatement(query);
      stmt.setString(1, dstUrl);
      stmt.executeUpdate();
    }catch(SQLException e){
      // The failing statement text is logged at debug level. Unlike the other write methods, this
      // path does not close the connection.
      logger.debug("monitor SQL write exception on query: \"" + query + "\"");
      throw e;
      
    }
    catch(Exception e){
      throw new SQLException(e);
    }
    finally{
      if(stmt != null)stmt.close();
    }
  }

  /**
   * The where fragment is appended verbatim and params are bound in order to its '?' placeholders,
   * so their counts must match; a null where returns the whole log ordered by time.
   */
  public Vector<aem_event> getLogInfo(String where, Object... params) throws SQLException{
    Vector<aem_event> result = new Vector<aem_event>();
    String sql = "select * from log";
    if(where != null) sql += " where " + where;
    sql += " order by ts";
    
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try{
      if(params != null){
        for (int i = 0; i < params.length; i++) {
          stmt.setObject(i+1, params[i]);
        }
      }
      ResultSet rs = stmt.executeQuery();
      try{
        while(rs.next()){
          aem_event event = new aem_event(); 
          event.element_id = rs.getInt("element_id");
          event.key= rs.getString("ekey");
          event.when = rs.getTimestamp("ts");
          event.owner = rs.getString("owner");
          event.message = rs.getString("message");
          result.add(event);
        }
      }finally{
        rs.close();
      }      
    }finally{
      stmt.close();
    }

    return result;
  }

  public void operation(AccntEntry entry) throws SQLException{
    try{
      String query = "insert into operation(ts, account_id, inv_id, amount, descr, user, pay_type, ip) "+
                     "values(?,?,?,?,?,?,?,?)";
      // descr, user and pay_type are cut to 200, 64 and 20 characters; the stat column is not set.
      PreparedStatement stmt = getConnection().prepareStatement(query);
      try{
        stmt.setTimestamp(1, new Timestamp(entry.getDate().getTime()));
        stmt.setInt(2, entry.getAccId());
        stmt.setInt(3, entry.getInvId());
        stmt.setDouble(4, entry.getAmount());
        stmt.setString(5, Utils.truncate(entry.getDescr(), 200));
        stmt.setString(6, Utils.truncate(entry.getUser(), 64));
        stmt.setString(7, Utils.truncate(entry.getPayType(), 20));
        stmt.setLong(8, entry.getIp());
        stmt.execute();
        
        // commit() acts only when auto-commit is off. JDBC connections start in auto-commit mode
        // and nothing in this class turns it off, so the insert is normally already committed.
        commit();
      }finally{
        stmt.close();
      }
    }catch(SQLException e){
      // Rolls back first, then closes, so a rollback can only reach the same connection that ran
      // the failed insert.
      rollback();
      close();
      throw e;
    }
    catch(Exception e){
      rollback();
      close();
      throw new SQLException(e);
    }
  }
  
  public List<AccntEntry> getOperations(int accId, Date startDate, Date endDate) throws SQLException{
    List<AccntEntry> result = new ArrayList<AccntEntry>();
    String sql = "select * from operation";
    // The date bounds are optional and inclusive; the parameter index i advances only for bounds
    // that are present, so the placeholders always line up.
    sql += " where account_id=?";
    if(startDate != null)sql += " and ts>=?";
    if(endDate != null)sql += " and ts<=?";
    sql += " order by ts";
    
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try{
      int i = 1;
      stmt.setInt(i++, accId);
      if(startDate != null)stmt.setTimestamp(i++, new Timestamp(startDate.getTime()));
      if(endDate != null)stmt.setTimestamp(i++, new Timestamp(endDate.getTime()));

      ResultSet rs = stmt.executeQuery();
      try{
        while(rs.next()){
          AccntEntry entry = new AccntEntry(rs.getInt("account_id"), rs.getTimestamp("ts"), rs.getString("user"));
          entry.setAmount(rs.getDouble("amount"));
          // The payment type is appended in parentheses, e.g. "Top up (card)"; a NULL pay_type
          // shows up as "(null)" through string concatenation.
          entry.setDescr(rs.getString("descr")+" ("+rs.getString("pay_type")+")");
          entry.setInvId(rs.getInt("inv_id"));
          entry.setIp(rs.getLong("ip"));
          result.add(entry);
        }
      }finally{
        rs.close();
      }      
    }finally{
      stmt.close();
    }

    return result;  
  }
  
  /**
   * A null date yields 0 without a query. Otherwise the date is cut to the start of its hour, and
   * only operations strictly before that moment are summed.
   */
  public double getAccountBalance(int accId, Date date) throws SQLException{
    if(date == null)return 0;
    Calendar c = Calendar.getInstance();
    c.setTime(date);
    c.set(Calendar.MILLISECOND, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MINUTE, 0);

    // Example: for 14:37:12 this sums amounts with ts before 14:00:00. With no rows SUM returns
    // NULL, which getDouble reads as 0.
    String sql = "select sum(amount) from operation where account_id=? and ts<?";
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try{
      stmt.setInt(1, accId);
      stmt.setTimestamp(2, new Timestamp(c.getTimeInMillis()));
      ResultSet rs = stmt.executeQuery();
      try{
        // The sum is rounded using Utils.DECIMAL before it is returned.
        if(rs.next()) return Utils.round(rs.getDouble(1), Utils.DECIMAL);
      }finally{
        rs.close();
      }
      
    }finally{
      stmt.close();
    }
    return 0;
  }

  public void logging(ChangeEntry entry) throws SQLException{
    try{
      String query = "insert into changes(ts, contract_id, element_type, element_id, action, changes, user, ip) "+
                     "values(?,?,?,?,?,?,?,?)";
      PreparedStatement stmt = getConnection().prepareStatement(query);
      try{
        stmt.setTimestamp(1, new Timestamp(entry.getTime()));
        stmt.setInt(2, entry.getContractId());
        stmt.setString(3, entry.getType());
        stmt.setInt(4, entry.getElementId());
        stmt.setString(5, entry.getAction());
        // The changes text is cut to 200 characters and the user name to 64; the other text fields
        // are stored as given.
        stmt.setString(6, Utils.truncate(entry.getChanges(), 200));
        stmt.setString(7, Utils.truncate(entry.getUser(), 64));
        stmt.setLong(8, entry.getIp());
        stmt.execute();
      }finally{
        stmt.close();
      }
    }catch(SQLException e){
      // Like log(), failures close the connection so the next call reconnects, and non-SQL errors
      // are wrapped.
      close();
      throw e;
    }
    catch(Exception e){
      close();
      throw new SQLException(e);
    }
  }

  public void rollback(){
    try {
      // Errors are only logged at debug level, so when operation() calls this after a failure, the
      // original exception is still the one thrown.
      if(!getConnection().getAutoCommit())getConnection().rollback();
    } catch (SQLException e) {
      logger.debug("Rollback error", e);
    }    
  }

  public void commit() throws SQLException{
    // Does nothing under auto-commit, which is the mode these connections start in.
    if(!getConnection().getAutoCommit())getConnection().commit();
  }

  public AccntEntry getLastPay(int accId) throws SQLException{
    // Newest positive-amount operation first; only the first row is read, and null is returned
    // when the account has none.
    String sql = "select * from operation where account_id=? and amount>0 order by ts desc";
    PreparedStatement stmt = getConnection().prepareStatement(sql);
    try{
      stmt.setInt(1, accId);
      ResultSet rs = stmt.executeQuery();
      try{
        if(rs.next()){
          // Reads ts as a java.sql.Date, unlike getOperations which reads a Timestamp; descr is
          // returned without the pay-type suffix.
          AccntEntry entry = new AccntEntry(rs.getInt("account_id"), rs.getDate("ts"), rs.getString("user"));
          entry.setAmount(rs.getDouble("amount"));
          entry.setDescr(rs.getString("descr"));
          entry.setInvId(rs.getInt("inv_id"));
          entry.setIp(rs.getLong("ip"));
          return entry;
        }
      }finally{
        rs.close();
      }      
    }finally{
      stmt.close();
    }
    return null;
  }
  
  /**
   * Maps the row the result set currently points at, so the caller must already have called
   * next(); the direction column exists only after create_tables has run its ALTER.
   */
  public MonitorInfo rsToObj(ResultSet rs) throws SQLException{
    MonitorInfo obj = new MonitorInfo();
            obj.setAcctunit_id(rs.getInt("acctunit_id"));
            obj.setTs(rs.getTimestamp("ts"));
            obj.setBytes(rs.getInt("bytes"));
            obj.setPackets(rs.getInt("packets"));
            obj.setIp_proto(rs.getInt("proto"));
            obj.setIp_tos(rs.getInt("tos"));
            obj.setIp_src(rs.getLong("src_ip"));
            obj.setIp_dst(rs.getLong("dst_ip"));
            obj.setSrc_port(rs.getInt("src_port"));
            obj.setDst_port(rs.getInt("dst_port"));
            obj.setDs_id(rs.getInt("ds_id"));
            obj.setTags(rs.getString("tags"));
            obj.setDirection(rs.getInt("direction"));
    return obj;
  }

  public ResultSet getMonitorResultSet() throws SQLException{
    // Returns an open result set over the whole monitor table. The caller holds the only reference
    // to it and, through getStatement(), to its statement, and is expected to walk it with
    // rsToObj.
    PreparedStatement stat = getConnection().prepareStatement("select * from monitor");
    return stat.executeQuery();
  }

}
