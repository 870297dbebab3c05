/*
 * Holds one collection per stored object type, twenty in all, inside a single Morphia entity, and
 * offers ways to reach, copy, count and print them. Callers reach a collection either by lowercase
 * name or by the runtime type of an object. Both lookups return the live field cast to
 * collection<obj4>, or null when nothing matches. The copy constructor builds new collections that
 * share the element objects with the source. toString and getNumberOfObjects dereference every
 * field, so createMissing must run whenever a field may have been set to null.
 */
package com.pelvora.pelvora4.types;

import com.google.code.morphia.annotations.Entity;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Morphia maps this class to the MongoDB collection named by value, so renaming the class does not
 * change where it is stored.
 */
@Entity(value="configuration")
public class configuration {

  public static final String svnRevision="$Rev: 265 $";

  
  // constructor and initializing
  public configuration() {
  } // configuration constructor

  /** copy the objects in the old configuration to the new object, in key order
   * the collections are new, the objects in them are shared with the old configuration
   * @param old the old configuration object
   */
  public configuration(configuration old) {
    
    // The target fields already hold empty collections from their initializers, which run before
    // this body, so the puts land in fresh collections. A null source field just leaves the target
    // empty, while a null old throws NullPointerException at the first field access.
    if (old.Account != null) {
      ArrayList keys = new ArrayList(old.Account.keySet());
      // Sorting needs keys that compare with one another; key types that cannot be compared make
      // Collections.sort throw ClassCastException and abort the copy midway. Keys are put in
      // ascending order, e.g. keys 3, 12, 7 are put as 3, 7, 12.
      Collections.sort(keys);
      for (Object p : keys) {
        // Only the map entries are new; each value is the same instance as in old, so changing an
        // object through the copy changes it in old too.
        Account.put(p,old.Account.get(p));
      }
      // Assigned after the loop, so the counter ends equal to the source's whatever the puts did
      // to it.
      Account.number_of_elements = old.Account.number_of_elements;
    }
    
    // Each block below repeats the Account pattern for one more type; a new object type needs its
    // own block here and matching entries in both lookups, toString, getNumberOfObjects,
    // createMissing and the field list.
    if (old.Acctunit != null) {
      ArrayList keys = new ArrayList(old.Acctunit.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Acctunit.put(p,old.Acctunit.get(p));
      }
      Acctunit.number_of_elements = old.Acctunit.number_of_elements;
    }
    
    if (old.Cgroup != null) {
      ArrayList keys = new ArrayList(old.Cgroup.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Cgroup.put(p,old.Cgroup.get(p));
      }
      Cgroup.number_of_elements = old.Cgroup.number_of_elements;
    }
    
    if (old.Contract != null) {
      ArrayList keys = new ArrayList(old.Contract.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Contract.put(p,old.Contract.get(p));
      }
      Contract.number_of_elements = old.Contract.number_of_elements;
    }
    
    if (old.Currency != null) {
      ArrayList keys = new ArrayList(old.Currency.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Currency.put(p,old.Currency.get(p));
      }
      Currency.number_of_elements = old.Currency.number_of_elements;
    }
    
    if (old.Service != null) {
      ArrayList keys = new ArrayList(old.Service.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Service.put(p,old.Service.get(p));
      }
      Service.number_of_elements = old.Service.number_of_elements;
    }
    
    if (old.Tariff != null) {
      ArrayList keys = new ArrayList(old.Tariff.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Tariff.put(p,old.Tariff.get(p));
      }
      Tariff.number_of_elements = old.Tariff.number_of_elements;
    }
    
    if (old.Unidata != null) {
      ArrayList keys = new ArrayList(old.Unidata.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Unidata.put(p,old.Unidata.get(p));
      }
      Unidata.number_of_elements = old.Unidata.number_of_elements;
    }
    
    if (old.Utilization != null) {
      ArrayList keys = new ArrayList(old.Utilization.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Utilization.put(p,old.Utilization.get(p));
      }
      Utilization.number_of_elements = old.Utilization.number_of_elements;
    }
    
    if (old.Datasource != null) {
      ArrayList keys = new ArrayList(old.Datasource.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Datasource.put(p,old.Datasource.get(p));
      }
      Datasource.number_of_elements = old.Datasource.number_of_elements;
    }
    
    if (old.Sysuser != null) {
      ArrayList keys = new ArrayList(old.Sysuser.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Sysuser.put(p,old.Sysuser.get(p));
      }
      Sysuser.number_of_elements = old.Sysuser.number_of_elements;
    }
    
    if (old.Discovery != null) {
      ArrayList keys = new ArrayList(old.Discovery.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Discovery.put(p,old.Discovery.get(p));
      }
      Discovery.number_of_elements = old.Discovery.number_of_elements;
    }
    
    if (old.Unitprofile != null) {
      ArrayList keys = new ArrayList(old.Unitprofile.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Unitprofile.put(p,old.Unitprofile.get(p));
      }
      Unitprofile.number_of_elements = old.Unitprofile.number_of_elements;
    }
    
    if (old.Report != null) {
      ArrayList keys = new ArrayList(old.Report.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Report.put(p,old.Report.get(p));
      }
      Report.number_of_elements = old.Report.number_of_elements;
    }
    
    if (old.Subnet != null) {
      ArrayList keys = new ArrayList(old.Subnet.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Subnet.put(p,old.Subnet.get(p));
      }
      Subnet.number_of_elements = old.Subnet.number_of_elements;
    }
    
    if (old.Holiday != null) {
      ArrayList keys = new ArrayList(old.Holiday.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Holiday.put(p,old.Holiday.get(p));
      }
      Holiday.number_of_elements = old.Holiday.number_of_elements;
    }
    
    if (old.Nas != null) {
      ArrayList keys = new ArrayList(old.Nas.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Nas.put(p,old.Nas.get(p));
      }
      Nas.number_of_elements = old.Nas.number_of_elements;
    }
    
    if (old.Snmpdevice != null) {
      ArrayList keys = new ArrayList(old.Snmpdevice.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Snmpdevice.put(p,old.Snmpdevice.get(p));
      }
      Snmpdevice.number_of_elements = old.Snmpdevice.number_of_elements;
    }
    
    if (old.Extfile != null) {
      ArrayList keys = new ArrayList(old.Extfile.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Extfile.put(p,old.Extfile.get(p));
      }
      Extfile.number_of_elements = old.Extfile.number_of_elements;
    }
    
    if (old.Dhcppool != null) {
      ArrayList keys = new ArrayList(old.Dhcppool.keySet());
      Collections.sort(keys);
      for (Object p : keys) {
        Dhcppool.put(p,old.Dhcppool.get(p));
      }
      Dhcppool.number_of_elements = old.Dhcppool.number_of_elements;
    }
    
  } // configuration
  
  // get the collection, given its name; null if the name is unknown
  public collection<obj4> getCollectionByName(String name) {
    // Matching is exact and case-sensitive: "tariff" returns Tariff, while "Tariff" or an unknown
    // name falls through every test and returns null. A null name throws NullPointerException at
    // the first equals.
    collection<? extends obj4> ret=null;
    // The reserved name _dummy_ is tested first and yields null, the same as an unknown name.
    if (name.equals("_dummy_"))
      ret=null;
    else if (name.equals("account"))
      ret=Account;
    else if (name.equals("acctunit"))
      ret=Acctunit;
    else if (name.equals("cgroup"))
      ret=Cgroup;
    else if (name.equals("contract"))
      ret=Contract;
    else if (name.equals("currency"))
      ret=Currency;
    else if (name.equals("service"))
      ret=Service;
    else if (name.equals("tariff"))
      ret=Tariff;
    else if (name.equals("unidata"))
      ret=Unidata;
    else if (name.equals("utilization"))
      ret=Utilization;
    
    else if (name.equals("datasource"))
      ret=Datasource;
    else if (name.equals("sysuser"))
      ret=Sysuser;
    else if (name.equals("discovery"))
      ret=Discovery;
    else if (name.equals("unitprofile"))
      ret=Unitprofile;
    else if (name.equals("report"))
      ret=Report;

    else if (name.equals("subnet"))
      ret=Subnet;
    else if (name.equals("holiday"))
      ret=Holiday;
    
    else if (name.equals("nas"))
      ret=Nas;
    else if (name.equals("snmpdevice"))
      ret=Snmpdevice;
    else if (name.equals("extfile"))
      ret=Extfile;
    else if (name.equals("dhcppool"))
      ret=Dhcppool;
    
    // The cast is unchecked, so the compiler accepts putting any obj4 into the result even though
    // the field was declared for one subtype; callers must add only objects of the matching type.
    return (collection<obj4>) ret;
  } // getCollectionByName

  public collection<obj4> getCollectionByObject(obj4 x) {
    collection<? extends obj4> ret=null;
    // Dispatch is on the runtime class, tested top to bottom, and the first instanceof that holds
    // decides. A null x fails every test and yields null, as does any obj4 subclass not listed
    // here.
    if (x instanceof obj4_account)
      ret=Account;
    else if (x instanceof obj4_acctunit)
      ret=Acctunit;
    else if (x instanceof obj4_cgroup)
      ret=Cgroup;
    else if (x instanceof obj4_contract)
      ret=Contract;
    else if (x instanceof obj4_currency)
      ret=Currency;
    else if (x instanceof obj4_service)
      ret=Service;
    else if (x instanceof obj4_tariff)
      ret=Tariff;
    else if (x instanceof obj4_unidata)
      ret=Unidata;
    else if (x instanceof obj4_utilization)
      ret=Utilization;
    
    else if (x instanceof obj4_datasource)
      ret=Datasource;
    else if (x instanceof obj4_sysuser)
      ret=Sysuser;    
    else if (x instanceof obj4_discovery)
      ret=Discovery;
    else if (x instanceof obj4_unitprofile)
      ret=Unitprofile;
    else if (x instanceof obj4_report)
      ret=Report;
    
    else if (x instanceof obj4_subnet)
      ret=Subnet;
    else if (x instanceof obj4_holiday)
      ret=Holiday;
    else if (x instanceof obj4_nas)
      ret=Nas;    
    else if (x instanceof obj4_snmpdevice)
      ret=Snmpdevice;
    else if (x instanceof obj4_extfile)
      ret=Extfile;
    
    else if (x instanceof obj4_dhcppool)
      ret=Dhcppool;    
    
    // Same unchecked cast as in getCollectionByName; the result is the live field, so changes made
    // through it change this configuration.
    return (collection<obj4>) ret;
  } // getCollectionByObject

  // dumper - lists every collection and its objects
  @Override
    public String toString() {
    // Output is one header line "collection/<name>" per type, followed by one line per object from
    // its own toString; e.g. two accounts give three lines for that section. Empty collections
    // still print their header.
    StringBuffer sb=new StringBuffer();
  
    // Sections come in the same fixed order as the field declarations, not sorted by name.
    sb.append("collection/"+"account"+"\n");
    // Objects appear in whatever order values() yields; a null field throws NullPointerException
    // here.
    for (obj4_account x : Account.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"acctunit"+"\n");
    for (obj4_acctunit x : Acctunit.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"cgroup"+"\n");
    for (obj4_cgroup x : Cgroup.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"contract"+"\n");
    for (obj4_contract x : Contract.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"currency"+"\n");
    for (obj4_currency x : Currency.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"service"+"\n");
    for (obj4_service x : Service.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"tariff"+"\n");
    for (obj4_tariff x : Tariff.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"unidata"+"\n");
    for (obj4_unidata x : Unidata.values()) {
      sb.append(x+"\n");
    }
        
    sb.append("collection/"+"utilization"+"\n");
    for (obj4_utilization x : Utilization.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"datasource"+"\n");
    for (obj4_datasource x : Datasource.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"sysuser"+"\n");
    for (obj4_sysuser x : Sysuser.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"discovery"+"\n");
    for (obj4_discovery x : Discovery.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"unitprofile"+"\n");
    for (obj4_unitprofile x : Unitprofile.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"report"+"\n");
    for (obj4_report x : Report.values()) {
      sb.append(x+"\n");
    }
    
    
    sb.append("collection/"+"subnet"+"\n");
    for (obj4_subnet x : Subnet.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"holiday"+"\n");
    for (obj4_holiday x : Holiday.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"nas"+"\n");
    for (obj4_nas x : Nas.values()) {
      sb.append(x+"\n");
    }
    
    
    sb.append("collection/"+"snmpdevice"+"\n");
    for (obj4_snmpdevice x : Snmpdevice.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"extfile"+"\n");
    for (obj4_extfile x : Extfile.values()) {
      sb.append(x+"\n");
    }
    
    sb.append("collection/"+"dhcppool"+"\n");
    for (obj4_dhcppool x : Dhcppool.values()) {
      sb.append(x+"\n");
    }
    
    return sb.toString();
  } // toString
  
  // count the number of objects
  public long getNumberOfObjects() {
    // Totals the sizes of all twenty fields in a long accumulator; an empty configuration gives 0,
    // and a null field throws NullPointerException.
    long n=0;
    n+=Account.size();
    n+=Acctunit.size();
    n+=Cgroup.size();
    n+=Contract.size();
    n+=Currency.size();
    n+=Service.size();
    n+=Tariff.size();
    n+=Unidata.size();
    n+=Utilization.size();
    
    n+=Datasource.size();
    n+=Sysuser.size();
    n+=Discovery.size();
    n+=Unitprofile.size();
    n+=Report.size();
    
    n+=Subnet.size();
    n+=Holiday.size();
    n+=Nas.size();
    n+=Snmpdevice.size();
    n+=Extfile.size();
    n+=Dhcppool.size();

    n+=0;
    return n;
  }
  
  // the collections, one per object type
  
  public collection<obj4_account> Account=new collection<obj4_account>();
  /**
   * Like Account above, each field starts as an empty collection, so a new configuration and the
   * copy constructor have non-null targets. The fields are public and may be replaced or set to
   * null from outside.
   */
  public collection<obj4_acctunit> Acctunit=new collection<obj4_acctunit>();
  public collection<obj4_cgroup> Cgroup=new collection<obj4_cgroup>();
  public collection<obj4_contract> Contract=new collection<obj4_contract>();
  public collection<obj4_currency> Currency=new collection<obj4_currency>();
  public collection<obj4_service> Service=new collection<obj4_service>();
  public collection<obj4_tariff> Tariff=new collection<obj4_tariff>();
  public collection<obj4_unidata> Unidata=new collection<obj4_unidata>();
  public collection<obj4_utilization> Utilization=new collection<obj4_utilization>();
  
  public collection<obj4_datasource> Datasource=new collection<obj4_datasource>();
  public collection<obj4_sysuser> Sysuser=new collection<obj4_sysuser>();
  public collection<obj4_discovery> Discovery=new collection<obj4_discovery>();
  public collection<obj4_unitprofile> Unitprofile=new collection<obj4_unitprofile>();
  public collection<obj4_report> Report=new collection<obj4_report>();
  
  public collection<obj4_subnet> Subnet=new collection<obj4_subnet>();
  public collection<obj4_holiday> Holiday=new collection<obj4_holiday>();
  public collection<obj4_nas> Nas=new collection<obj4_nas>();
  public collection<obj4_snmpdevice> Snmpdevice=new collection<obj4_snmpdevice>();
  public collection<obj4_extfile> Extfile=new collection<obj4_extfile>();
  public collection<obj4_dhcppool> Dhcppool=new collection<obj4_dhcppool>();

  // sanitize the configuration, only create missing collections
  public void createMissing() {
    // Replaces only null fields with empty collections and leaves existing ones and their contents
    // untouched, so repeating the call changes nothing. Afterwards toString, getNumberOfObjects
    // and both lookups can dereference every field.
    if (Account==null) 
      Account=new collection<obj4_account>();
    if (Acctunit==null) 
      Acctunit=new collection<obj4_acctunit>();
    if (Cgroup==null) 
      Cgroup=new collection<obj4_cgroup>();
    if (Contract==null) 
      Contract=new collection<obj4_contract>();
    if (Currency==null) 
      Currency=new collection<obj4_currency>();
    if (Service==null) 
      Service=new collection<obj4_service>();
    if (Tariff==null) 
      Tariff=new collection<obj4_tariff>();
    if (Unidata==null) 
      Unidata=new collection<obj4_unidata>();
    if (Utilization==null) 
      Utilization=new collection<obj4_utilization>();
    if (Datasource==null) 
      Datasource=new collection<obj4_datasource>();
    if (Sysuser==null) 
      Sysuser=new collection<obj4_sysuser>();
    if (Discovery==null) 
      Discovery=new collection<obj4_discovery>();
    if (Unitprofile==null) 
      Unitprofile=new collection<obj4_unitprofile>();
    if (Report==null) 
      Report=new collection<obj4_report>();
    if (Subnet==null) 
      Subnet=new collection<obj4_subnet>();
    if (Holiday==null) 
      Holiday=new collection<obj4_holiday>();
    if (Nas==null) 
      Nas=new collection<obj4_nas>();
    if (Snmpdevice==null) 
      Snmpdevice=new collection<obj4_snmpdevice>();
    if (Extfile==null) 
      Extfile=new collection<obj4_extfile>();
    if (Dhcppool==null) 
      Dhcppool=new collection<obj4_dhcppool>();
  }

}
